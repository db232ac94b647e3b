package ixtatro.astRewrite.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixtatro.astRewrite.ASTRewriteUnit;
import ixtatro.astRewrite.CollectRewriteUnits;
import ixtatro.entity.OverriddenMethodEntity;
import ixtatro.entity.RefactorType;
import ixtatro.entity.TypeEntity;
import ixtatro.factory.ASTNodeFactory;
import ixtatro.factory.MockitoStubMethodFactory;
import ixtatro.factory.TypeFactory;
import ixtatro.logger.RefactorLogger;
import ixtatro.refactor.content.InlineRefactorContent;
import ixtatro.refactor.content.MockMethodRefactorContent;
import ixtatro.refactor.content.ParameterizedMockMethodRefactorContent;
import ixtatro.refactor.content.SingleLineRefactorContent;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * RefactorContentBuilder builds the refactor content for a given rewrite unit.
 * For mock method refactors it also updates the mock method index kept in the
 * collector.
 * */
public class RefactorContentBuilder {

	/**
	 * One mock method content per constructor declaration, shared by every creation that calls
	 * that constructor. Keys match by node identity, since ASTNode.equals is identity in JDT.
	 */
	Map<MethodDeclaration, MockMethodRefactorContent> mockMethodRefactorContentMap = new HashMap<MethodDeclaration, MockMethodRefactorContent>();

	CollectRewriteUnits collector;

	RefactorLogger logger;

	public RefactorContentBuilder(CollectRewriteUnits collectRewriteUnits, RefactorLogger logger) {
		this.collector = collectRewriteUnits;
		this.logger = logger;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<MethodDeclaration, MockMethodRefactorContent> getMockMethodRefactorContentMap() {
		return mockMethodRefactorContentMap;
	}

	/**
	 * Dispatches on the refactor type and attaches the content to the unit. Any other type leaves
	 * the unit without content. The same unit is returned.
	 */
	public ASTRewriteUnit build(ASTRewriteUnit rewriteUnit) {

		// Instantiate a new RefactorContent
		if (rewriteUnit.getRefactorType() == RefactorType.singleLineRefactor) {
			SingleLineRefactorContent singleLineRefactorContent = new SingleLineRefactorContent(
					rewriteUnit.getConstructor(), rewriteUnit.getCreation(), rewriteUnit.getTypeEntity(),
					rewriteUnit.getAST());
			// Stored before buildInlineConstructorContent, which reads the content back from the
			// unit and casts it to InlineRefactorContent.
			rewriteUnit.setRefactorContent(singleLineRefactorContent);

			// Build inline constructor content
			buildInlineConstructorContent(rewriteUnit);
		} else if (rewriteUnit.getRefactorType() == RefactorType.inlineRefactor) {
			InlineRefactorContent inlineRefactorContent = new InlineRefactorContent(rewriteUnit.getConstructor(),
					rewriteUnit.getCreation(), rewriteUnit.getTypeEntity(), rewriteUnit.getAST());
			rewriteUnit.setRefactorContent(inlineRefactorContent);

			// Build inline constructor content
			buildInlineConstructorContent(rewriteUnit);

			// Build inline overridden method content
			buildInlineOverriddenMethodContent(inlineRefactorContent);

			// finalize the content
			inlineRefactorContent.finalizeContent();
		} else if (rewriteUnit.getRefactorType() == RefactorType.mockMethodRefactor) {
			MethodDeclaration constructor = rewriteUnit.getConstructor();
			// Get the mockContent if it is previously created
			if (mockMethodRefactorContentMap.containsKey(constructor)) {
				MockMethodRefactorContent content = mockMethodRefactorContentMap.get(constructor);
				content.addCreation(rewriteUnit.getCreation());
				rewriteUnit.setRefactorContent(content);
			} else {
				MockMethodRefactorContent mockMethodRefactorContent = buildMockMethodRefactorContent(rewriteUnit);
				mockMethodRefactorContent.addCreation(rewriteUnit.getCreation());
				rewriteUnit.setRefactorContent(mockMethodRefactorContent);
				mockMethodRefactorContentMap.put(constructor, mockMethodRefactorContent);
			}
		} else if (rewriteUnit.getRefactorType() == RefactorType.parameterizedMockMethodRefactor) {
			MethodDeclaration constructor = rewriteUnit.getConstructor();
			// Get the mockContent if it is previously created
			if (mockMethodRefactorContentMap.containsKey(constructor)) {
				MockMethodRefactorContent mockContent = mockMethodRefactorContentMap.get(constructor);
				mockContent.addCreation(rewriteUnit.getCreation());
				rewriteUnit.setRefactorContent(mockContent);
			} else {
				MockMethodRefactorContent mockMethodRefactorContent = buildGenericMockMethodRefactorContent(
						rewriteUnit);
				mockMethodRefactorContent.addCreation(rewriteUnit.getCreation());
				rewriteUnit.setRefactorContent(mockMethodRefactorContent);
				mockMethodRefactorContentMap.put(constructor, mockMethodRefactorContent);
			}
		}
		return rewriteUnit;
	}

	/**
	 * Get the nearest upper layer of type declaration for class
	 * creation("FooBarTest" in this illustrative example)
	 * 
	 * <pre>
	 * public class FooBarTest {
	 *	public Foo getFooInstance() {
	 * 		return new Foo();
	 *  }
	 *
	 * </pre>
	 * 
	 * @param classInstanceCreation: the target class instance creation node
	 * 
	 * @return the type declaration of that class instance creation node
	 */
	private TypeDeclaration getClassInstanceCreationTypeDeclaration(ClassInstanceCreation classInstanceCreation) {
		// Find the nearest type declaration
		ASTNode node = classInstanceCreation;
		// Walks up to the innermost enclosing TypeDeclaration. Anonymous class bodies and enum
		// declarations have other node types and are passed over.
		while (node != null && !node.getParent().equals(node)) {
			switch (node.getNodeType()) {
			case ASTNode.TYPE_DECLARATION:
				return (TypeDeclaration) node;
			default:
				node = node.getParent();
				break;
			}
		}
		throw new UnsupportedOperationException(
				"Cannot find the type declaration for the given node: " + classInstanceCreation.toString());
	}

	/**
	 * Build the parameterized mock method refactor content
	 */
	private ParameterizedMockMethodRefactorContent buildGenericMockMethodRefactorContent(ASTRewriteUnit rewriteUnit) {
		rewriteUnit.getCompilationUnit().getJavaElement().getPath();
		ParameterizedMockMethodRefactorContent mockMethodRefactorContent = new ParameterizedMockMethodRefactorContent(
				rewriteUnit.getConstructor(), rewriteUnit.getTypeEntity(),
				getClassInstanceCreationTypeDeclaration(rewriteUnit.getCreation()), rewriteUnit.getCreation());
		// The content must be on the unit before createMockMethodConstructorBlock runs, because
		// that method reads the field-to-variable conversion and sets the mock flag through
		// rewriteUnit.getRefactorContent().
		rewriteUnit.setRefactorContent(mockMethodRefactorContent);

		Block mockMethodConstructorBlock = createMockMethodConstructorBlock(rewriteUnit);
		mockMethodRefactorContent.setConstructorBlock(mockMethodConstructorBlock);

		// Build the call real method block
		buildMockMethodStubOverriddenMethodBlock(mockMethodRefactorContent);

		// Takes the next index from the collector's counter for this compilation unit. Contents
		// are cached per constructor, so each constructor uses one index however many creations
		// share it.
		int index = collector.getAndIncrement(mockMethodRefactorContent.getCompilationUnit());

		// Add the creation
		mockMethodRefactorContent.addCreation(rewriteUnit.getCreation());

		mockMethodRefactorContent.setMockMethodIndex(index);

		return mockMethodRefactorContent;
	}

	/**
	 * Build the mock method refactor content (non generic)
	 */
	private MockMethodRefactorContent buildMockMethodRefactorContent(ASTRewriteUnit rewriteUnit) {
		MockMethodRefactorContent mockMethodRefactorContent = new MockMethodRefactorContent(
				rewriteUnit.getConstructor(), rewriteUnit.getTypeEntity(),
				getClassInstanceCreationTypeDeclaration(rewriteUnit.getCreation()), rewriteUnit.getCreation());
		// Must be set before createMockMethodConstructorBlock, which reads this content back from
		// the unit.
		rewriteUnit.setRefactorContent(mockMethodRefactorContent);

		Block mockMethodConstructorBlock = createMockMethodConstructorBlock(rewriteUnit);
		mockMethodRefactorContent.setConstructorBlock(mockMethodConstructorBlock);

		// Build the call real method block
		buildMockMethodStubOverriddenMethodBlock(mockMethodRefactorContent);

		// Same index rule as in buildGenericMockMethodRefactorContent: one index per newly built
		// content.
		int index = collector.getAndIncrement(mockMethodRefactorContent.getCompilationUnit());

		// Add the creation
		mockMethodRefactorContent.addCreation(rewriteUnit.getCreation());

		mockMethodRefactorContent.setMockMethodIndex(index);

		return mockMethodRefactorContent;
	}

	/**
	 * Build the stub block for the overridden methods. If the class is an
	 * interface and the overridden method has an empty body, or the method
	 * needs no conversion, the stub is skipped and the method is logged as
	 * redundant.
	 * 
	 * @param mockMethod: MockMethodRefactor content
	 */
	private void buildMockMethodStubOverriddenMethodBlock(MockMethodRefactorContent mockMethod) {
		for (OverriddenMethodEntity overriddenMethodEntity : mockMethod.getTypeEntity().overriddenMethods()) {
			MethodDeclaration originalMethodDeclaration = overriddenMethodEntity.methodDeclaration();

			AST ast = mockMethod.getAST();

			// An empty overridden interface method needs no stub
			if (mockMethod.getTypeEntity().superProductionClass().isInterface()
					&& originalMethodDeclaration.getBody().statements().size() == 0) {
				logger.addRedundantOverriddenMethod(originalMethodDeclaration);
				continue;
			}

			if (!MockitoStubMethodFactory.needConvert(overriddenMethodEntity, mockMethod)) {
				logger.addRedundantOverriddenMethod(originalMethodDeclaration);
				continue;
			}

			MethodInvocation stubMethodInvocation = MockitoStubMethodFactory
					.convertMethodToMockInvocation(overriddenMethodEntity, mockMethod);

			// All stubs go into the one block owned by the content, in the order
			// overriddenMethods() yields them.
			Block methodBody = mockMethod.getOverriddenMethodStubsBlock();

			methodBody.statements().add(ast.newExpressionStatement(stubMethodInvocation));

		}
	}

	/**
	 * Create the mock method constructor
	 */
	private Block createMockMethodConstructorBlock(ASTRewriteUnit rewriteUnit) {
		MethodDeclaration constructor = rewriteUnit.getConstructor();
		AST ast = rewriteUnit.getAST();
		TypeEntity typeEntity = rewriteUnit.getTypeEntity();

		// Every node added to this block must come from this same AST, because JDT rejects nodes
		// owned by another AST.
		Block methodBody = ast.newBlock();
		List<Statement> variableDeclarationStatements;
		List<Statement> constructorStatements;
		MethodInvocation mockMethodInvocation;

		ASTNodeFactory nodeFactory = new ASTNodeFactory(ast);

		// Step 1: Mimic field variable name by creating a variable in the
		// constructor, since override statements may use field variables
		variableDeclarationStatements = nodeFactory
				.convertFieldDeclarationToVariableDeclaration(rewriteUnit.getRefactorContent());

		// Step 2: Create the remaining statement in the constructor
		constructorStatements = nodeFactory.convertMockMethodConstructorStatementToBlockStatements(rewriteUnit,
				rewriteUnit.getConstructor(), null);

		// Step 3: CREATE the mockInvocation
		mockMethodInvocation = nodeFactory.createMockitoInvocation(constructor, typeEntity,
				rewriteUnit.getRefactorContent().getFieldToVariableMapRelation());

		// Read after the factory calls so the flag reflects the invocation just built.
		rewriteUnit.getRefactorContent().setIsMock(nodeFactory.isMock());

		// Declare the mock instance variable: Foo mockInstance = <mockito invocation>;
		VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
		fragment.setName(ast.newSimpleName("mockInstance"));
		fragment.setInitializer(mockMethodInvocation);
		VariableDeclarationStatement mockInstanceVariableDeclaration = ast.newVariableDeclarationStatement(fragment);
		// Typed as the super production class, not as the subclass whose creation is replaced.
		mockInstanceVariableDeclaration.setType(TypeFactory.buildType(typeEntity.superProductionClassType(), ast));

		// Field variables first, then the mockInstance, then the constructor statements
		methodBody.statements().addAll(variableDeclarationStatements);
		methodBody.statements().add(mockInstanceVariableDeclaration);
		methodBody.statements().addAll(constructorStatements);

		return methodBody;
	}

	/**
	 * Build the stub statements for the overridden methods of the inline
	 * refactor content.
	 * 
	 * @param inlineRefactorContent
	 */
	private void buildInlineOverriddenMethodContent(InlineRefactorContent inlineRefactorContent) {
		for (OverriddenMethodEntity overriddenMethodEntity : inlineRefactorContent.getTypeEntity()
				.overriddenMethods()) {
			MethodDeclaration originalMethodDeclaration = overriddenMethodEntity.methodDeclaration();

			// An empty overridden interface method needs no stub
			if (inlineRefactorContent.getTypeEntity().superProductionClass().isInterface()
					&& originalMethodDeclaration.getBody().statements().size() == 0) {
				logger.addRedundantOverriddenMethod(originalMethodDeclaration);
				continue;
			}

			if (!MockitoStubMethodFactory.needConvert(overriddenMethodEntity, inlineRefactorContent)) {
				logger.addRedundantOverriddenMethod(originalMethodDeclaration);
				continue;
			}

			AST ast = inlineRefactorContent.getAST();

			MethodInvocation stubMethodInvocation = MockitoStubMethodFactory
					.convertMethodToMockInvocation(overriddenMethodEntity, inlineRefactorContent);

			inlineRefactorContent.addStubMethodStatement(ast.newExpressionStatement(stubMethodInvocation));

		}
	}

	/**
	 * Build the inline constructor content: field variables, constructor
	 * statements, setter/getter content and the replacing Mockito invocation.
	 * 
	 * @param rewriteUnit: the rewriteUnit that stores the inline statement
	 */
	private void buildInlineConstructorContent(ASTRewriteUnit rewriteUnit) {
		// The unit must already carry an InlineRefactorContent or a subtype. Any other content
		// type fails this cast.
		InlineRefactorContent inlineRefactorContent = (InlineRefactorContent) rewriteUnit.getRefactorContent();

		AST ast = inlineRefactorContent.getAST();
		List<Statement> variableDeclarationStatements;
		List<Statement> constructorStatements;
		MethodInvocation newInvocation;

		ASTNodeFactory nodeFactory = new ASTNodeFactory(ast);

		// Step 1: Mimic field variable name by creating a variable in the
		// constructor, since override statements may use field variables
		variableDeclarationStatements = nodeFactory
				.convertFieldDeclarationToVariableDeclaration(rewriteUnit.getRefactorContent());

		for (Statement statement : variableDeclarationStatements) {
			inlineRefactorContent.addFieldToVariableDeclarationStatement(statement);
		}

		// Step 2: convert the constructor statements
		constructorStatements = nodeFactory.convertInlineConstructorStatementToBlockStatements(rewriteUnit);

		for (Statement statement : constructorStatements) {
			inlineRefactorContent.addConstructorStatement(statement);
		}

		// Step 3: extract setter getter method from inline refactor content
		inlineRefactorContent.extractSetterGetterMethodContent();

		// Step 4: CREATE the mockInvocation
		newInvocation = nodeFactory.createMockitoInvocation(inlineRefactorContent.getClassInstanceCreation(),
				inlineRefactorContent.getTypeEntity());
		
		// Read after createMockitoInvocation so the flag matches the replacing invocation.
		inlineRefactorContent.setIsMock(nodeFactory.isMock());
		
		inlineRefactorContent.setReplacingChildTestClassCreation(newInvocation);
	}

	@SuppressWarnings("unused")
	private Name getName(Expression expression) {
		switch (expression.getNodeType()) {
		case ASTNode.FIELD_ACCESS:
			return ((FieldAccess) expression).getName();
		case ASTNode.SIMPLE_NAME:
			return (SimpleName) expression;
		default:
			throw new UnsupportedOperationException(
					"Cannot find name for the given node: " + expression + ", Type: " + expression.getClass());
		}
	}

}
