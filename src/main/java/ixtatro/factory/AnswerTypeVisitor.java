/*
 * Chooses a stub form for an overridden method whose behaviour is rewritten into a lambda body.
 * getAnswerType first returns DO_NOTHING for a void method that has an empty body or a lambda body
 * that only returns null. It then walks the method with this visitor. The visit methods clear
 * independentStatementType when the body reads a parameter of the method or a field of its
 * declaring class, contains an anonymous class, or calls a method the overridden method overrides.
 * That flag, the single-statement shape and the return type pick a return, throw or answer form,
 * with then-forms when refactorContent reports creation by mock. The flag is never reset, so an
 * instance serves one call.
 */
package ixtatro.factory;

import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;

public class AnswerTypeVisitor extends ASTVisitor{
	
	public enum StubType{
		DO_NOTHING,
		DO_ANSWER,
		DO_RETURN,
		DO_THROW,
		THEN_ANSWER,
		THEN_RETURN,
		THEN_THROW,
	}

	private MethodDeclaration overriddenMethod;
	private RefactorContent refactorContent;
	private Block lambdaExpressionBody;
	private boolean independentStatementType = true;  // if based on invokes outside of the method

	public AnswerTypeVisitor(MethodDeclaration overriddenMethod,  
			RefactorContent refactorContent, Block lambdaExpressionBody) {
		this.overriddenMethod = overriddenMethod;
		this.refactorContent = refactorContent;
		this.lambdaExpressionBody = lambdaExpressionBody;
		if(overriddenMethod.getReturnType2().isParameterizedType())
			// parameterized return types are not treated as independent
			independentStatementType = false;
	}
	
	/**
	 * True only when the lambda body holds exactly one statement, that statement is a return, and
	 * its expression is the null literal.
	 */
	private boolean lambdaBodyReturnNull() {
		// there is only one statement in lambda body
		if(lambdaExpressionBody.statements().size() != 1)
			return false;
		if(((ASTNode)lambdaExpressionBody.statements().get(0)).getNodeType() != ASTNode.RETURN_STATEMENT)
			return false;
		ReturnStatement returnStmt = (ReturnStatement) lambdaExpressionBody.statements().get(0);
		if(returnStmt.getExpression().getNodeType() == ASTNode.NULL_LITERAL) return true;
		else return false;
	}

	public StubType getAnswerType() {
		// can refactor as do nothing
		if(overriddenMethod.getBody().statements().isEmpty() || lambdaBodyReturnNull() ) 
			if(overriddenMethod.getReturnType2().resolveBinding().getName().equals("void"))
				return StubType.DO_NOTHING;
		
		// Must run before the checks below, since visiting is what clears
		// independentStatementType.
		overriddenMethod.accept(this);

		// Null for an empty body, but both switches run only when the body has exactly one
		// statement.
		Statement stmt = overriddenMethod.getBody().statements().size()>0?
					(Statement) overriddenMethod.getBody().statements().get(0) : null;
		
		// For example, an int method whose body is "return 5;" and reads no parameter or own field
		// gives DO_RETURN, or THEN_RETURN when the content is created by mock.
		if (overriddenMethod.getBody().statements().size() == 1
				&& !overriddenMethod.getReturnType2().resolveBinding()
						.getName().equals("void")
				&& independentStatementType)
			switch (stmt.getNodeType()) {
			case ASTNode.RETURN_STATEMENT:
				if(refactorContent.isCreatedByMock())
					return StubType.THEN_RETURN;
				else return StubType.DO_RETURN;
			case ASTNode.THROW_STATEMENT:
				if(refactorContent.isCreatedByMock())
					return StubType.THEN_THROW;
				else return StubType.DO_THROW;
			default:
				return StubType.DO_ANSWER;
			}

		// Reached for independent single-statement void methods: a lone throw gives DO_THROW, and
		// any other statement falls through to DO_ANSWER.
		if (overriddenMethod.getBody().statements().size() == 1
				&& independentStatementType)
			switch (stmt.getNodeType()) {
			case ASTNode.THROW_STATEMENT:
				return StubType.DO_THROW;
			default:
				break;
			}

		// THEN_ANSWER is used only for mock-created content with a non-void return. Every other
		// remaining case is DO_ANSWER.
		if (refactorContent.isCreatedByMock() && 
				!overriddenMethod.getReturnType2().resolveBinding().
				getName().equals("void")) {
			return StubType.THEN_ANSWER;
		} else {
			return StubType.DO_ANSWER;
		}
	}

	@Override
	public boolean visit(AnonymousClassDeclaration declaration) {
		// Returning false keeps the walk out of the anonymous class body.
		independentStatementType = false;
		return false;
	}

	@Override
	public boolean visit(SingleVariableDeclaration parameter) {
		// Skipping declarations keeps a method's own parameter names in its signature from
		// counting as parameter reads.
		return false;
	}

	@Override
	public boolean visit(SimpleName name) {
		if (name.resolveBinding() instanceof IVariableBinding) {
			IVariableBinding variableBinding = (IVariableBinding) name.resolveBinding();
			if (variableBinding.getDeclaringMethod() != null
					&& variableBinding.getDeclaringMethod().equals(overriddenMethod.resolveBinding()))
				if (variableBinding.isParameter())
					independentStatementType = false;
			if (variableBinding.isField())
				if (variableBinding.getDeclaringClass() != null
						&& variableBinding.getDeclaringClass().equals(overriddenMethod.resolveBinding().getDeclaringClass()))
					independentStatementType = false;
		}
		return true;
	}
	
	@Override
	public boolean visit(SuperMethodInvocation invocation) {
		// A call such as super.foo() inside foo makes the result depend on inherited behaviour, so
		// the statement is not independent.
		if(overriddenMethod.resolveBinding().overrides(invocation.resolveMethodBinding()))
			independentStatementType = false;
		return true;
	}
	
	@Override
	public boolean visit(MethodInvocation invocation) {
		if(overriddenMethod.resolveBinding().overrides(invocation.resolveMethodBinding()))
			independentStatementType = false;
		return true;
	}
}
