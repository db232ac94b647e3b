/*
 * Replaces a field-access expression with a prepared node on the given ASTRewrite when
 * applyRefactor runs.
 */
package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class SuperFieldAccessRefactorUnit extends PreprocessRefactorUnit {
	private ASTNode parentFieldExpression;
	private ASTNode replacingExpression;
	/**
	 * Hides the inherited astRewrite field, so the constructor's argument is kept only here and
	 * applyRefactor reads it from here.
	 */
	private ASTRewrite astRewrite;
	
	public SuperFieldAccessRefactorUnit(ASTNode originalParentFieldExpression, ASTNode replacingExpression, ASTRewrite astRewrite) {
		this.parentFieldExpression = originalParentFieldExpression;
		this.replacingExpression = replacingExpression;
		this.astRewrite = astRewrite;
	}

	
	@Override
	public void applyRefactor() {
		astRewrite.replace(parentFieldExpression, this.replacingExpression, null);
	}

}
