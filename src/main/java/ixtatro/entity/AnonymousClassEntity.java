/*
 * Represents an anonymous class that sits under a ChildClassEntity, and seeds its state from that
 * parent. Fields, field declarations, interfaces, overridden methods and new methods are copied
 * into fresh collections, so later changes here don't alter the parent's collections, though the
 * element objects are shared. The extension is taken from the parent. Constructing an instance
 * also registers it in the parent's child list. Hierarchy queries such as superProductionClass are
 * answered by the parent.
 */
package ixtatro.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Type;

public class AnonymousClassEntity extends TypeEntity {

	private AnonymousClassDeclaration anonymousClassDeclaration;

	public AnonymousClassEntity(ChildClassEntity parentChildClassEntity,
			AnonymousClassDeclaration anonymousClassDeclaration) {
		super();
		this.anonymousClassDeclaration = anonymousClassDeclaration;
		this.parentChildClassEntity = parentChildClassEntity;
		this.fieldsDeclaration = new HashSet<>(parentChildClassEntity.fieldDeclarations());
		this.interfaces = new HashSet<ParentClassEntity>(parentChildClassEntity.interfaces());
		this.extension = this.parentChildClassEntity.extension;
		this.fields = new HashMap<>(parentChildClassEntity.fields());
		// Starts empty because Java does not allow an anonymous class to declare constructors.
		this.constructors = new HashSet<ConstructorEntity>();
		// Keeps a zero-parameter constructor of the parent as the base constructor. If the parent
		// has several, the last one found wins, and HashSet order is unspecified. If it has none,
		// the field is not assigned here.
		for (ConstructorEntity constructor : this.parentChildClassEntity.constructors()) {
			if (constructor.methodDeclaration().parameters().size() == 0) {
				this.parentBaseConstructor = constructor.methodDeclaration();
			}
		}
		this.overriddenMethods = new HashSet<OverriddenMethodEntity>(parentChildClassEntity.overriddenMethods());
		this.newMethods = new HashSet<NewMethodEntity>(parentChildClassEntity.newMethods());

		// The cast assumes the declaration's tree is rooted at a CompilationUnit, and a
		// ClassCastException is thrown otherwise.
		this.compilationUnit = (CompilationUnit) this.anonymousClassDeclaration.getRoot();
		this.fTypeRoot = compilationUnit.getTypeRoot();
		this.childTypeEntities = new ArrayList<TypeEntity>();
		// Runs last, so the parent receives an entity whose collections are already set up.
		this.parentChildClassEntity.addChildTypeEntity(this);
	}

	@Override
	public ChildClassEntity getParentChildClassEntity() {
		return this.parentChildClassEntity;
	}

	@Override
	public String wizardItemString() {
		// Produces "Anonymous Class$" followed by the declaring file's full workspace path, a
		// comma and the character offset of the declaration. For example, an anonymous class at
		// offset 1234 gets a label ending in ",1234". The offset tells apart several anonymous
		// classes in one file.
		return new StringBuilder("Anonymous Class$")
				.append(anonymousClassDeclaration.resolveBinding().getTypeDeclaration().getJavaElement().getResource()
						.getFullPath())
				.append(",").append(anonymousClassDeclaration.getStartPosition()).toString();
	}

	public AnonymousClassDeclaration anonymousClassDeclaration() {
		return anonymousClassDeclaration;
	}

	@Override
	public ITypeBinding superProductionClass() {
		return parentChildClassEntity.superProductionClass();
	}

	@Override
	public Type superProductionClassType() {
		return parentChildClassEntity.superProductionClassType();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder("Class: ")
				.append(anonymousClassDeclaration.resolveBinding().getQualifiedName()).append("\n").toString());
		sb.append(new StringBuilder("#Interfaces: ").append(interfaces().size()).append("\n").toString());
		if (extension().isPresent())
			sb.append(new StringBuilder("Extension: ").append(extension().get()).append("\n").toString());
		sb.append(new StringBuilder("#Fields: ").append(fields().size()).append("\n").toString());
		sb.append(new StringBuilder("#Override Constructors: ").append(constructors.size()).append("\n").toString());
		sb.append(new StringBuilder("#Override Methods: ").append(overriddenMethods.size()).append("\n").toString());
		sb.append(new StringBuilder("#New Methods: ").append(newMethods.size()).append("\n").toString());
		sb.append(new StringBuilder("#Method Invocations: ").append(totalMethodInvocations()).append("\n").toString());
		return sb.toString();
	}

	@Override
	public ITypeBinding typeDeclarationBinding() {
		return anonymousClassDeclaration.resolveBinding();
	}

	@Override
	public ITypeRoot typeRoot() {
		// Reads the type root through getCompilationUnit rather than the fTypeRoot field assigned
		// in the constructor.
		return getCompilationUnit().getTypeRoot();
	}

	@Override
	public int getEntityType() {
		return ANONYMOUS_CLASS_ENTITY;
	}

	@Override
	public String getClassName() {
		// For example, a declaration starting at offset 1234 yields "AnonymousClass1234". The name
		// is unique within one file, since no two declarations start at the same offset.
		return new StringBuilder("AnonymousClass").append(anonymousClassDeclaration.getStartPosition()).toString();
	}
}
