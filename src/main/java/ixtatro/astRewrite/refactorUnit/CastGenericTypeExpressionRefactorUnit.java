/*
 * Holds one pending replacement of a type node by another node; applyRefactor registers it on the
 * ASTRewrite, and the source text changes only once that rewrite's edits are produced and applied.
 */
package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class CastGenericTypeExpressionRefactorUnit extends PreprocessRefactorUnit {
	private Type castType;
	private ASTNode replacingExpression;
	private ASTRewrite astRewrite;
	
	public CastGenericTypeExpressionRefactorUnit(Type castType, ASTNode replacingType, ASTRewrite astRewrite) {
		this.castType = castType;
		this.replacingExpression = replacingType;
		this.astRewrite = astRewrite;
	}
	

	@Override
	public void applyRefactor() {
		astRewrite.replace(castType, replacingExpression, null);
	}

}
