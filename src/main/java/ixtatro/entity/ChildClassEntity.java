/*
 * Represents a named class declaration as an entity. The first constructor builds a top-level
 * entity with empty collections and no parent. The second builds a nested one that copies its
 * parent's field declarations, fields, overridden methods and new methods, then registers itself
 * with that parent. The two hierarchy methods climb supertypes, taking the first interface before
 * the superclass, until a production path is reached. superProductionClass returns that production
 * type's binding. superProductionClassType returns the Type node naming it, as written in the last
 * non-production declaration.
 */
package ixtatro.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ixtatro.ui.utility.CompilationUnitParser;

import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.core.ResolvedSourceType;

public class ChildClassEntity extends TypeEntity implements FileAttribute, FixedReturnWizardClass {

	private TypeDeclaration typeDeclaration;

	public ChildClassEntity(TypeDeclaration typeDeclaration) {
		super();
		this.typeDeclaration = typeDeclaration;
		this.fieldsDeclaration = new HashSet<>();
		this.interfaces = new HashSet<ParentClassEntity>();
		this.fields = new HashMap<>();
		this.constructors = new HashSet<ConstructorEntity>();
		this.overriddenMethods = new HashSet<OverriddenMethodEntity>();
		this.newMethods = new HashSet<NewMethodEntity>();

		this.compilationUnit = (CompilationUnit) this.typeDeclaration.getRoot();
		this.fTypeRoot = compilationUnit.getTypeRoot();
		this.parentChildClassEntity = null;
		this.childTypeEntities = new ArrayList<TypeEntity>();
	}

	/**
	 * Unlike the anonymous-class entity, interfaces start empty here and extension is not copied
	 * from the parent.
	 */
	public ChildClassEntity(TypeDeclaration typeDeclaration, ChildClassEntity parentChildClassEntity) {
		super();
		this.typeDeclaration = typeDeclaration;
		this.parentChildClassEntity = parentChildClassEntity;
		this.fieldsDeclaration = new HashSet<>(parentChildClassEntity.fieldDeclarations());
		this.interfaces = new HashSet<ParentClassEntity>();
		this.fields = new HashMap<>(parentChildClassEntity.fields());
		this.constructors = new HashSet<ConstructorEntity>();

		// If the parent has several zero-parameter constructors, the last one iterated wins, and
		// HashSet order is unspecified.
		for (ConstructorEntity constructor : this.parentChildClassEntity.constructors()) {
			if (constructor.methodDeclaration().parameters().size() == 0)
				this.parentBaseConstructor = constructor.methodDeclaration();
		}

		this.overriddenMethods = new HashSet<OverriddenMethodEntity>(parentChildClassEntity.overriddenMethods());
		this.newMethods = new HashSet<NewMethodEntity>(parentChildClassEntity.newMethods());
		this.compilationUnit = (CompilationUnit) this.typeDeclaration.getRoot();
		this.fTypeRoot = compilationUnit.getTypeRoot();
		this.childTypeEntities = new ArrayList<TypeEntity>();
		this.parentChildClassEntity.addChildTypeEntity(this);
	}

	@Override
	public ChildClassEntity getParentChildClassEntity() {
		return this.parentChildClassEntity;
	}

	@Override
	public ITypeBinding superProductionClass() {
		// The walk starts at this type itself, so a production class returns its own binding. For
		// example, FooTest, in a test folder, extends BaseTest, also test, which extends
		// production Foo: FooTest is followed to BaseTest, then to Foo, and Foo is returned. If
		// the chain runs out of supertypes before reaching production code, the result is null.
		ITypeBinding currentBinding = this.typeDeclaration.resolveBinding();
		/*
		 * Walks up the hierarchy, following the first implemented interface if there
		 * is one and the superclass otherwise, until a production type is reached.
		 */
		while (currentBinding != null && !FileUtility.isProduction(currentBinding.getJavaElement().getPath())) {
			if (currentBinding.getInterfaces().length != 0)
				currentBinding = currentBinding.getInterfaces()[0];
			else
				currentBinding = currentBinding.getSuperclass();
		}
		return currentBinding;
	}

	@Override
	public Type superProductionClassType() {
		TypeDeclaration currentTypeDeclaration;
		ITypeBinding currentBinding = this.typeDeclaration.resolveBinding();
		ITypeBinding parentBinding = null;
		// Unlike superProductionClass, the walk starts at the first supertype, so this type is
		// never the answer. currentBinding holds the last non-production type seen, initially this
		// type itself.
		if (currentBinding.getInterfaces().length != 0)
			parentBinding = currentBinding.getInterfaces()[0];
		else
			parentBinding = currentBinding.getSuperclass();

		/*
		 * Walks up the hierarchy the same way as superProductionClass, keeping the
		 * last non-production type in currentBinding.
		 */
		while (parentBinding != null && !FileUtility.isProduction(parentBinding.getJavaElement().getPath())) {
			// In the FooTest example, BaseTest is not production, so currentBinding becomes
			// BaseTest and parentBinding becomes Foo, which ends the loop.
			currentBinding = parentBinding;
			if (parentBinding.getInterfaces().length != 0)
				parentBinding = parentBinding.getInterfaces()[0];
			else
				parentBinding = parentBinding.getSuperclass();
		}
		/*
		 * Parses the declaring compilation unit to read the parent type as written in
		 * the declaration of the last non-production type.
		 */
		CompilationUnit cu = CompilationUnitParser
				.parse(((ResolvedSourceType) currentBinding.getJavaElement()).getCompilationUnit());
		// The node found belongs to the freshly parsed tree, not to this entity's compilationUnit,
		// and so does the Type returned below. When FooTest extends Foo directly, the loop never
		// runs and FooTest's own declaration is read.
		currentTypeDeclaration = (TypeDeclaration) cu.findDeclaringNode(currentBinding.getKey());
		// Prefers the first super-interface, matching the order used by the binding walk above.
		if (currentTypeDeclaration.superInterfaceTypes().size() != 0)
			return (Type) currentTypeDeclaration.superInterfaceTypes().get(0);
		else
			return currentTypeDeclaration.getSuperclassType();
	}

	public TypeDeclaration typeDeclaration() {
		return typeDeclaration;
	}

	@Override
	public ITypeRoot typeRoot() {
		return fTypeRoot;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder("Class: ")
				.append(typeDeclaration.resolveBinding().getQualifiedName()).append("\n").toString());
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
	public String wizardItemString() {
		// Produces the file's full workspace path, a comma, the simple name and ".class", for
		// example a path ending in FooTest.java followed by ",FooTest.class".
		return typeDeclaration.resolveBinding().getTypeDeclaration().getJavaElement().getResource().getFullPath()
				+ "," + typeDeclaration.getName() + ".class";
	}

	@Override
	public ITypeBinding typeDeclarationBinding() {
		return typeDeclaration.resolveBinding();
	}

	@Override
	public int getEntityType() {
		return CHILD_CLASS_ENTITY;
	}

	@Override
	public String getClassName() {
		return this.typeDeclarationBinding().getName();
	}
}
