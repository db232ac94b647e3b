/*
 * A MethodEntity for a method that overrides another. It keeps the overridden method's binding,
 * its declaration when available, and two sets supplied by the caller: package names and modifier
 * values. The first constructor derives the binding from the given declaration. The second takes
 * only a binding, so overriddenMethodDeclaration then returns an empty Optional. Both sets are
 * stored as given, without copying.
 */
package ixtatro.entity;

import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public class OverriddenMethodEntity extends MethodEntity {

	private MethodDeclaration overriddenMethodDeclaration;
	private IMethodBinding overriddenMethodBinding;
	private Set<String> parentClassesPackages;
	private Set<Integer> overriddenMethodsModifiers;

	public OverriddenMethodEntity(TypeEntity childClassEntity, MethodDeclaration sourceConstructorMethodDeclaration,
			MethodDeclaration overriddenMethodDeclaration, Set<String> packages,
			Set<Integer> overriddenMethodModifiers) {
		super(childClassEntity, sourceConstructorMethodDeclaration);
		this.overriddenMethodDeclaration = overriddenMethodDeclaration;
		// This is null if the declaration's tree was parsed without bindings or the binding cannot
		// be resolved.
		this.overriddenMethodBinding = overriddenMethodDeclaration.resolveBinding();
		this.parentClassesPackages = packages;
		this.overriddenMethodsModifiers = overriddenMethodModifiers;
	}

	public OverriddenMethodEntity(TypeEntity childClassEntity, MethodDeclaration sourceConstructorMethodDeclaration,
			IMethodBinding overriddenMethodBinding, Set<String> packages, Set<Integer> overriddenMethodModifiers) {
		super(childClassEntity, sourceConstructorMethodDeclaration);
		this.overriddenMethodBinding = overriddenMethodBinding;

		this.parentClassesPackages = packages;
		this.overriddenMethodsModifiers = overriddenMethodModifiers;
	}

	public IMethodBinding overriddenMethodBinding() {
		return overriddenMethodBinding;
	}

	public Optional<MethodDeclaration> overriddenMethodDeclaration() {
		return Optional.ofNullable(overriddenMethodDeclaration);
	}

	@Override
	public boolean isOverrideMethod() {
		return true;
	}

	/**
	 * Replaces the stored reference outright, so later changes to the caller's set show through
	 * here.
	 */
	public void setPackages(Set<String> packages) {
		this.parentClassesPackages = packages;
	}

	public Set<String> getParentClassPackages() {
		return this.parentClassesPackages;
	}

	public Set<Integer> getOverriddenMethodsModifiers() {
		return overriddenMethodsModifiers;
	}
}
