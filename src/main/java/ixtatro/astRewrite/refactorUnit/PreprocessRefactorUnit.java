/*
 * Base for units whose applyRefactor records its change on the protected ASTRewrite that
 * subclasses set.
 */
package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public abstract class PreprocessRefactorUnit {
	protected AST ast;
	protected ASTRewrite astRewrite;
	
	public abstract void applyRefactor();
}
