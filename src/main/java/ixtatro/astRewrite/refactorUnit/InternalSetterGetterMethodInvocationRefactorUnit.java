/*
 * Replaces one method invocation with a prepared node on the inherited ASTRewrite when
 * applyRefactor runs, so PreprocessRefactorUnitCollector can apply it along with the other units.
 */
package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class InternalSetterGetterMethodInvocationRefactorUnit extends PreprocessRefactorUnit {
	private MethodInvocation originalMethodInvocation;
	private ASTNode replacingASTNode;
	
	public InternalSetterGetterMethodInvocationRefactorUnit(MethodInvocation originalMethodInvocation, ASTNode replacingASTNode, ASTRewrite astRewrite) {
		this.originalMethodInvocation = originalMethodInvocation;
		this.replacingASTNode = replacingASTNode;
		this.astRewrite = astRewrite;
	}

	@Override
	public void applyRefactor() {
		// The replacing node is passed uncopied, so it has to be a parentless node of the
		// rewrite's AST.
		this.astRewrite.replace(originalMethodInvocation, replacingASTNode, null);
	}
	
	
	
}
