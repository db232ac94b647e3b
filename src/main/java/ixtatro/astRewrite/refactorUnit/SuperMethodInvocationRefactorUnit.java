/*
 * Base for super-invocation units; its constructor fills the inherited AST, used to build
 * replacement nodes, and the ASTRewrite.
 */
package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public abstract class SuperMethodInvocationRefactorUnit extends PreprocessRefactorUnit {

	public SuperMethodInvocationRefactorUnit(AST ast, ASTRewrite astRewrite) {
		this.ast = ast;
		this.astRewrite = astRewrite;
	}

}
