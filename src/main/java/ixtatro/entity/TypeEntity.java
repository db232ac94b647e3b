/*
 * Models one analysed class declaration: its extension and interfaces, its fields, and its methods
 * sorted into constructors, new methods and overridden methods, plus per-creation refactor
 * properties and content for new private methods. addMethodProperty sends each MethodEntity to one
 * of three add methods, and each solves the entity's properties before storing it. When a
 * parentChildClassEntity is set, an added method replaces an entry it overrides or matches.
 * convertPrivateMethodDeclaration then indexes new private methods by binding key. The interface,
 * field, method and child collections are not created here, yet the add methods dereference them.
 */
package ixtatro.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ixtatro.ast.utility.MethodTypeUtility;
import ixtatro.factory.AnswerTypeVisitor;
import ixtatro.opportunities.detector.ClassInstanceCreationProperty;
import ixtatro.opportunities.detector.FixedReturnUnqualifiedReason;
import ixtatro.refactor.content.NewPrivateMethodContent;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public abstract class TypeEntity implements FileAttribute, FixedReturnWizardClass {
	// required data
	protected ITypeRoot fTypeRoot;
	protected Set<ParentClassEntity> interfaces;
	protected ParentClassEntity extension;
	protected Set<VariableDeclarationFragment> fieldsDeclaration;
	protected Map<SimpleName, ITypeBinding> fields;
	protected Set<ConstructorEntity> constructors;
	protected Set<OverriddenMethodEntity> overriddenMethods;
	protected Set<NewMethodEntity> newMethods;
	/**
	 * Keyed by the creation's compilation unit path with its start offset appended, as built in
	 * setClassInstanceCreationProperty and read in getRefactorType.
	 */
	protected Map<String, ClassInstanceCreationProperty> classCreationProperty = 
			new HashMap<>();
	/**
	 * Binding key to declaration for new private methods, filled only by
	 * convertPrivateMethodDeclaration.
	 */
	protected Map<String, MethodDeclaration> newPrivateMethodMap = new HashMap<>();
	protected MethodDeclaration parentBaseConstructor;
	protected boolean refactor;

	/**
	 * Binding key to content; addNewPrivateMethodContent overwrites an entry, while
	 * convertPrivateMethodDeclaration only fills keys that are still missing.
	 */
	protected Map<String, NewPrivateMethodContent> newPrivateMethodContent = new HashMap<>();

	protected ChildClassEntity parentChildClassEntity;
	protected List<TypeEntity> childTypeEntities;
	protected CompilationUnit compilationUnit;
	/**
	 * Stays null until setQualifier runs, and canRefactor dereferences it.
	 */
	private FixedReturnUnqualifiedReason reason;
	/**
	 * A set, so adding the same stub type twice keeps one entry.
	 */
	private Set<AnswerTypeVisitor.StubType> stubTypes = new HashSet<>();

	public void setParentChildClassEntity(ChildClassEntity parentChildClassEntity) {
		this.parentChildClassEntity = parentChildClassEntity;
	}
	
	public void addStubType(AnswerTypeVisitor.StubType stubType) {
		stubTypes.add(stubType);
	}
	
	public Set<AnswerTypeVisitor.StubType> getStubTypes(){
		return stubTypes;
	}

	public MethodDeclaration getParentBaseConstructor() {
		return parentBaseConstructor;
	}

	public List<TypeEntity> getChildTypeEntities() {
		return childTypeEntities;
	}

	public static final int ANONYMOUS_CLASS_ENTITY=0;
	public static final int CHILD_CLASS_ENTITY=1;
	
	public abstract int getEntityType();
	
	public abstract ChildClassEntity getParentChildClassEntity();

	/**
	 * Only the dummyClass and fixedBehaviorClass reasons allow refactoring. setQualifier must be
	 * called first.
	 */
	public boolean canRefactor() {
		if (reason.equals(FixedReturnUnqualifiedReason.dummyClass) 
				|| reason.equals(FixedReturnUnqualifiedReason.fixedBehaviorClass))
			return true;
		else return false;
	}


	public void setQualifier(FixedReturnUnqualifiedReason reason) {
		this.reason = reason;
	}

	public FixedReturnUnqualifiedReason getUnqualifiedReason() {
		return reason;
	}
	
	public void addChildTypeEntity(TypeEntity childTypeEntity) {
		childTypeEntities.add(childTypeEntity);
	}

	public abstract ITypeBinding typeDeclarationBinding();

	public abstract String getClassName();

	/**
	 * The first pass overwrites map entries each time. The second adds content only where none
	 * exists, so content stored through addNewPrivateMethodContent is kept. Every declaration must
	 * resolve to a binding.
	 */
	public void convertPrivateMethodDeclaration() {
		for (NewMethodEntity newMethodEntity : newMethods) {
			if (MethodTypeUtility.isNewPrivateMethod(newMethodEntity.methodDeclaration(), this)) {
				newPrivateMethodMap.put(
						newMethodEntity.methodDeclaration().resolveBinding().getKey(), 
						newMethodEntity.methodDeclaration());
			}
		}
		for (NewMethodEntity newMethod : newMethods()) {
			String bindingKey = newMethod.methodDeclaration().resolveBinding().getKey();
			if (MethodTypeUtility.isNewPrivateMethod(newMethod.methodDeclaration(), this) && 
					!this.newPrivateMethodContent.containsKey(bindingKey))
				newPrivateMethodContent.put(bindingKey,
						new NewPrivateMethodContent(newMethod.methodDeclaration(), this));
		}
	}
	
	/**
	 * Replaces any content already stored under the same binding key, whether it was added earlier
	 * here or by convertPrivateMethodDeclaration.
	 */
	public void addNewPrivateMethodContent(NewPrivateMethodContent content) {
		newPrivateMethodContent.put(
				content.getOriginalMethodDeclaration().resolveBinding().getKey(), content);
	}

	public Map<String, MethodDeclaration> newPrivateMethodBindingMap() {
		return newPrivateMethodMap;
	}
	
	public Collection<NewPrivateMethodContent> getAllNewPrivateMethodContents(){
		return newPrivateMethodContent.values();
	}

	public NewPrivateMethodContent getNewPrivateMethodContent(String methodBindingKey) {
		return newPrivateMethodContent.get(methodBindingKey);
	}

	public Set<VariableDeclarationFragment> getFieldVariableDeclarationFragments() {
		return fieldsDeclaration;
	}

	public CompilationUnit getCompilationUnit() {
		return compilationUnit;
	}

	public Map<String, ClassInstanceCreationProperty> getClassCreationProperty() {
		return classCreationProperty;
	}

	public void setClassInstanceCreationProperty(ClassInstanceCreation creation,
			ClassInstanceCreationProperty property) {
		// The creation's root must be a CompilationUnit with a Java element. The key is the path
		// text followed directly by the offset, so path /p/src/A.java and offset 120 give
		// "/p/src/A.java120".
		IPath path = ((CompilationUnit) creation.getRoot()).getJavaElement().getPath();
		classCreationProperty.put(path + "" + creation.getStartPosition(), property);
	}

	public RefactorType getRefactorType(ClassInstanceCreation creation) {
		IPath path = ((CompilationUnit) creation.getRoot()).getJavaElement().getPath();
		// A property must already be stored for the same path and offset. Otherwise get returns
		// null, and getRefactorType is then called on it.
		return classCreationProperty.get(path + "" + creation.getStartPosition()).getRefactorType();
	}

	/**
	 * Get the caller of the method which required to return new instance of the production class
	 * @return production class type in ITypeBinding
	 */
	public abstract ITypeBinding superProductionClass();
	
	public abstract Type superProductionClassType();
	/**
	 * Get to the next level of class entity
	 * If the extension is not null, return extension
	 * @return ParentClassEntity solely, or, one of the parent class entity
	 * if exists in this Set
	 */
	public ParentClassEntity superClass() {
		// Prefers the extension. Without one, it takes the first interface in the set's iteration
		// order, and an empty interface set throws ArrayIndexOutOfBoundsException.
		if (extension != null)
			return this.extension;
		else return (ParentClassEntity) interfaces.toArray()[0];
	}

	public Set<ConstructorEntity> constructors() {
		return constructors;
	}

	public Set<OverriddenMethodEntity> overriddenMethods() {
		return overriddenMethods;
	}

	public Set<NewMethodEntity> newMethods() {
		return newMethods;
	}

	public Set<ParentClassEntity> interfaces() {
		return interfaces;
	}

	public Optional<ParentClassEntity> extension() {
		return Optional.ofNullable(extension);
	}

	public Map<SimpleName, ITypeBinding> fields() {
		return fields;
	}

	public void addInterface(ParentClassEntity parentClassEntity) {
		this.interfaces.add(parentClassEntity);
	}

	public void setExtension(ParentClassEntity parentClassEntity) {
		this.extension = parentClassEntity;
	}

	public void addField(VariableDeclarationFragment variableDeclarationFragment, ITypeBinding field) {
		// SimpleName is an ASTNode, whose equals is identity, so two fragments whose names have
		// the same text stay separate keys.
		this.fields.put(variableDeclarationFragment.getName(), field);
		this.fieldsDeclaration.add(variableDeclarationFragment);
	}

	public Set<VariableDeclarationFragment> fieldDeclarations() {
		return fieldsDeclaration;
	}

	public ITypeRoot typeRoot() {
		return fTypeRoot;
	}

	public void addMethodProperty(MethodEntity methodEntity) {
		// The flags are tested in the order constructor, new, override, and each cast assumes the
		// flag matches the entity's class. An entity with none of the flags raises
		// TypeNotPresentException naming its class.
		if (methodEntity.isConstructor()) {
			addConstructor((ConstructorEntity) methodEntity);
		} else if (methodEntity.isNewMethod()) {
			this.addNewMethods((NewMethodEntity) methodEntity);
		} else if (methodEntity.isOverrideMethod()) {
			this.addOverriddenMethod((OverriddenMethodEntity) methodEntity);
		} else {
			throw new TypeNotPresentException(methodEntity.getClass().toString(), null);
		}
	}

	/**
	 * add constructors entity into the type entity
	 * 
	 * @param constructorEntity
	 */
	public void addConstructor(ConstructorEntity constructorEntity) {
		// Properties are solved before the entity joins the set.
		constructorEntity.solveMethodProperties();
		this.constructors.add(constructorEntity);
	}

	/**
	 * Add a new method; a new method of an upper level that it overrides
	 * is replaced by it.
	 * 
	 * @param newMethodEntity
	 */
	public void addNewMethods(NewMethodEntity newMethodEntity) {
		newMethodEntity.solveMethodProperties();
		// Replacement is attempted only when a parentChildClassEntity is set. Otherwise the method
		// is simply added.
		if (parentChildClassEntity != null) {
			// check upper level
			for (NewMethodEntity methodEntity : newMethods) {
				// If the added method overrides one already stored from an upper layer, that entry
				// is swapped out. Returning at once after changing the set stops the loop from
				// iterating a modified HashSet-style collection, and only the first match is
				// replaced.
				if (newMethodEntity.sourceMethodDeclaration().resolveBinding()
						.overrides(methodEntity.sourceMethodDeclaration().resolveBinding())) {
					this.newMethods.remove(methodEntity);
					this.newMethods.add(newMethodEntity);
					return;
				}
			}
			this.newMethods.add(newMethodEntity);
		} else
			this.newMethods.add(newMethodEntity);
	}

	/**
	 * Add overridden methods from this current layer class
	 * @param overrideMethodEntity
	 */
	public void addOverriddenMethod(OverriddenMethodEntity overrideMethodEntity) {
		overrideMethodEntity.solveMethodProperties();
		if (parentChildClassEntity != null) {
			// if the overridden method of current layer implemented the method in upper
			// layer, replace the method binding of the current class
			for (OverriddenMethodEntity methodEntity : this.overriddenMethods) {
				// An overridden method identical to a stored one replaces it. The loop ends with
				// the same immediate return as in addNewMethods.
				if (MethodTypeUtility.isIdentity(methodEntity.sourceMethodDeclaration(),
						overrideMethodEntity.sourceMethodDeclaration(), true)) {
					this.overriddenMethods.remove(methodEntity);
					this.overriddenMethods.add(overrideMethodEntity);
					return;
				}
			}
			// An overridden method that matches a stored new method is dropped, not added, so each
			// signature is kept in only one of the two sets.
			boolean isNewMethod = false;
			for(NewMethodEntity newMethod : newMethods) {
				if(MethodTypeUtility.isIdentity(newMethod.sourceMethodDeclaration(), 
						overrideMethodEntity.sourceMethodDeclaration(), true))
					isNewMethod=true;
			}
			if(!isNewMethod)
				this.overriddenMethods.add(overrideMethodEntity);
		} else
			this.overriddenMethods.add(overrideMethodEntity);
	}

	@Override
	public boolean isTest() {
		return FileUtility.isTest(fTypeRoot.getPath());
	}

	@Override
	public boolean isProduction() {
		return FileUtility.isProduction(fTypeRoot.getPath());
	}

	@Override
	public boolean isFromSource() {
		// Every TypeEntity comes from source, so this always returns true.
		return true;
	}

	public String path() {
		return fTypeRoot.getPath().toString();
	}

	@Override
	public abstract String toString();

	@Override
	public abstract String wizardItemString();

	/**
	 * Sums the invocation counts over all three method sets. Two constructors with one invocation
	 * each and one new method with three give 5.
	 */
	public int totalMethodInvocations() {
		int invocations=0;
		for(MethodEntity methodEntity : constructors) {
			invocations += methodEntity.invocations().size();
		}
		for(MethodEntity methodEntity : newMethods) {
			invocations += methodEntity.invocations().size();
		}
		for(MethodEntity methodEntity : overriddenMethods) {
			invocations += methodEntity.invocations().size();
		}
		return invocations;
	}
}
