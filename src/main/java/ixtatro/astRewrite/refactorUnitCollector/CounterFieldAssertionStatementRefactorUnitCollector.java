/*
 * Turns JUnit equality assertions on a counter field of the test child variable into Mockito
 * verify statements with an exact call count. collect walks the whole compilation unit, and
 * visit(QualifiedName) keeps each `child.field` that matches the original counter field by binding
 * key and is qualified by the test child variable. buildMockitoVerifyMethodInvocation builds
 * `verify(child, times(n)).counted(matchers...)`, and getExecutionTime reads n from the literal on
 * the other side of the assertion. Each match becomes a FieldAssertionStatementRefactorUnit
 * pairing the assertion statement with its replacement, and collect returns the list of these
 * units.
 */
package ixtatro.astRewrite.refactorUnitCollector;

import java.util.ArrayList;
import java.util.List;

import ixtatro.astRewrite.refactorUnit.FieldAssertionStatementRefactorUnit;
import ixtatro.factory.MockitoArgumentFactory;
import ixtatro.factory.MockitoStubMethodFactory;
import ixtatro.refactor.content.CounterFieldContent;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class CounterFieldAssertionStatementRefactorUnitCollector extends ASTVisitor {
	private List<FieldAssertionStatementRefactorUnit> units;

	private CompilationUnit compilationUnit;
	private VariableDeclarationFragment testChildClassVariable;
	private CounterFieldContent content;
	private ASTRewrite astRewrite;

	public CounterFieldAssertionStatementRefactorUnitCollector(ASTRewrite astRewrite, CompilationUnit compilationUnit,
			VariableDeclarationFragment testChildClassVariable, CounterFieldContent content) {
		this.astRewrite = astRewrite;
		this.content = content;
		this.compilationUnit = compilationUnit;
		this.testChildClassVariable = testChildClassVariable;
		this.units = new ArrayList<>();
	}

	@Override
	public boolean visit(QualifiedName qualifiedName) {
		// Unresolved names, and names bound to anything other than a variable, are skipped while
		// their children are still visited.
		if (!(qualifiedName.resolveBinding() instanceof IVariableBinding)) {
			return true;
		}
		IVariableBinding variableBinding = (IVariableBinding) qualifiedName.resolveBinding();
		if (variableBinding.getKey().equals(content.getOriginalField().resolveBinding().getKey())) {
			// Only the `child.count` form is handled; a longer qualifier throws and ends the whole
			// traversal.
			if (qualifiedName.getQualifier().getNodeType() != ASTNode.SIMPLE_NAME) {
				throw new UnsupportedOperationException(
						"Cannot handle multiple qualified name for field to variable refactor");
			}
			SimpleName testChildClassVariableSimpleName = (SimpleName) qualifiedName.getQualifier();
			if (testChildClassVariable.getName().resolveBinding()
					.equals(testChildClassVariableSimpleName.resolveBinding())) {
				ExpressionStatement mockitoVerifyMethodInvocationExpressionStatement = buildMockitoVerifyMethodInvocation(
						qualifiedName);
				// The field access must be a direct argument of an assertion that is itself an
				// expression statement; otherwise the casts here or in getExecutionTime fail.
				FieldAssertionStatementRefactorUnit unit = new FieldAssertionStatementRefactorUnit(astRewrite,
						(ExpressionStatement) qualifiedName.getParent().getParent(),
						mockitoVerifyMethodInvocationExpressionStatement);
				this.units.add(unit);
			}
		}
		return true;
	}

	private ExpressionStatement buildMockitoVerifyMethodInvocation(QualifiedName qualifiedName) {
		AST ast = astRewrite.getAST();
		MethodInvocation verifiedMethodInvocation = ast.newMethodInvocation();
		verifiedMethodInvocation.setName((SimpleName) ASTNode.copySubtree(ast, content.getCountedMethod().getName()));
		// Overloaded counted methods get `any` matchers and others get `genericAny`, one per
		// parameter type in declaration order.
		boolean collision = MockitoStubMethodFactory.methodIsOverloaded(content.getCountedMethod(),
				content.getRefactorContent());
		for (ITypeBinding parameterType : content.getCountedMethod().resolveBinding().getParameterTypes()) {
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
		// `verify` here, and `times` below, are emitted as bare names with no Mockito qualifier.
		mockitoVerifyMethodInvocation.setName(ast.newSimpleName("verify"));
		mockitoVerifyMethodInvocation.arguments().add(ASTNode.copySubtree(ast, testChildClassVariable.getName()));
		
		MethodInvocation mockitoTimesMethodInvocation = ast.newMethodInvocation();
		mockitoTimesMethodInvocation.setName(ast.newSimpleName("times"));
		// Example: `assertEquals("calls", 3, child.count)` yields the token "3" and so `times(3)`.
		int executionTime = getExecutionTime(qualifiedName);
		NumberLiteral timeLiteral = ast.newNumberLiteral();
		timeLiteral.setToken(Integer.toString(executionTime));
		mockitoTimesMethodInvocation.arguments().add(timeLiteral);
		mockitoVerifyMethodInvocation.arguments().add(mockitoTimesMethodInvocation);

		return ast.newExpressionStatement(verifiedMethodInvocation);
	}

	private int getExecutionTime(QualifiedName qualifiedName) {
		MethodInvocation invocation = (MethodInvocation) qualifiedName.getParent();
		// assertEquals(expected, actual)
		// assertEquals(String message, expected, actual)
		Expression arg1 = null;
		Expression arg2 = null;
		// With three arguments the first is taken as the message and skipped.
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

		// ASTNode equality is identity. The side that is not the field access must be a
		// NumberLiteral whose token Integer.parseInt accepts: a token like `2L` or `0x2` throws
		// NumberFormatException, and a non-literal such as a local `expected` throws
		// ClassCastException.
		if (!arg1.equals(qualifiedName)) {
			NumberLiteral literal = (NumberLiteral) arg1;
			return Integer.parseInt(literal.getToken());
		} else if (!arg2.equals(qualifiedName)) {
			NumberLiteral literal = (NumberLiteral) arg2;
			return Integer.parseInt(literal.getToken());
		} else {
			throw new IllegalArgumentException(
					"Cannot find execution time for the checked method in assertion statement");
		}
	}

	/**
	 * Each call walks the unit again and appends to the same list.
	 */
	public List<FieldAssertionStatementRefactorUnit> collect() {
		compilationUnit.accept(this);
		return this.units;
	}
}
