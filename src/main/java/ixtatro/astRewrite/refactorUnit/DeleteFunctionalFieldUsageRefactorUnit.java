/*
 * Marks one usage node for removal on the inherited ASTRewrite when applyRefactor runs; the node
 * disappears only in the text edits the rewrite later yields.
 */
package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class DeleteFunctionalFieldUsageRefactorUnit extends PreprocessRefactorUnit {
	private MethodDeclaration originalMethodDeclaration;
	private ASTNode usageNode;
	
	public DeleteFunctionalFieldUsageRefactorUnit(MethodDeclaration originalMethodDeclaration, ASTNode usageNode, ASTRewrite astRewrite) {
		this.originalMethodDeclaration = originalMethodDeclaration;
		this.usageNode = usageNode;
		// Fills the inherited field, which applyRefactor reads.
		this.astRewrite = astRewrite;
	}
	
	@Override
	public void applyRefactor() {
		this.astRewrite.remove(usageNode, null);
	}

}
