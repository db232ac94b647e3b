/*
 * Builds, inside the compilation unit that declares the type entity, a new method declaration that
 * returns the variable named by the mock instance name in place of a class instance creation. The
 * constructor creates empty blocks and a return statement in that unit's AST. It also copies the
 * visibility, thrown types and parameters of the given constructor. Callers fill the constructor
 * block and the stubs block, then call addCreation for each creation. The first creation fixes the
 * refactor type, and finalizeContent then assembles mainBlock in one of three shapes, depending on
 * whether the stubs call throwing methods and where the creation sits.
 */
package ixtatro.refactor.content;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ixtatro.ast.utility.MethodCallHierarchy;
import ixtatro.entity.AnonymousClassEntity;
import ixtatro.entity.ChildClassEntity;
import ixtatro.entity.InsertionLocation;
import ixtatro.entity.RefactorType;
import ixtatro.entity.TypeEntity;
import ixtatro.factory.TypeFactory;
import ixtatro.visitor.UsedVariableNameCollector;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class MockMethodRefactorContent extends RefactorContent {

	protected MethodDeclaration mockMethodDeclaration;
	protected ReturnStatement returnStatement;

	/**
	 * Starting numeric suffix for the generated name; computeMockMethodName counts upward from
	 * here past names already taken.
	 */
	protected int mockMethodIndex = 1;
	protected CompilationUnit compilationUnit;
	protected TypeDeclaration typeDeclaration;
	protected List<ClassInstanceCreation> classInstanceCreations;
	protected RefactorType refactorType;
	/**
	 * Parameters added for outer variables captured by an anonymous or local class, kept apart
	 * from the copied constructor parameters and exposed by getExtraConstructorArguments.
	 */
	private List<SingleVariableDeclaration> extraArguments;
	protected boolean contentIsFinal;
	/**
	 * Set once a body has been built by the plain or try/catch path, so later creations do not
	 * rebuild it.
	 */
	protected boolean contentBeenFinalized;
	/**
	 * Guards addArgumentForExternalDeclaredVariables so captured-variable parameters are appended
	 * at most once.
	 */
	protected boolean argumentBeenInitialized;

	/**
	 * When the insertion location is mostOutterClass, uses the first top-level type of the unit;
	 * otherwise uses the declaration passed to the constructor. computeMockMethodName checks name
	 * clashes against this type.
	 */
	public TypeDeclaration getInjectionTypeDeclaration() {
		if (refactorType.getInsertionLocation() == InsertionLocation.mostOutterClass)
			return (TypeDeclaration) compilationUnit.types().get(0);
		else
			return typeDeclaration;
	}

	public MockMethodRefactorContent(MethodDeclaration constructorMethodDeclaration, TypeEntity typeEntity,
			TypeDeclaration typeDeclaration, ClassInstanceCreation creation) {
		super();
		this.typeEntity = typeEntity;
		this.constructorMethodDeclaration = constructorMethodDeclaration;
		this.compilationUnit = MethodCallHierarchy.getCompilationUnit(typeEntity.typeRoot().getJavaProject(),
				(IMember) typeEntity.typeDeclarationBinding().getJavaElement());
		// Every node below is created from this AST, so nodes taken from other trees must go
		// through copySubtree before being attached.
		this.ast = compilationUnit.getAST();
		this.mockMethodDeclaration = ast.newMethodDeclaration();
		this.mainBlock = ast.newBlock();
		this.constructorBlock = ast.newBlock();
		this.overriddenMethodStubsBlock = ast.newBlock();
		this.returnStatement = ast.newReturnStatement();
		this.typeDeclaration = typeDeclaration;
		super.setMockInstanceName("mockInstance");
		// The return expression is built from the name set just above; changing mockInstanceName
		// later does not update it.
		returnStatement.setExpression(ast.newSimpleName(mockInstanceName));

		this.usedVariableName = new HashSet<>();
		this.classInstanceCreations = new ArrayList<>();
		this.extraArguments = new ArrayList<>();
		this.catchClause = ast.newCatchClause();
		this.tryStatement = ast.newTryStatement();

		// Runs after typeDeclaration and mockMethodDeclaration are set, because it reads the
		// type's modifiers and writes into the declaration.
		initializeMockMethodDeclaration();
		generateDefaultCatchClause();
		generateMethodArguments();
	}

	public List<SingleVariableDeclaration> getExtraConstructorArguments() {
		return extraArguments;
	}

	/**
	 * Copies each constructor parameter into this AST, since a node already owned by another tree
	 * cannot be added here. With no constructor, the method gets no copied parameters.
	 */
	protected void generateMethodArguments() {
		if (constructorMethodDeclaration == null)
			return;
		for (Object obj : constructorMethodDeclaration.parameters()) {
			SingleVariableDeclaration singleVariableDeclaration = (SingleVariableDeclaration) obj;
			mockMethodDeclaration.parameters().add(ASTNode.copySubtree(this.getAST(), singleVariableDeclaration));
		}
	}

	/**
	 * Reads the first recorded creation, so addCreation must have added one, or get(0) throws. The
	 * flag is set before the early return, so the check is never repeated.
	 */
	protected void addArgumentForExternalDeclaredVariables() {
		if (argumentBeenInitialized)
			return;

		argumentBeenInitialized = true;
		ClassInstanceCreation creation = this.classInstanceCreations.get(0);
		// Only creations of anonymous types, or entities whose type is local, can capture outer
		// variables; all others stop here.
		if (!creation.resolveTypeBinding().isAnonymous() && !typeEntity.typeDeclarationBinding().isLocal()) {
			return;
		}

		Set<IVariableBinding> usedVariables = new HashSet<>();
		ASTNode typeDeclaration = null;
		// Exact class equality: any entity that is not exactly AnonymousClassEntity is cast to
		// ChildClassEntity, and the cast fails for any other type.
		if (typeEntity.getClass().equals(AnonymousClassEntity.class)) {
			typeDeclaration = ((AnonymousClassEntity) typeEntity).anonymousClassDeclaration();
		} else {
			typeDeclaration = ((ChildClassEntity) typeEntity).typeDeclaration();
		}
		final ITypeBinding typeDeclarationBinding = typeEntity.getClass().equals(AnonymousClassEntity.class)
				? ((AnonymousClassEntity) typeEntity).anonymousClassDeclaration().resolveBinding()
				: ((ChildClassEntity) typeEntity).typeDeclaration().resolveBinding();

		ASTVisitor visitor = new ASTVisitor() {
			public boolean visit(SimpleName name) {
				if (name.resolveBinding() instanceof IVariableBinding) {
					IVariableBinding variableBinding = (IVariableBinding) name.resolveBinding();
					// Fields and other variables with no declaring method are skipped, so only
					// locals and parameters remain.
					if (variableBinding.getDeclaringMethod() == null)
						return true;
					// Keeps variables declared in a method of some other class, that is, locals of
					// the enclosing code. For example, an anonymous class reading the enclosing
					// test's local int count yields a parameter int count.
					if (!variableBinding.getDeclaringMethod().getDeclaringClass().equals(typeDeclarationBinding))
						usedVariables.add(variableBinding);
				}
				return true;
			}
		};

		typeDeclaration.accept(visitor);
		// Each captured variable becomes a parameter with the same type and name, appended after
		// the copied constructor parameters; their order follows HashSet iteration.
		for (IVariableBinding variable : usedVariables) {
			SingleVariableDeclaration svd = ast.newSingleVariableDeclaration();
			svd.setType(TypeFactory.buildType(variable.getType(), ast));
			svd.setName(ast.newSimpleName(variable.getName()));
			mockMethodDeclaration.parameters().add(svd);
			extraArguments.add(svd);
		}

	}

	public void addCreation(ClassInstanceCreation creation) {
		classInstanceCreations.add(creation);
		// Decide refactor type
		if (refactorType == null)
			refactorType = typeEntity.getRefactorType(creation);
		// Tests the modifier bit first, so repeated creations never add a second static keyword.
		if (refactorType.isStatic() && (mockMethodDeclaration.getModifiers() & Modifier.STATIC) == 0)
			mockMethodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));
		finalizeContent(creation);
	}

	/**
	 * No throwing methods builds the plain body once. With throwing methods, a field assignment,
	 * or a creation whose test or method does not carry the exception, gets a try/catch and
	 * needThrow false. Otherwise the exceptions are declared and needThrow becomes true. That last
	 * branch leaves contentBeenFinalized false, so a later creation can rebuild the body.
	 */
	protected void finalizeContent(ClassInstanceCreation creation) {
		if (!super.containsThrowMethod() && !contentBeenFinalized) {
			finalizeMockMethodWithoutThrowingException();
			contentBeenFinalized = true;
		} else if (super.containsThrowMethod()) {
			if (isFieldAssignment(creation) || !super.creationInTestCaseOrMethodContainsException(creation)) {
				if (!contentBeenFinalized) {
					finalizeMockMethodWithTryCatch();
					needThrow = false;
					contentBeenFinalized = true;
				}
			} else {
				if (!contentBeenFinalized) {
					finalizeMockMethodWithThrowingExceptions();
					needThrow = true;
				}
			}
		}
	}

	protected void initializeMockMethodDeclaration() {
		// The return type is the entity's production supertype rather than the mock class, so the
		// method can replace the original creation expression.
		mockMethodDeclaration.setReturnType2(TypeFactory.buildType(typeEntity.superProductionClassType(), ast));
		// Visibility is copied from the mock type, checking private, then public, then protected;
		// with none of them the method stays package-private.
		if ((typeDeclaration.getModifiers() & Modifier.PRIVATE) != 0)
			mockMethodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));
		else if ((typeDeclaration.getModifiers() & Modifier.PUBLIC) != 0)
			mockMethodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
		else if ((typeDeclaration.getModifiers() & Modifier.PROTECTED) != 0)
			mockMethodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PROTECTED_KEYWORD));

		if ((getConstructor() != null)) {
			// Thrown types are added by simple name only, taken from the resolved constructor
			// binding.
			for (ITypeBinding exceptionType : getConstructor().resolveBinding().getExceptionTypes()) {
				mockMethodDeclaration.thrownExceptionTypes()
						.add(ast.newSimpleType(ast.newSimpleName(exceptionType.getName())));
			}
		} else
			return;
	}

	private void finalizeMockMethodWithTryCatch() {
		// Clears every declared exception, including those copied from the constructor, because
		// the catch clause handles them.
		cleanException();
		mainBlock = ast.newBlock();
		tryStatement.setBody((Block) ASTNode.copySubtree(ast, overriddenMethodStubsBlock));
		tryStatement.catchClauses().add(ASTNode.copySubtree(ast, catchClause));

		for (Object obj : constructorBlock.statements()) {
			Statement statement = (Statement) obj;
			mainBlock.statements().add(ASTNode.copySubtree(ast, statement));
		}

		// A try with an empty body is not emitted; the constructor statements and the return still
		// are.
		if (!overriddenMethodStubsBlock.statements().isEmpty())
			mainBlock.statements().add(ASTNode.copySubtree(ast, tryStatement));

		mainBlock.statements().add(ASTNode.copySubtree(ast, returnStatement));

		mockMethodDeclaration.setBody(mainBlock);
		addArgumentForExternalDeclaredVariables();
	}

	/**
	 * Appends to the existing mainBlock rather than a fresh one and adds returnStatement itself,
	 * not a copy. That node can gain only one parent, so this path must run only once.
	 */
	private void finalizeMockMethodWithoutThrowingException() {
		contentIsFinal = true;
		for (Object obj : constructorBlock.statements()) {
			Statement statement = (Statement) obj;
			mainBlock.statements().add(ASTNode.copySubtree(ast, statement));
		}
		for (Object obj : overriddenMethodStubsBlock.statements()) {
			mainBlock.statements().add(ASTNode.copySubtree(ast, (ASTNode) obj));
		}
		mainBlock.statements().add(returnStatement);
		mockMethodDeclaration.setBody(mainBlock);
		addArgumentForExternalDeclaredVariables();
	}

	private void finalizeMockMethodWithThrowingExceptions() {
		// A fresh block lets this path run again without duplicating statements.
		mainBlock = ast.newBlock();
		for (Object obj : constructorBlock.statements()) {
			Statement statement = (Statement) obj;
			mainBlock.statements().add(ASTNode.copySubtree(ast, statement));
		}

		for (Object obj : overriddenMethodStubsBlock.statements())
			mainBlock.statements().add(ASTNode.copySubtree(ast, (ASTNode) obj));

		mainBlock.statements().add(ASTNode.copySubtree(ast, returnStatement));
		mockMethodDeclaration.setBody(mainBlock);
		addExceptions();
		addArgumentForExternalDeclaredVariables();
	}

	protected void addExceptions() {
		// Exceptions already declared, from the constructor or an earlier call, are not added again.
		Set<String> declaredTypes = new HashSet<>();
		// Compares the type nodes' printed form with binding names; these match because types here
		// are always added as simple names.
		for (Object obj : mockMethodDeclaration.thrownExceptionTypes())
			declaredTypes.add(obj.toString());
		for (ITypeBinding thrownType : super.getThrowTypes()) {
			if (declaredTypes.add(thrownType.getName()))
				mockMethodDeclaration.thrownExceptionTypes().add(ast.newSimpleType(ast.newSimpleName(thrownType.getName())));
		}
	}

	protected void cleanException() {
		mockMethodDeclaration.thrownExceptionTypes().clear();
	}

	public Block getOverriddenMethodStubsBlock() {
		return overriddenMethodStubsBlock;
	}

	/**
	 * Recomputes the used variable names from the mock method declaration as it stands when this
	 * is called.
	 */
	public void setConstructorBlock(Block constructorBlock) {
		this.constructorBlock = constructorBlock;

		UsedVariableNameCollector collector = new UsedVariableNameCollector();
		usedVariableName = collector.collectUsedVariableNamesForMockMethod(mockMethodDeclaration);
	}

	public CompilationUnit getCompilationUnit() {
		return compilationUnit;
	}

	/**
	 * Counts up from mockMethodIndex until the name is free among the methods of the injection
	 * type. For example, with supertype Foo, index 1, and existing mockFoo1 and mockFoo2, the
	 * result is mockFoo3.
	 */
	private String computeMockMethodName() {

		TypeDeclaration typeDeclaration = getInjectionTypeDeclaration();
		Set<String> usedMethodNames = new HashSet<>();
		for (MethodDeclaration method : typeDeclaration.getMethods()) {
			usedMethodNames.add(method.getName().toString());
		}

		int additionIndex = mockMethodIndex;
		String name = "mock"
				+ typeEntity.superProductionClassType().resolveBinding().getTypeDeclaration().getName();
		while (usedMethodNames.contains(name + additionIndex))
			additionIndex++;
		return name + additionIndex;
	}

	/**
	 * The declaration receives its name only here, so callers must set an index before the method
	 * is emitted.
	 */
	public void setMockMethodIndex(int index) {
		this.mockMethodIndex = index;
		mockMethodDeclaration.setName(this.ast.newSimpleName(computeMockMethodName()));
	}

	public MethodDeclaration getMockMethod() {
		return mockMethodDeclaration;
	}

	public Block getMainBody() {
		return mainBlock;
	}

	@Override
	public AST getAST() {
		return ast;
	}

	/**
	 * JDT AST nodes compare and hash by identity, so two contents match only when they share the
	 * same node objects.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ast == null) ? 0 : ast.hashCode());
		result = prime * result + ((constructorBlock == null) ? 0 : constructorBlock.hashCode());
		result = prime * result
				+ ((constructorMethodDeclaration == null) ? 0 : constructorMethodDeclaration.hashCode());
		result = prime * result + ((mainBlock == null) ? 0 : mainBlock.hashCode());
		result = prime * result + ((mockMethodDeclaration == null) ? 0 : mockMethodDeclaration.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MockMethodRefactorContent other = (MockMethodRefactorContent) obj;
		if (ast == null) {
			if (other.ast != null)
				return false;
		} else if (!ast.equals(other.ast))
			return false;
		if (constructorBlock == null) {
			if (other.constructorBlock != null)
				return false;
		} else if (!constructorBlock.equals(other.constructorBlock))
			return false;
		if (constructorMethodDeclaration == null) {
			if (other.constructorMethodDeclaration != null)
				return false;
		} else if (!constructorMethodDeclaration.equals(other.constructorMethodDeclaration))
			return false;
		if (mainBlock == null) {
			if (other.mainBlock != null)
				return false;
		} else if (!mainBlock.equals(other.mainBlock))
			return false;
		if (mockMethodDeclaration == null) {
			if (other.mockMethodDeclaration != null)
				return false;
		} else if (!mockMethodDeclaration.equals(other.mockMethodDeclaration))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the generated method in source form.
		return mockMethodDeclaration.toString();
	}

	@Override
	public int refactorContentType() {
		return MOCK_METHOD_REFACTOR_CONTENT;
	}

}
