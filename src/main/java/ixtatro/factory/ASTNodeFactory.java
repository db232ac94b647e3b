/*
 * Builds Eclipse JDT nodes that turn a child class's constructor and fields into Mockito-based
 * code: mock(...) or spy(...) expressions for the parent production type, local variable
 * declarations for fields, flattened constructor bodies, and Mockito import declarations. Every
 * node it creates belongs to the single AST held by the factory, and nodes taken from other trees
 * are brought in with copySubtree. The mock/spy choice looks at the parent type and follows
 * constructor delegation through this(...) and super(...). Along the way, parameter names are
 * replaced by concrete arguments via getArgumentMap, findConstructorInputParameters,
 * convertExpression and resolveExpression. The isMock flag is set as a side effect of choosing a
 * plain interface mock and is read back through isMock().
 */
package ixtatro.factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixtatro.ast.utility.MethodCallHierarchy;
import ixtatro.astRewrite.ASTRewriteUnit;
import ixtatro.astRewrite.services.GenerateNewNameService;
import ixtatro.entity.FileUtility;
import ixtatro.entity.TypeEntity;
import ixtatro.refactor.content.FieldContent;
import ixtatro.refactor.content.FieldType;
import ixtatro.refactor.content.FieldVariablePairContent;
import ixtatro.refactor.content.ListFieldContent;
import ixtatro.refactor.content.RefactorContent;
import ixtatro.ui.utility.CompilationUnitParser;
import ixtatro.visitor.CheckerFieldChecker;
import ixtatro.visitor.CounterFieldChecker;
import ixtatro.visitor.ListFieldChecker;
import ixtatro.visitor.ReplaceConstructorArgumentService;
import ixtatro.visitor.ReplaceParameterToConcreteArgument;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * 
 * This class is used to create specific abstract syntax tree node.
 * 
 */
public class ASTNodeFactory {

	/**
	 * The AST that owns every node this factory creates; a node from another tree must be copied
	 * into it with copySubtree before being attached to a node built here.
	 */
	AST ast;
	/**
	 * Set to true when a createMockitoInvocation overload chooses a plain mock(...) of an
	 * interface; nothing in this class resets it, so it stays true for later calls on the same
	 * factory.
	 */
	boolean isMock;

	/**
	 * All nodes built later belong to this AST, so the caller must pass the AST of the tree that
	 * will receive them.
	 */
	public ASTNodeFactory(AST ast) {
		this.ast = ast;
	}

	/**
	 * Create Mockito new statement, according to statement inside the constructor.
	 * @param currentConstructor
	 * @param currentClass
	 * @param fieldMap, field binding key --> replacing variable
	 * @return
	 */
	public MethodInvocation createMockitoInvocation(MethodDeclaration currentConstructor,
			TypeEntity currentClass,
			Map<String, FieldVariablePairContent> fieldMap) {
/*
 * If parent class is an interface, use Mockito.mock, else use Mockito.spy
 */
		Type superProductionClassType = currentClass.superProductionClassType();
		// determine whether parent class is an interface:
		// case 1: the parent is the ancestor of both interface with default methods
		// and interface without default methods
		if (superProductionClassType.resolveBinding().isInterface()) {
			// get interface literal declaration
			TypeDeclaration superMostTypeDeclaration = (TypeDeclaration) 
					MethodCallHierarchy.
					getCompilationUnit(superProductionClassType.resolveBinding().getJavaElement().getJavaProject(),
										(IMember)superProductionClassType.resolveBinding().getTypeDeclaration().getJavaElement())
							.findDeclaringNode(superProductionClassType.
														resolveBinding().
														getTypeDeclaration().
														getKey());
			// The interface qualifies only while every method either has no body (abstract) or an
			// empty body; the loop stops at the first method with at least one statement. An
			// interface with no methods at all also qualifies.
			boolean isSuperAllDefaultMethodsInterface = true;
			for (MethodDeclaration methodDeclaration : superMostTypeDeclaration.getMethods()) {
				if (!(methodDeclaration.getBody() == null ||
					  methodDeclaration.getBody().statements().size() == 0)) {
					isSuperAllDefaultMethodsInterface = false;
					break;
				}
			}
			// In that case mock(Parent.class) is returned and isMock is recorded; an interface
			// with any non-empty method body falls through to the constructor-based choice below.
			if (isSuperAllDefaultMethodsInterface) {
				isMock = true;
				return createMockitoMockInvocation(superProductionClassType);
			}
		}
		
		// With no constructor to inspect there are no arguments to pass on, so spy(Parent.class)
		// is the result.
		if (currentConstructor == null) {
			return createMockitoSpyInvocation(superProductionClassType);
		}
		
		// Only the first super(...) or this(...) statement in the body decides the result; every
		// other statement is skipped. A this(...) call recurses into the delegated constructor and
		// then rewrites the result with this call's arguments.
		for (Object object : currentConstructor.getBody().statements()) {
			Statement statement = (Statement) object;
			if (statement.getNodeType() == ASTNode.SUPER_CONSTRUCTOR_INVOCATION) {
				SuperConstructorInvocation superConstructorInvocation = (SuperConstructorInvocation) statement;
				return createMockitoInvocationForSuperMethodInvocation(superConstructorInvocation, currentClass, fieldMap);
			} else if (statement.getNodeType() == ASTNode.CONSTRUCTOR_INVOCATION) {
				ConstructorInvocation constructorInvocation = (ConstructorInvocation) statement;
				// The delegated constructor is looked up by binding key in the child's compilation
				// unit, which is where a this(...) target is declared.
				MethodDeclaration initialConstructorDeclaration = (MethodDeclaration) currentClass.getCompilationUnit()
						.findDeclaringNode(constructorInvocation.resolveConstructorBinding().getKey());
				MethodInvocation initialMethodInvocation = createMockitoInvocation(initialConstructorDeclaration,
						currentClass, fieldMap);
				// The recursive result is written in terms of the delegated constructor's
				// parameter names; convertMockitoInvocation replaces them with the arguments of
				// this this(...) call.
				MethodInvocation newInvocation = convertMockitoInvocation(initialMethodInvocation,
						constructorInvocation, currentClass);
				return newInvocation;
			}
		}
		
		// A body with neither super(...) nor this(...) gets spy(Parent.class).
		return createMockitoSpyInvocation(superProductionClassType);

	}

	/**
	 * Create the field contents of the child class, add them to the refactor content
	 * and return the variable declaration statements of normal and list fields.
	 * @param refactorContent
	 * @return
	 */
	public List<Statement> convertFieldDeclarationToVariableDeclaration(RefactorContent refactorContent) {
		List<Statement> variableDeclarationStatements = new ArrayList<>();
		TypeEntity childClassEntity = refactorContent.getTypeEntity();
		// Each field fragment of the child class is classified once and every resulting content is
		// registered in refactorContent. Only normal and list fields add a declaration statement
		// to the returned list; contents of any other field type are registered without one.
		for (VariableDeclarationFragment fieldVariableDeclarationFragment : childClassEntity
				.getFieldVariableDeclarationFragments()) {
			FieldContent content = getFieldContent(fieldVariableDeclarationFragment,refactorContent);
			// add fieldContent into refactorContent
			refactorContent.addFieldContent(content);
			if (content.getFieldType().equals(FieldType.NormalField)) {
				variableDeclarationStatements.add(((FieldVariablePairContent) content).getVariableDeclarationStatement());
			}
			if (content.getFieldType() == FieldType.ListField) {
				variableDeclarationStatements.add(((ListFieldContent) content).getVariableDeclarationStatement());								
			}
		}
		return variableDeclarationStatements;
	}

	/**
	 * Classifies a field fragment by trying the checkers in a fixed order: checker field, then
	 * counter field, then list field. If none matches, it falls back to a plain field-to-variable
	 * pair with a freshly generated variable name. The first match wins, so the order decides the
	 * result when a field would pass more than one check. All three checkers are built up front,
	 * even though at most one result is used.
	 */
	private FieldContent getFieldContent(VariableDeclarationFragment fieldVariableDeclarationFragment,
			RefactorContent refactorContent) {
		CounterFieldChecker counterFieldChecker = new CounterFieldChecker(fieldVariableDeclarationFragment, 
				refactorContent);
		CheckerFieldChecker checkerFieldChecker = new CheckerFieldChecker(fieldVariableDeclarationFragment,
															refactorContent);
		ListFieldChecker listFieldChecker = new ListFieldChecker(fieldVariableDeclarationFragment, 
				refactorContent);
		if (checkerFieldChecker.isCheckerField()) {
			return checkerFieldChecker.getFieldContent();
		}
		if (counterFieldChecker.isCounterField()) {
			return counterFieldChecker.getFieldContent();
		}
		if (listFieldChecker.isListField()) {
				return listFieldChecker.getFieldContent(ast);
		}
		String newVariableName = GenerateNewNameService.getFieldToVariableName(fieldVariableDeclarationFragment,
				refactorContent);
		return new FieldVariablePairContent(ast,
				fieldVariableDeclarationFragment,newVariableName,refactorContent);
	}

	/**
	 * Rewrites an invocation built for a delegated constructor so that it uses the arguments of
	 * the this(...) call that reached it. A call that resolves to a default constructor
	 * short-circuits to spy(Parent.class).
	 */
	private MethodInvocation convertMockitoInvocation(MethodInvocation initialMethodInvocation,
			ConstructorInvocation constructorInvocation, TypeEntity currentClass) {

		Type superProductionClassType = currentClass.superProductionClassType();
		
		// Handle default constructor
		if (constructorInvocation.resolveConstructorBinding().isDefaultConstructor()) {
			return createMockitoSpyInvocation(superProductionClassType);
		}

	    
		// The delegated constructor is looked up again by binding key, this time only to read its
		// parameter names.
		MethodDeclaration initialConstructorDeclaration = (MethodDeclaration) currentClass.getCompilationUnit()
				.findDeclaringNode(constructorInvocation.resolveConstructorBinding().getKey());
		
		// Example: this(5, "x") calling a constructor (int size, String label) yields size -> 5
		// and label -> "x".
		Map<String, Expression> concreteArguments = new HashMap<>();
		
	    // The i-th argument is keyed by the i-th parameter's name string, so that replacement
	    // works by name inside the delegated invocation. An empty varargs part has no argument.
	    for (int i = 0; i < initialConstructorDeclaration.parameters().size() && i < constructorInvocation.arguments().size(); i++) {
			SingleVariableDeclaration parameter = (SingleVariableDeclaration) initialConstructorDeclaration
					.parameters().get(i);
			Expression argument = (Expression) constructorInvocation.arguments().get(i);				
			concreteArguments.put(parameter.getName().toString(), argument);
	    }
	    
		// The replacement service receives the name map and the invocation, and its replace()
		// result is returned as is.
		ReplaceParameterToConcreteArgument replacementService = new ReplaceParameterToConcreteArgument(concreteArguments,initialMethodInvocation);
		
		
		return replacementService.replace();
	}

	/**
	 * There are two possibilities for parent class:
	 * case 1: the parent is an interface or an abstract class
	 * case 2: the parent is a concrete class
	 * @param superConstructorInvocation
	 * @param currentClass
	 * @param fieldVariableReplacementMap
	 * @return
	 */

	public MethodInvocation createMockitoInvocationForSuperMethodInvocation(
			SuperConstructorInvocation superConstructorInvocation, TypeEntity currentClass, 
			Map<String, FieldVariablePairContent> fieldVariableReplacementMap) {
		
		Type superProductionClassType = currentClass.superProductionClassType();
		
		// Handle default constructor
		if (superConstructorInvocation.resolveConstructorBinding().isDefaultConstructor()) {
			// A super() that resolves to an implicit default constructor takes no arguments, so
			// spy(Parent.class) suffices.
			return createMockitoSpyInvocation(superProductionClassType);
	    }
		
		// generate  mock(ConcreteClass.class, withSettings().useConstructor()
		//	        .defaultAnswer(CALLS_REAL_METHODS));
		//        or
		// generate  spy(new ConcreteClass());
		List<Expression> constructorArguments = new ArrayList<>();
		// Each super(...) argument is copied into this factory's AST. A bare name whose binding
		// key is in the field map is swapped for that field's replacing variable, so super(count)
		// becomes super(countVar) when field count maps to countVar. Any other expression,
		// including a name missing from the map, is copied unchanged.
		for (Object arg : superConstructorInvocation.arguments()) {
			Expression argument = (Expression) arg;
			if (argument.getNodeType() == ASTNode.SIMPLE_NAME
					&&
				(fieldVariableReplacementMap
					.containsKey(((SimpleName)argument)
					.resolveBinding().getKey()))) {
				SimpleName simpleName = (SimpleName) argument;
				constructorArguments
					.add((Expression) ASTNode
					.copySubtree(ast, fieldVariableReplacementMap
					.get(simpleName
					.resolveBinding().getKey()).getReplacingVariableASTNode()));				
			} else {
				constructorArguments.add((Expression)ASTNode.copySubtree(ast, argument));
			}
		}
		
		
		// parent class is a concrete class
		if ((currentClass.superProductionClass().getModifiers() & Modifier.ABSTRACT) == 0
			&&
			!currentClass.superProductionClass().isInterface()) {
				// A parent that is neither abstract nor an interface can be created with new, so
				// the arguments go into spy(new Parent(args)).
				return createMockitoSpyConcreteClassInvocation(superProductionClassType, constructorArguments); 
		} else {
				// Abstract classes and interfaces cannot be created with new, so the arguments are
				// handed to Mockito through useConstructor with real methods as the default
				// answer.
				return createMockitoMockAbstractClassInvocation(superProductionClassType,constructorArguments);
			}
	}

	/**
	 * Reports whether any earlier createMockitoInvocation call on this factory chose a plain
	 * interface mock.
	 */
	public boolean isMock() {
		return isMock;
	}

	/**
	 * Builds the mock or spy expression that stands in for a given new Child(...) expression. The
	 * creation's arguments are first pushed up the constructor chain by
	 * findConstructorInputParameters, so the result carries the values that reach the first
	 * production-code constructor. A parent interface whose methods all have empty or no bodies
	 * gives mock(Parent.class) and sets isMock. Otherwise the choice depends on whether any
	 * arguments survived and on whether the parent is an interface, an abstract class or a
	 * concrete class.
	 */
	public MethodInvocation createMockitoInvocation(ClassInstanceCreation creation, TypeEntity currentClass) {

/*
 * If parent class is an interface, use Mockito.mock, else use Mockito.spy
 */
	    CompilationUnit childClassCompilationUnit = currentClass.getCompilationUnit();
	    // The called constructor is found through the binding of its generic declaration, so a
	    // creation of a parameterized type still matches the declared constructor node.
	    MethodDeclaration constructorMethodDeclaration = (MethodDeclaration) childClassCompilationUnit
				.findDeclaringNode(creation.resolveConstructorBinding().getMethodDeclaration().getKey());
	    // Only the list is new; the argument nodes are the creation's own nodes, not copies.
	    List<Expression> arguments = new ArrayList<>();
	    for (Object object : creation.arguments()) {
			arguments.add((Expression) object);
		}

	    // The result is the argument list for the first constructor in the chain that lives in
	    // production code, or the given list when the child type entity is null.
	    List<Expression> inputArguments = findConstructorInputParameters(constructorMethodDeclaration, 
	    		arguments, currentClass);
	    
	    Type superProductionClassType = currentClass.superProductionClassType();
		// determine whether parent class is an interface:
		// case 1: the parent is the ancestor of both interface with default methods
		// and interface without default methods
		if (superProductionClassType.resolveBinding().isInterface()) {
			// get interface literal declaration
			TypeDeclaration superMostTypeDeclaration = (TypeDeclaration) 
					MethodCallHierarchy.
					getCompilationUnit(superProductionClassType.resolveBinding().getJavaElement().getJavaProject(),
										(IMember)superProductionClassType.resolveBinding().getTypeDeclaration().getJavaElement())
							.findDeclaringNode(superProductionClassType.
														resolveBinding().
														getTypeDeclaration().
														getKey());
			// This is the same all-empty-bodies test as in the constructor-based overload, and its
			// outcome likewise sets isMock.
			boolean isSuperAllDefaultMethodsInterface = true;
			for (MethodDeclaration methodDeclaration : superMostTypeDeclaration.getMethods()) {
				if (!(methodDeclaration.getBody() == null ||
					  methodDeclaration.getBody().statements().size() == 0)) {
					isSuperAllDefaultMethodsInterface = false;
					break;
				}
			}
			if (isSuperAllDefaultMethodsInterface) {
				isMock = true;
				return createMockitoMockInvocation(superProductionClassType);
			}
		}
	    
	    // Handle default constructor
	    
	    if (inputArguments.size() == 0 && creation.resolveConstructorBinding().isDefaultConstructor()) {
	    	// No surviving arguments and a compiler-supplied default constructor give a plain spy
	    	// of the parent type.
	    	return createMockitoSpyInvocation(superProductionClassType);
	    }
	   
		// parent class is an interface
		if (superProductionClassType.resolveBinding().isInterface()) {
			// An interface reaches this point only when some method has a non-empty body;
			// interfaces have no constructors, so any collected arguments are dropped and
			// spy(Parent.class) is used.
			return createMockitoSpyInvocation(superProductionClassType);
		}
		
	    // parent class is an abstract class
	    if ((superProductionClassType.resolveBinding().getModifiers() & Modifier.ABSTRACT) != 0) {
			// An abstract parent cannot be created with new, so arguments go through
			// mock(...useConstructor(args)...); with no arguments, spy(Parent.class) is used.
			if (inputArguments.size() == 0) {
				// constructor does not have parameters
				return createMockitoSpyInvocation(superProductionClassType);
			} else {
				return createMockitoMockAbstractClassInvocation(superProductionClassType, inputArguments);
			}
	    } else {
	    	// A concrete parent with arguments becomes spy(new Parent(args)); without arguments it
	    	// becomes spy(Parent.class).
	    	if (inputArguments.size() == 0) {
				// constructor does not have parameters
				return createMockitoSpyInvocation(superProductionClassType);			
	    	} else {
	    		return createMockitoSpyConcreteClassInvocation(superProductionClassType, inputArguments); 
			}
	    }
		
	}

	/**
	 * Inlines the body of the constructor that a new expression calls, producing statements in
	 * which each parameter is replaced by the argument passed at the creation site. The
	 * constructor is first preprocessed by MockitoStubMethodFactory, and a null result gives an
	 * empty list. If a varargs parameter received arguments, a local array declaration comes first
	 * and later statements refer to it. this(...) and super(...) calls are dropped; expression,
	 * enhanced-for and local declaration statements are rewritten and copied; any other statement
	 * kind throws IllegalArgumentException.
	 */
	public List<Statement> convertInlineConstructorStatementToBlockStatements(ASTRewriteUnit astRewriteUnit) {

		List<Statement> blockStatements = new ArrayList<>();
		TypeEntity currentClass = astRewriteUnit.getTypeEntity();
		MethodDeclaration constructor = astRewriteUnit.getConstructor();
		RefactorContent refactorContent = astRewriteUnit.getRefactorContent();
		ClassInstanceCreation creation = astRewriteUnit.getCreation();
		
		MethodDeclaration currentConstructor = MockitoStubMethodFactory.preprocessConstructorDeclaration(currentClass,
				constructor, refactorContent);
		
		if (currentConstructor == null) {
			return blockStatements;
		}
		
		// Parameter-to-argument map in which any varargs arguments are gathered into one array
		// creation (see getArgumentMap).
		Map<SingleVariableDeclaration, Expression> argumentMap = getArgumentMap(ast, currentConstructor, creation.arguments());
		
		// This must run before the statement loop: it rebinds the varargs entry of argumentMap to
		// the new local's name, so the rewritten statements refer to the local instead of
		// repeating the array creation.
		VariableDeclarationStatement varargsVariableDeclarationStmt = convertVarargsTypeToLocalVariable(argumentMap, astRewriteUnit);
		
		if (varargsVariableDeclarationStmt != null) {
			blockStatements.add(varargsVariableDeclarationStmt);
		}
		
		for (Object object : currentConstructor.getBody().statements()) {
			Statement constructorStatement = (Statement) object;
			
			// A replace service is built for every statement, but only the cases that call
			// refactor() use it.
			ReplaceConstructorArgumentService<Statement>replaceService = 
					new ReplaceConstructorArgumentService<>(
							constructorStatement,
							argumentMap);
			
			switch (constructorStatement.getNodeType()) {

			case ASTNode.CONSTRUCTOR_INVOCATION:
				// currently does not support constructor invocation
				break;

			case ASTNode.EXPRESSION_STATEMENT:
				// The refactored statement is copied into this factory's AST, so each returned
				// statement is an unparented node of ast.
				Statement newExpressionStatement = replaceService.refactor();
				blockStatements.add((Statement) ASTNode.copySubtree(ast,newExpressionStatement));
				break;

			case ASTNode.ENHANCED_FOR_STATEMENT:
				Statement newEnhancedForStatement = replaceService.refactor();
				blockStatements.add((Statement) ASTNode.copySubtree(ast,newEnhancedForStatement));
				break;

			case ASTNode.VARIABLE_DECLARATION_STATEMENT:
				Statement newVariableDeclarationStatement = replaceService.refactor();
				blockStatements.add((Statement) ASTNode.copySubtree(ast,newVariableDeclarationStatement));
				break;
				
			case ASTNode.SUPER_CONSTRUCTOR_INVOCATION:
				break;

			default: 
				// Any other statement kind, for example if, for or return, stops the conversion
				// with an exception rather than being copied.
				throw new IllegalArgumentException("Cannot handle convert for the input node type: "
						+ constructorStatement.getClass() + ", detail statement: " + constructorStatement);
			}
		}
		
		return blockStatements;
		
	}

	/**
	 * Convert the varargs argument to a local array variable declaration and
	 * map the varargs parameter to the new variable name.
	 * 
	 * @param argumentMap parameter --> argument
	 * @param astRewriteUnit
	 * @return the new variable declaration statement, or null if there is no varargs parameter
	 */
	private VariableDeclarationStatement convertVarargsTypeToLocalVariable(Map<SingleVariableDeclaration, Expression> argumentMap, ASTRewriteUnit astRewriteUnit) {
		// A null map means no arguments are known, so there is nothing to declare.
		if (argumentMap == null) {
			return null;
		}
		
		// The fragment and statement are created before it is known whether a varargs parameter
		// exists; they are discarded when none is found.
		VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
		VariableDeclarationStatement variableDeclarationStatement = ast.newVariableDeclarationStatement(fragment);
		
		// HashMap key order is arbitrary, but Java allows at most one varargs parameter, so the
		// first match is the only one.
		for (SingleVariableDeclaration variable : argumentMap.keySet()) {
			if (variable.isVarargs()) {
				String variableName = GenerateNewNameService.getNewVariableName(variable.getName().toString(), 
																				astRewriteUnit.getRefactorContent());
				fragment.setName(ast.newSimpleName(variableName));
				
				// This relies on the map value being the array creation that getArgumentMap builds
				// for a varargs parameter. Its array type becomes the local's declared type; for
				// example, String... with arguments a and b yields String[] <new name> = new
				// String[]{a, b}.
				ArrayCreation arrayCreation = (ArrayCreation)argumentMap.get(variable);
				// setInitializer takes the node itself and requires it to be unparented, which
				// holds for the fresh array creation from getArgumentMap.
				fragment.setInitializer(argumentMap.get(variable));
				
				variableDeclarationStatement.setType((Type)ASTNode.copySubtree(ast, arrayCreation.getType()));
				// The caller's map is mutated here: the varargs entry now points at the local's
				// SimpleName, so later replacement puts the variable name wherever the parameter
				// was used.
				argumentMap.put(variable, fragment.getName());
				return variableDeclarationStatement;
			}
		}
		return null;
		
	}

	/**
	 * Pairs each constructor parameter with the argument at the same position and stops at a
	 * varargs parameter. Any arguments from that position on are copied into one new T[]{...}
	 * array creation keyed by the varargs parameter. Example: for a constructor (int n, String...
	 * s) with arguments (3, a, b), n maps to the original node 3 and s to a new String[]{a, b}
	 * holding copies. A varargs parameter with no arguments gets no entry. The argument list must
	 * not be longer than the parameter list unless a varargs parameter absorbs the rest.
	 */
	public static Map<SingleVariableDeclaration, Expression> getArgumentMap(AST ast, MethodDeclaration currentConstructor,
			List argumentList) {
		Map<SingleVariableDeclaration, Expression> argumentMap = new HashMap<>();
		
		// i is declared outside the loop because its final value marks where the varargs arguments
		// start.
		int i = 0;
		for (; i < argumentList.size(); i++) {
			SingleVariableDeclaration parameter = (SingleVariableDeclaration) currentConstructor.parameters().get(i);
			if (parameter.isVarargs()) {
				break;
			}
			argumentMap.put(parameter, (Expression)argumentList.get(i));
		}
		
		
		// the remaining arguments are collected into an array for the varargs parameter
		if (i < argumentList.size()) {
			SingleVariableDeclaration parameter = (SingleVariableDeclaration) currentConstructor.parameters().get(i);
			ArrayCreation arrayCreation = ast.newArrayCreation();
			
			// JDT stores the element type of a varargs parameter without the dots, so wrapping it
			// in newArrayType turns String... into String[].
			arrayCreation.setType(ast.newArrayType((Type)ASTNode.copySubtree(ast, parameter.getType())));
			
			ArrayInitializer arrayInitializer = ast.newArrayInitializer();
			arrayCreation.setInitializer(arrayInitializer);
			
			for (int j = i; j < argumentList.size(); j++) {
				arrayInitializer.expressions().add((Expression) ASTNode.copySubtree(ast, (Expression)argumentList.get(j)));
			}
			argumentMap.put(parameter, arrayCreation);
		}
		return argumentMap;
	}

	/**
	 * 
	 * @param astRewriteUnit
	 * @param constructor
	 * @param argumentMap parameter --> argument, may be null
	 * @return
	 */
	public List<Statement> convertMockMethodConstructorStatementToBlockStatements(
			ASTRewriteUnit astRewriteUnit,
			MethodDeclaration constructor,
			Map<SingleVariableDeclaration, Expression> argumentMap) {
	
		List<Statement> blockStatements = new ArrayList<>();

		TypeEntity currentClass = astRewriteUnit.getTypeEntity();
		RefactorContent refactorContent = astRewriteUnit.getRefactorContent();
		
		MethodDeclaration currentConstructor = MockitoStubMethodFactory.preprocessConstructorDeclaration(currentClass,
				constructor, refactorContent);
		
		if (currentConstructor == null) {
			return blockStatements;
		}

		// A null argumentMap also makes this return null, so no varargs local is emitted in that
		// case.
		VariableDeclarationStatement variableDeclareStatement = convertVarargsTypeToLocalVariable(argumentMap, astRewriteUnit);
		
		if (variableDeclareStatement != null) {
			blockStatements.add(variableDeclareStatement);
		}
		
		for (Object object : currentConstructor.getBody().statements()) {
			Statement constructorStatement = (Statement) object;
			switch (constructorStatement.getNodeType()) {
			case ASTNode.CONSTRUCTOR_INVOCATION:
				// this(...) is inlined recursively: the target constructor's statements, with its
				// own parameters bound to this call's arguments, are appended in place of the
				// call. As a result, a chain this(a) -> this(a, 0) -> body comes out in execution
				// order.
				ConstructorInvocation constructorInvocation = (ConstructorInvocation) constructorStatement;
				MethodDeclaration  invokedConstructorMethodDeclaration = (MethodDeclaration)currentClass.getCompilationUnit().findDeclaringNode(constructorInvocation.resolveConstructorBinding().getKey());
				
				// Its arguments may name this constructor's parameters, so they are resolved first.
				List<?> invocationArguments = argumentMap == null ? constructorInvocation.arguments()
						: new ReplaceConstructorArgumentService<>(constructorInvocation, argumentMap).refactor().arguments();
				// A fresh map is built for the delegated constructor, from the call's own argument
				// nodes when argumentMap is null and from the rewritten ones otherwise.
				Map<SingleVariableDeclaration, Expression> nextArgumentMap = getArgumentMap(ast, invokedConstructorMethodDeclaration, invocationArguments);
				
				blockStatements.addAll(convertMockMethodConstructorStatementToBlockStatements(
										astRewriteUnit, invokedConstructorMethodDeclaration, nextArgumentMap));
				
				break;

			case ASTNode.EXPRESSION_STATEMENT:
				// With no argument map, expression statements are copied verbatim. Every other
				// statement kind below but local declarations is always copied without substitution.
				if (argumentMap == null) {
					blockStatements.add((Statement) ASTNode.copySubtree(ast, constructorStatement));
				} else {
					ReplaceConstructorArgumentService<Statement>replaceService = 
							new ReplaceConstructorArgumentService<>(constructorStatement, argumentMap);
					Statement newExpressionStatement = replaceService.refactor();
					
					blockStatements.add((Statement) ASTNode.copySubtree(ast,newExpressionStatement));
				}
				

				break;

			case ASTNode.ENHANCED_FOR_STATEMENT:
				blockStatements.add((Statement) ASTNode
						.copySubtree(ast, constructorStatement));
				break;

			case ASTNode.VARIABLE_DECLARATION_STATEMENT:
				blockStatements.add((Statement) ASTNode.copySubtree(ast, argumentMap == null ? constructorStatement
						: new ReplaceConstructorArgumentService<>(constructorStatement, argumentMap).refactor()));
				break;

			case ASTNode.SUPER_CONSTRUCTOR_INVOCATION:
				// super(...) yields no statement in the inlined output.
				break;

			case ASTNode.FOR_STATEMENT:
				blockStatements.add((Statement) ASTNode.copySubtree(ast, constructorStatement));
				break;
			case ASTNode.TRY_STATEMENT:
				blockStatements.add((Statement) ASTNode.copySubtree(ast, constructorStatement));
				break;
			case ASTNode.IF_STATEMENT:
				blockStatements.add((Statement) ASTNode
						.copySubtree(ast, constructorStatement));
				break;

			default: 
				// Statement kinds without a case, such as while or return, stop the conversion
				// with an exception.
				throw new IllegalArgumentException("Cannot handle convert for the input node type: "
						+ constructorStatement.getClass() + ", detail statement: " + constructorStatement);
			}
		}
		
		
		return blockStatements;
	}

	/**
	 * Converts each argument of a super(...) call into an expression over the given creation's
	 * arguments. parameterMap maps a child-constructor parameter's binding key to the index of its
	 * argument. Example: a constructor Child(int a, int b) that calls super(b, "x"), created as
	 * new Child(1, 2) with a -> 0 and b -> 1, yields [2, "x"]. Argument forms that
	 * convertExpression does not handle make it throw UnsupportedOperationException.
	 */
	public List<Expression> findConstructorInputParameters(
			SuperConstructorInvocation superConstructorInvocation,
			ClassInstanceCreation classInstanceCreation,
			Map<String, Integer> parameterMap) {
		
		List<Expression> params = new ArrayList<Expression>();

		for (Object obj: superConstructorInvocation.arguments()) {
			Expression expression = (Expression) obj;
			params.add(convertExpression(expression, parameterMap, classInstanceCreation.arguments()));
		}
		
		return params;

	}

	/**
	 * Walks up the constructor chain from a child constructor, rewriting the arguments at each
	 * step, until it reaches a constructor whose source is production code or the type entity runs
	 * out. At each level a visitor finds the this(...) or super(...) call and parses the target
	 * declaration from that target's own compilation unit. The call's arguments are expressed over
	 * currentArguments through convertExpression, and the recursion continues with the target
	 * constructor and the parent type entity. Example: new TestChild(7), whose constructor calls
	 * super(n, 0), ends with [7, 0] when the parent constructor is production code.
	 */
	public List<Expression> findConstructorInputParameters(
			MethodDeclaration currentConstructor,
			List<Expression> currentArguments, TypeEntity typeEntity) {
		
		// One-element array so that the anonymous visitor can store the target constructor,
		// because captured locals must be effectively final.
		MethodDeclaration[] invokingConstructor = new MethodDeclaration[1];
		// The visitor fills this list; if no this(...) or super(...) call is found, an empty list
		// and a null constructor are passed up the chain.
		List<Expression> invokingArguments = new ArrayList<Expression>(); 
		
		// Stop condition: no type entity is left, or the current constructor's file lies in
		// production code according to FileUtility.isProduction. The arguments reached so far are
		// then the result.
		if (typeEntity == null ||
			(currentConstructor != null &&
			FileUtility.isProduction(currentConstructor.resolveBinding().getJavaElement().getPath()))) {
			return currentArguments;
		}
		
		// Maps each non-varargs parameter's binding key to its position, so that convertExpression
		// can replace a parameter name by currentArguments.get(position). A varargs parameter gets
		// no entry, so a name referring to it is not replaced.
		Map<String, Integer> parameterMap = new HashMap<String, Integer>();
		for (int i = 0; i < currentArguments.size(); i++) {
			SingleVariableDeclaration variable = (SingleVariableDeclaration) currentConstructor.parameters().get(i);
			if (variable.isVarargs()) {
				break;
			}
			parameterMap.put(variable.resolveBinding().getKey(),i);
		}
		
		//traverse current constructor find Constructor Invocation
		ASTVisitor visitor = new ASTVisitor(){

			// The target declaration is parsed from the compilation unit of its own Java element,
			// so it is found even when it is declared in another file.
			public boolean visit(ConstructorInvocation invocation) {
				invokingConstructor[0] = (MethodDeclaration) CompilationUnitParser.parse((IMember) 
						invocation.resolveConstructorBinding().getMethodDeclaration().getJavaElement())
						.findDeclaringNode(invocation.resolveConstructorBinding().getMethodDeclaration().getKey());
				for (Object obj: invocation.arguments()) {
					Expression expression = (Expression) obj;
					// With no current constructor there is no parameter map to apply, so the
					// arguments of the parent base constructor are taken as written.
					if (currentConstructor != null) {
						invokingArguments.add(convertExpression(expression,parameterMap, currentArguments));
					} else {
						invokingArguments.add(expression);
					}
				}
				
				return true;
			}
			
			// super(...) is handled the same way; this is the step that carries the walk into the
			// parent class.
			public boolean visit(SuperConstructorInvocation superConstructorInvocation) {
				invokingConstructor[0] = (MethodDeclaration) CompilationUnitParser.parse((IMember) superConstructorInvocation.resolveConstructorBinding().getMethodDeclaration().getJavaElement())
						.findDeclaringNode(superConstructorInvocation.resolveConstructorBinding().getMethodDeclaration().getKey());

				for (Object obj: superConstructorInvocation.arguments()) {
					Expression expression = (Expression) obj;
					if (currentConstructor != null) {
						invokingArguments.add(convertExpression(expression,parameterMap, currentArguments));
					} else {
						invokingArguments.add(expression);
					}
				}
				
				return true;
			}
			
			
			
		};

		// With no current constructor, the type entity's parent base constructor is visited
		// instead; with neither, the visitor never runs.
		if (currentConstructor == null && typeEntity.getParentBaseConstructor() != null) {
			typeEntity.getParentBaseConstructor().accept(visitor);			
		} else if (currentConstructor != null){
			currentConstructor.accept(visitor);
		}
		
		
		// Each level moves to the parent type entity, so the recursion ends once
		// getParentChildClassEntity yields null or a production constructor is reached.
		return findConstructorInputParameters(invokingConstructor[0], invokingArguments, 
				typeEntity.getParentChildClassEntity());
		
	}

	/**
	 * 
	 * Handle parent constructor caller argument
	 * There are three possibilities for super method invocation parameter:
	 * 		case 1: super ('a'); currently deal with literal:
	 * 				BooleanLiteral NullLiteral QualifiedName StringLiteral TypeLiteral
	 * 		case 2: super (a) ; a is one of parameter from child constructor
	 * 		case 3: super (new A(...)) : keep the new structure, except replace all simple name
	 * 
	 * @param expressionNeedToBeConvert
	 * @param parameterMap
	 * @param arguments
	 * @return
	 */
	
	
	private Expression convertExpression(Expression expressionNeedToBeConvert,
			Map<String, Integer> parameterMap,
			List arguments) {
		switch (expressionNeedToBeConvert.getNodeType()) {
		// Array creation keeps its type, and each dimension and initializer element goes through
		// resolveExpression, so new int[n] with n the first parameter becomes new int[<first
		// argument>].
		case ASTNode.ARRAY_CREATION:
			ArrayCreation originalArrayCreation = (ArrayCreation) expressionNeedToBeConvert;
			ArrayCreation newArrayCreation = ast.newArrayCreation();
			newArrayCreation.setType((ArrayType) ASTNode.copySubtree(ast, originalArrayCreation.getType()));
			for (Object expressionObj : originalArrayCreation.dimensions()) {
				Expression originalExpression = (Expression)expressionObj;
				Expression resolvedExpression = resolveExpression(originalExpression, parameterMap, 
						arguments);
				newArrayCreation.dimensions().add((Expression) ASTNode.copySubtree(ast, resolvedExpression));
			}
			if (originalArrayCreation.getInitializer() != null) {
				ArrayInitializer newArrayInitializer = ast.newArrayInitializer();
				for (Object expressionObj : originalArrayCreation.getInitializer().expressions()) {
					newArrayInitializer.expressions().add((Expression) ASTNode.copySubtree(ast,
							resolveExpression((Expression) expressionObj, parameterMap, arguments)));
				}
				newArrayCreation.setInitializer(newArrayInitializer);
			}
			return newArrayCreation;
		// Literals, qualified names and null are returned as the original node, not a copy; a
		// caller that attaches them to another tree must copy them first.
		case ASTNode.BOOLEAN_LITERAL:
			return expressionNeedToBeConvert;
		// Only the instantiated type and the resolved arguments are carried into the new creation.
		case ASTNode.CLASS_INSTANCE_CREATION:
			ClassInstanceCreation classInstanceCreationNode = (ClassInstanceCreation) expressionNeedToBeConvert;
			ClassInstanceCreation newClassInstanceCreation = ast.newClassInstanceCreation();
			newClassInstanceCreation.setType((Type)ASTNode.copySubtree(ast, classInstanceCreationNode.getType()));
			for (Object obj : classInstanceCreationNode.arguments()) {
				Expression originalExpression = (Expression)obj;
				Expression resolvedExpression = resolveExpression(originalExpression, parameterMap, 
						arguments);
				newClassInstanceCreation.arguments().add((Expression) ASTNode.copySubtree(ast, resolvedExpression));
			}
			
			return newClassInstanceCreation;
		// Receivers other than a bare name, such as a.b or this, are copied unchanged, and a
		// missing receiver copies as null, leaving the call unqualified.
		case ASTNode.METHOD_INVOCATION:
			MethodInvocation methodInvocation = (MethodInvocation) expressionNeedToBeConvert;
			
			MethodInvocation newMethodInvocation = ast.newMethodInvocation();
			// A receiver that names a parameter is replaced by its argument.
			newMethodInvocation.setExpression((Expression) ASTNode.copySubtree(ast, methodInvocation.getExpression() instanceof SimpleName
					? resolveExpression(methodInvocation.getExpression(), parameterMap, arguments) : methodInvocation.getExpression()));
			newMethodInvocation.setName((SimpleName) ASTNode.copySubtree(ast, methodInvocation.getName()));
			
			for (Object obj :methodInvocation.arguments()) {
				Expression originalExpressionForArgument = (Expression) obj;
				Expression resolvedExpressionForArgument = resolveExpression(originalExpressionForArgument, parameterMap, arguments);
				newMethodInvocation.arguments().add((Expression) ASTNode.copySubtree(ast, resolvedExpressionForArgument));
			}
			return newMethodInvocation;
		case ASTNode.NULL_LITERAL:
			return expressionNeedToBeConvert;
		case ASTNode.QUALIFIED_NAME:
			return expressionNeedToBeConvert;
		// A bare name must be a parameter of the current constructor; it is replaced by the
		// argument at the mapped index (the original node, not a copy). Any other bare name, such
		// as an unqualified field or constant, throws.
		case ASTNode.SIMPLE_NAME:
			SimpleName name = (SimpleName)expressionNeedToBeConvert;
			if (parameterMap.containsKey(name.resolveBinding().getKey())) {
				int index = parameterMap.get(name.resolveBinding().getKey());
				return (Expression) arguments.get(index);
			}
			throw new UnsupportedOperationException("Super constructor use special argument");
		case ASTNode.STRING_LITERAL:
			return expressionNeedToBeConvert;
		case ASTNode.TYPE_LITERAL:
			return expressionNeedToBeConvert;
		// Parameters and block-bodied statements of a lambda are copied unchanged; only an
		// expression body goes through resolveExpression, so in x -> x + n only n is replaced when
		// n is a constructor parameter.
		case ASTNode.LAMBDA_EXPRESSION:
			LambdaExpression lambdaExpression = (LambdaExpression) expressionNeedToBeConvert;
			LambdaExpression newLambdaExpression = ast.newLambdaExpression();
			
			for (Object obj :lambdaExpression.parameters()) {
				newLambdaExpression.parameters().add(ASTNode.copySubtree(ast, (ASTNode)obj));
			}
			
			if (lambdaExpression.getBody() != null) {
				switch (lambdaExpression.getBody().getNodeType()) {
				case ASTNode.BLOCK:
					Block block = (Block)lambdaExpression.getBody();
					Block newBlock = ast.newBlock();
					
					for (Object obj : block.statements()) {
						newBlock.statements().add(ASTNode.copySubtree(ast, (ASTNode) obj));
					}
					
					newLambdaExpression.setBody(newBlock);
					break;

				default:
					Expression lambdaBodyExpression = (Expression) lambdaExpression.getBody();
					Expression resolvedLambdaBodyExpression = resolveExpression(lambdaBodyExpression, parameterMap, arguments);
					newLambdaExpression.setBody(ASTNode.copySubtree(ast, resolvedLambdaBodyExpression));
					break;
				}
			}
			
			return newLambdaExpression;

		// Other top-level forms, such as field access, conditional or cast expressions, are
		// rejected.
		default:
			throw new UnsupportedOperationException("No such type of argument: " + expressionNeedToBeConvert + ": "
					+ expressionNeedToBeConvert.getClass());
		}
	}

	/**
	 * Recursive helper that rewrites an expression nested inside an argument, replacing parameter
	 * names with their arguments through casts, parentheses and infix operands. Unlike
	 * convertExpression, it keeps a bare name that is not a parameter and copies method
	 * invocations and qualified names without looking inside them. Argument nodes are returned
	 * uncopied; every other result is a node of ast, and callers copy again before attaching.
	 * Example: (long)(a + 1), with a mapped to index 0 and arguments [x], gives (long)(x + 1).
	 * Unhandled forms throw UnsupportedOperationException.
	 */
	private Expression resolveExpression(
			Expression expressionNeedToBeResolve,
			Map<String, Integer> parameterMap, 
			List arguments) {
		if (expressionNeedToBeResolve instanceof CastExpression) {
			CastExpression originalCastExpression = (CastExpression) expressionNeedToBeResolve;
			CastExpression res = ast.newCastExpression();
			res.setType((Type)ASTNode.copySubtree(ast, originalCastExpression.getType()));
			res.setExpression((Expression) ASTNode.copySubtree(ast,
					resolveExpression(originalCastExpression.getExpression(), parameterMap, arguments)));
			return res;
		} 
		
		if (expressionNeedToBeResolve instanceof SimpleName) {
			SimpleName name = (SimpleName) expressionNeedToBeResolve;
			if (parameterMap.containsKey(name.resolveBinding().getKey())) {
				int index = parameterMap.get(name.resolveBinding().getKey());
				return (Expression) arguments.get(index);
			}
			return expressionNeedToBeResolve;
		}
		
		if (expressionNeedToBeResolve instanceof ParenthesizedExpression) {
			ParenthesizedExpression originalParenthesizedExpression = (ParenthesizedExpression) expressionNeedToBeResolve;
			ParenthesizedExpression res = ast.newParenthesizedExpression();
			res.setExpression((Expression) ASTNode.copySubtree(ast, resolveExpression(originalParenthesizedExpression.getExpression(), 
					parameterMap, arguments)));
			return res;
		} 
		
		if (expressionNeedToBeResolve instanceof InfixExpression) {
			InfixExpression originalInfixExpression = (InfixExpression) expressionNeedToBeResolve;
			InfixExpression res = ast.newInfixExpression();
			// Extended operands hold the third and later operands of a chain like a + b + c, which
			// JDT keeps in one InfixExpression.
			res.setOperator(originalInfixExpression.getOperator());
			res.setLeftOperand((Expression) ASTNode.copySubtree(ast, 
					resolveExpression(originalInfixExpression.getLeftOperand(), parameterMap, arguments)));
			res.setRightOperand((Expression) ASTNode.copySubtree(ast, 
					resolveExpression(originalInfixExpression.getRightOperand(), parameterMap, arguments)));
			for (Object operand : originalInfixExpression.extendedOperands()) {
				res.extendedOperands().add(ASTNode.copySubtree(ast, resolveExpression((Expression) operand, parameterMap, arguments)));
			}
			return res;
		} 
		
		if (expressionNeedToBeResolve instanceof QualifiedName) {
			return (Expression) ASTNode.copySubtree(ast, expressionNeedToBeResolve);
		} 
		
		// Literals hold no parameter.
		if (expressionNeedToBeResolve instanceof StringLiteral || expressionNeedToBeResolve instanceof NumberLiteral
				|| expressionNeedToBeResolve instanceof BooleanLiteral || expressionNeedToBeResolve instanceof CharacterLiteral
				|| expressionNeedToBeResolve instanceof NullLiteral || expressionNeedToBeResolve instanceof TypeLiteral) {
			return (Expression) ASTNode.copySubtree(ast, expressionNeedToBeResolve);
		}
		
		// The call is copied whole, so a parameter used as its receiver or argument is not
		// replaced at this nesting level.
		if (expressionNeedToBeResolve instanceof MethodInvocation) {
			return (Expression) ASTNode.copySubtree(ast, expressionNeedToBeResolve);
		} 
		
		if (expressionNeedToBeResolve instanceof ClassInstanceCreation) {
			ClassInstanceCreation subClassInstanceCreation = (ClassInstanceCreation) expressionNeedToBeResolve;
			
			ClassInstanceCreation newClassInstanceCreation = ast.newClassInstanceCreation();

			newClassInstanceCreation.setType((Type) ASTNode.copySubtree(ast, subClassInstanceCreation.getType()));
			// Copying a missing outer-instance expression yields null, so a plain new X(...) stays
			// unqualified.
			newClassInstanceCreation.setExpression((Expression) ASTNode.copySubtree(ast, subClassInstanceCreation.getExpression()));
			for (Object obj: subClassInstanceCreation.arguments()) {
				newClassInstanceCreation.arguments().add(ASTNode.copySubtree(ast, resolveExpression((Expression)obj, parameterMap, arguments)));
			}
			return newClassInstanceCreation;
			
		}
		

		throw new UnsupportedOperationException("No such type of argument: " + expressionNeedToBeResolve + ": "
				+ expressionNeedToBeResolve.getClass());
	}

	/**
	 * Builds mock(Type.class,
	 * withSettings().useConstructor(args).defaultAnswer(Mockito.CALLS_REAL_METHODS)) for the given
	 * type and constructor arguments.
	 */
	public MethodInvocation createMockitoMockAbstractClassInvocation(Type type, List<Expression> parameters) {
		return createMockitoMockOrSpyConcreteClassInvocation(type, parameters, true);
	}

	/**
	 * Builds spy(new Type(args)) for the given type and constructor arguments.
	 */
	public MethodInvocation createMockitoSpyConcreteClassInvocation(Type type,
			List<Expression> parameters) {

		return createMockitoMockOrSpyConcreteClassInvocation(type, parameters, false);
	}

	/**
	 * Shared builder for both forms: createMock selects the mock-with-constructor shape, and false
	 * selects the spy-of-new shape. Both copy every argument into ast, so callers may pass nodes
	 * from any tree. The method names mock, spy and withSettings are emitted unqualified, so the
	 * generated code compiles only where they are statically imported or otherwise in scope.
	 * CALLS_REAL_METHODS is written as Mockito.CALLS_REAL_METHODS.
	 */
	private MethodInvocation createMockitoMockOrSpyConcreteClassInvocation(Type type, List<Expression> parameters, boolean createMock) {

		// Use Mockito mock to generate:
		//		mock(ConcreteClass.class,
		//			withSettings()
		//			.useConstructor(...)
		//			.defaultAnswer(Mockito.CALLS_REAL_METHODS));
		// Use Mockito spy to generate:
		//		spy(new ConcreteClass(...))
		if (createMock) {
			MethodInvocation withSettingsInvocation = ast.newMethodInvocation();
			withSettingsInvocation.setName(ast.newSimpleName("withSettings"));
			
			MethodInvocation useConstructorInvocation = ast.newMethodInvocation();
			// The calls are chained inside out: withSettings() is the receiver of
			// useConstructor(...), which in turn becomes the receiver of defaultAnswer(...).
			useConstructorInvocation.setExpression(withSettingsInvocation);
			useConstructorInvocation.setName(ast.newSimpleName("useConstructor"));

			for (Expression exp : parameters) {
				useConstructorInvocation.arguments().add(ASTNode.copySubtree(ast, exp));
			}
			
			FieldAccess callRealMethodsFieldAccess = ast.newFieldAccess();
			callRealMethodsFieldAccess.setExpression(ast.newSimpleName("Mockito"));
			callRealMethodsFieldAccess.setName(ast.newSimpleName("CALLS_REAL_METHODS"));
			
			MethodInvocation defaultAnswerInvocation = ast.newMethodInvocation();
			defaultAnswerInvocation.setName(ast.newSimpleName("defaultAnswer"));
			defaultAnswerInvocation.arguments().add(callRealMethodsFieldAccess);
			
			defaultAnswerInvocation.setExpression(useConstructorInvocation);
			
			MethodInvocation mockInvocation = ast.newMethodInvocation();
			mockInvocation.setName(ast.newSimpleName("mock"));
			
			TypeLiteral literal = TypeFactory.createTypeLiteral(type, ast);
			mockInvocation.arguments().add(literal);
			// mock receives two arguments: the class literal built by TypeFactory and the settings
			// chain.
			mockInvocation.arguments().add(defaultAnswerInvocation);

			return mockInvocation;
		} else {
			ClassInstanceCreation parentClassCreation = ast.newClassInstanceCreation();
			// The new expression uses the type's source text with any type arguments cut off at
			// the first '<', so Box<String> becomes a raw new Box(...).
			String name = type.toString();
			if (type.isParameterizedType() ) {
				name = name.substring(0,name.indexOf("<"));
			}
			Type newType = ast.newSimpleType(ast.newName(name));
			parentClassCreation.setType(newType);
			for (Expression exp : parameters) {
				parentClassCreation.arguments().add(ASTNode.copySubtree(ast, exp));
			}
			
			MethodInvocation newInvocation = ast.newMethodInvocation();
			newInvocation.setName(ast.newSimpleName("spy"));
			newInvocation.arguments().add(parentClassCreation);
			
			return newInvocation;
		}
	}

	/**
	 * Builds mock(Type.class) from a binding; TypeFactory produces the class literal.
	 */
	public MethodInvocation createMockitoMockInvocation(ITypeBinding typeBinding) {
		MethodInvocation newInvocation = ast.newMethodInvocation();
		newInvocation.setName(ast.newSimpleName("mock"));
		
		TypeLiteral literal = TypeFactory.createTypeLiteral(typeBinding, ast);
		newInvocation.arguments().add(literal);
		
		return newInvocation;
	}
	/**
	 * Same as the binding overload, but starting from a Type node.
	 */
	public MethodInvocation createMockitoMockInvocation(Type type) {
		MethodInvocation newInvocation = ast.newMethodInvocation();
		newInvocation.setName(ast.newSimpleName("mock"));
		
		TypeLiteral literal = TypeFactory.createTypeLiteral(type, ast);
		newInvocation.arguments().add(literal);
		
		return newInvocation;
	}

	/**
	 * Builds spy(Type.class) from a binding; the class literal comes from TypeFactory.
	 */
	@Deprecated
	public MethodInvocation createMockitoSpyInvocation(ITypeBinding typeBinding) {

		MethodInvocation newInvocation = ast.newMethodInvocation();
		newInvocation.setName(ast.newSimpleName("spy"));
		String name = typeBinding.getName();
		if (typeBinding.isParameterizedType()) {
			name = name.substring(0, name.indexOf("<"));
		}
		TypeLiteral literal = TypeFactory.createTypeLiteral(typeBinding, ast);
		newInvocation.arguments().add(literal);
		return newInvocation;

	}
	/**
	 * Builds spy(Type.class), the fallback that the mock/spy selection above returns when no
	 * constructor arguments are passed on.
	 */
	public MethodInvocation createMockitoSpyInvocation(Type type) {

		MethodInvocation newInvocation = ast.newMethodInvocation();
		newInvocation.setName(ast.newSimpleName("spy"));
		String name = type.toString();
		if (type.isParameterizedType()) {
			name = name.substring(0, name.indexOf("<"));
		}
		TypeLiteral literal = TypeFactory.createTypeLiteral(type, ast);
		newInvocation.arguments().add(literal);
		return newInvocation;

	}
	

	/**
	 * The import is single-type and non-static; ast.newName turns the dotted string into a
	 * qualified name.
	 */
	public ImportDeclaration createMockitoImportDeclaration() {
		ImportDeclaration importDeclaration = ast.newImportDeclaration();

		importDeclaration.setName(ast.newName("org.mockito.Mockito"));
		return importDeclaration;
	}

	/**
	 * Single-type, non-static import of ArgumentCaptor, built the same way as the Mockito import.
	 */
	public ImportDeclaration createMockitoArgumentCaptorImportDeclaration() {
		ImportDeclaration importDeclaration = ast.newImportDeclaration();

		importDeclaration.setName(ast.newName("org.mockito.ArgumentCaptor"));
		return importDeclaration;
	}

	/**
	 * The string must be a dotted sequence of valid identifiers, or ast.newName throws
	 * IllegalArgumentException; the resulting import is neither static nor on-demand.
	 */
	public ImportDeclaration createImportDeclaration(String importDeclarationQualifiedName) {
		ImportDeclaration importDeclaration = ast.newImportDeclaration();
		importDeclaration.setName(ast.newName(importDeclarationQualifiedName));
		return importDeclaration;
	}
	


}
