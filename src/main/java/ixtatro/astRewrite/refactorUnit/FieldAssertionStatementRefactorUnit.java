/*
 * Replaces a whole assertion expression statement with a prepared Mockito verify statement on the
 * given ASTRewrite when applyRefactor runs. It does not extend PreprocessRefactorUnit, so it is
 * applied by calling applyRefactor directly rather than through PreprocessRefactorUnitCollector.
 */
package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class FieldAssertionStatementRefactorUnit {
	private ExpressionStatement assertionMethodInvocationExpressionStatement;
	private ExpressionStatement mockitoVerifyMethodInvocationExpressionStatement;
	private ASTRewrite astRewrite;
	
	/**
	 * The rewrite comes first here, unlike the PreprocessRefactorUnit subclasses, where it is the
	 * last argument.
	 */
	public FieldAssertionStatementRefactorUnit(ASTRewrite astRewrite, ExpressionStatement assertionMethodInvocationExpressionStatement, ExpressionStatement MockitoVerifyMethodInvocationExpressionStatement) {
		this.assertionMethodInvocationExpressionStatement = assertionMethodInvocationExpressionStatement;
		this.mockitoVerifyMethodInvocationExpressionStatement = MockitoVerifyMethodInvocationExpressionStatement;
		this.astRewrite = astRewrite;
	}
	
	
	public void applyRefactor() {
		this.astRewrite.replace(this.assertionMethodInvocationExpressionStatement, this.mockitoVerifyMethodInvocationExpressionStatement, null);
	}

}
