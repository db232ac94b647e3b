/*
 * Turns JUnit assertions on a boolean checker field of the test child variable into Mockito verify
 * statements. The caller builds the visitor with a shared ASTRewrite, the compilation unit, the
 * variable declaration and the field content, then calls collect, which walks the whole unit.
 * visit(QualifiedName) picks out each `child.field` that is a direct argument of an assertion
 * statement. For each match, buildMockitoVerifyMethodInvocation builds the replacement, asking
 * getExecuted whether the assertion expects the checked method to have run, and a
 * FieldAssertionStatementRefactorUnit pairing the old and new statements joins the list that
 * collect returns.
 */
package ixtatro.astRewrite.refactorUnitCollector;

import java.util.ArrayList;
import java.util.List;

import ixtatro.astRewrite.refactorUnit.FieldAssertionStatementRefactorUnit;
import ixtatro.factory.MockitoArgumentFactory;
import ixtatro.factory.MockitoStubMethodFactory;
import ixtatro.refactor.content.CheckerFieldContent;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class CheckerFieldAssertionStatementRefactorUnitCollector extends ASTVisitor {

	private List<FieldAssertionStatementRefactorUnit> units;
	private CompilationUnit compilationUnit;
	/**
	 * The declared test child variable: only field accesses qualified by this variable's binding
	 * are collected, and a copy of its name becomes the mock argument of verify.
	 */
	private VariableDeclarationFragment testChildClassVariable;
	/**
	 * Supplies the original field to look for, the checked method to verify and the refactor
	 * content used for the overload check.
	 */
	private CheckerFieldContent content;
	private ASTRewrite astRewrite;

	public CheckerFieldAssertionStatementRefactorUnitCollector(ASTRewrite astRewrite, CompilationUnit compilationUnit,
			VariableDeclarationFragment testChildClassVariable, CheckerFieldContent content) {
		this.astRewrite = astRewrite;
		this.content = content;
		this.compilationUnit = compilationUnit;
		this.testChildClassVariable = testChildClassVariable;
		this.units = new ArrayList<>();
	}

	@Override
	public boolean visit(QualifiedName qualifiedName) {
		// Names that resolve to a type, package or method, or fail to resolve, are skipped, and
		// traversal still goes on into their children.
		if (!(qualifiedName.resolveBinding() instanceof IVariableBinding)) {
			return true;
		}
		IVariableBinding variableBinding = (IVariableBinding) qualifiedName.resolveBinding();
		// Binding keys are strings that stay stable across separately parsed ASTs, so comparing
		// keys lets a field taken from one parse be matched in another.
		if (variableBinding.getKey().equals(content.getOriginalField().resolveBinding().getKey())) {
			// A deeper qualifier such as `a.child.flag` throws and aborts the whole collection
			// instead of being skipped.
			if (qualifiedName.getQualifier().getNodeType() != ASTNode.SIMPLE_NAME) {
				throw new UnsupportedOperationException(
						"Cannot handle multiple qualified name for field to variable refactor");
			}
			SimpleName testChildClassVariableSimpleName = (SimpleName) qualifiedName.getQualifier();
			// Accesses to the same field through any other variable, e.g. `other.flag`, are left
			// alone.
			if (testChildClassVariable.getName().resolveBinding()
					.equals(testChildClassVariableSimpleName.resolveBinding())) {
				ExpressionStatement mockitoVerifyMethodInvocationExpressionStatement = buildMockitoVerifyMethodInvocation(
						qualifiedName);
				// The parent is taken as the assertion call and the grandparent as its statement.
				// The field access must therefore be a direct argument of an assertion used as a
				// statement: `assertTrue(!child.flag)` fails with a ClassCastException.
				FieldAssertionStatementRefactorUnit unit = new FieldAssertionStatementRefactorUnit(astRewrite,
						(ExpressionStatement) qualifiedName.getParent().getParent(),
						mockitoVerifyMethodInvocationExpressionStatement);
				this.units.add(unit);
			}
		}
		return true;
	}

	/**
	 * Builds `Mockito.verify(child, Mockito.atLeastOnce()).checked(matchers...)`, or the same with
	 * `Mockito.never()`. The verify call is set as the receiver of the checked-method call, so the
	 * statement's outer node is the checked method invocation.
	 */
	private ExpressionStatement buildMockitoVerifyMethodInvocation(QualifiedName qualifiedName) {
		AST ast = astRewrite.getAST();
		MethodInvocation verifiedMethodInvocation = ast.newMethodInvocation();
		verifiedMethodInvocation
				.setName((SimpleName) ASTNode.copySubtree(ast, content.getCheckedMethod().getName()));
		// An overloaded checked method gets its matchers from `any`, any other method from
		// `genericAny`. Either way there is one matcher per parameter type, in declaration order,
		// so a method with no parameters is verified with an empty argument list.
		boolean collision = MockitoStubMethodFactory.methodIsOverloaded(content.getCheckedMethod(),
				content.getRefactorContent());
		for (ITypeBinding parameterType : content.getCheckedMethod().resolveBinding().getParameterTypes()) {
			if (!collision) {
				verifiedMethodInvocation.arguments()
						.add(MockitoArgumentFactory.genericAny(parameterType, ast));
			} else {
				verifiedMethodInvocation.arguments()
						.add(MockitoArgumentFactory.any(parameterType, ast));
			}	
		}

		MethodInvocation mockitoVerifyMethodInvocation = ast.newMethodInvocation();
		verifiedMethodInvocation.setExpression(mockitoVerifyMethodInvocation);
		mockitoVerifyMethodInvocation.setName(ast.newSimpleName("verify"));
		mockitoVerifyMethodInvocation.setExpression(ast.newSimpleName("Mockito"));
		// A copy is needed because the variable's name node already has a parent, and a node can
		// sit in only one place in a tree.
		mockitoVerifyMethodInvocation.arguments().add(ASTNode.copySubtree(ast, testChildClassVariable.getName()));

		MethodInvocation mockitoTimesMethodInvocation = ast.newMethodInvocation();

		// Example: `assertTrue(child.flag)` gives `atLeastOnce()`, and `assertEquals(false,
		// child.flag)` gives `never()`.
		boolean getExecuted = getExecuted(qualifiedName);
		if (getExecuted) {
			mockitoTimesMethodInvocation.setName(ast.newSimpleName("atLeastOnce"));
		} else {
			mockitoTimesMethodInvocation.setName(ast.newSimpleName("never"));
		}
		mockitoTimesMethodInvocation.setExpression(ast.newSimpleName("Mockito"));
		mockitoVerifyMethodInvocation.arguments().add(mockitoTimesMethodInvocation);

		return ast.newExpressionStatement(verifiedMethodInvocation);
	}

	/**
	 * Returns whether the assertion expects the flag to be true; the qualified name's parent must
	 * be the assertion MethodInvocation, or the cast fails.
	 */
	private boolean getExecuted(QualifiedName qualifiedName) {
		MethodInvocation invocation = (MethodInvocation) qualifiedName.getParent();
		// assertFalse and assertTrue match by key, with or without a message.
		String key = invocation.resolveMethodBinding().getKey();
		if (key.equals("Lorg/junit/Assert;.assertFalse(Z)V") || key.equals("Lorg/junit/Assert;.assertFalse(Ljava/lang/String;Z)V")) {
			return false;
		} else if (key.equals("Lorg/junit/Assert;.assertTrue(Z)V") || key.equals("Lorg/junit/Assert;.assertTrue(Ljava/lang/String;Z)V")) {
			return true;
		}

		// assertEquals(expected, actual)
		// assertEquals(String message, expected, actual)
		Expression arg1 = null;
		Expression arg2 = null;
		// The argument count separates the two forms: with three arguments the leading message is
		// dropped and the last two are compared.
		if (invocation.arguments().size() == 3) {
			arg1 = (Expression) invocation.arguments().get(1);
			arg2 = (Expression) invocation.arguments().get(2);
		} else if (invocation.arguments().size() == 2) {
			arg1 = (Expression) invocation.arguments().get(0);
			arg2 = (Expression) invocation.arguments().get(1);
		} else {
			throw new IllegalArgumentException(
					"Cannot handle assertion statement that takes less than 2 or more than 3 arguments");
		}

		// ASTNode equality is identity, so this finds which side is the field access. The other
		// side must be a BooleanLiteral, e.g. `assertEquals("msg", true, child.flag)` gives true;
		// anything else throws a ClassCastException.
		if (!arg1.equals(qualifiedName)) {
			BooleanLiteral literal = (BooleanLiteral) arg1;
			return literal.booleanValue();
		} else if (!arg2.equals(qualifiedName)) {
			BooleanLiteral literal = (BooleanLiteral) arg2;
			return literal.booleanValue();
		} else {
			throw new IllegalArgumentException(
					"Cannot find execution time for the checked method in assertion statement");
		}
	}

	/**
	 * Each call walks the unit again and appends to the same list, so a second call returns every
	 * unit twice.
	 */
	public List<FieldAssertionStatementRefactorUnit> collect() {
		compilationUnit.accept(this);
		return this.units;
	}

}
