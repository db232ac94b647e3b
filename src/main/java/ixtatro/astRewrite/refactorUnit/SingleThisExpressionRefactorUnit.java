/*
 * Replaces a single this expression with a prepared node. For example, (this.numbers)[0] = 200
 * becomes (mock.numbers)[0] = 200 when the replacement is the name mock.
 */
package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/*
 * original: this.accessExpression 
 * replacing: mockInstanceName.accessExpression 
 * 
 * this version only handles with thisExpression in a single node, e.g. (this.numbers)[0] = 200
 * 
 */
public class SingleThisExpressionRefactorUnit extends PreprocessRefactorUnit {
	private ThisExpression thisExpression;
	private ASTNode replacingExpression;
	/**
	 * Hides the inherited astRewrite field; applyRefactor uses this one.
	 */
	private ASTRewrite astRewrite;
	public SingleThisExpressionRefactorUnit(ThisExpression thisExpression, ASTNode replacingExpression, ASTRewrite astRewrite) {
		this.thisExpression = thisExpression;
		this.replacingExpression = replacingExpression;
		this.astRewrite = astRewrite;
	}

	
	@Override
	public void applyRefactor() {
		astRewrite.replace(thisExpression, this.replacingExpression, null);
	}

}
