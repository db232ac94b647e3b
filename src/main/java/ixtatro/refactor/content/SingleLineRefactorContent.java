/*
 * Marks an inline refactoring of a class instance creation as single-line: it passes the
 * constructor declaration, the creation, the type entity and the AST to InlineRefactorContent. It
 * reports the SINGLE_LINE_REFACTOR_CONTENT kind, and its finalizeContent step does no work.
 */
package ixtatro.refactor.content;

import ixtatro.entity.TypeEntity;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public class SingleLineRefactorContent extends InlineRefactorContent {

	private ClassInstanceCreation childTestClassInstanceCreation;// new C();
	private ASTNode replacingChildTestClassInstanceCreation;// new M()



	public SingleLineRefactorContent(MethodDeclaration constructorMethodDeclaration, ClassInstanceCreation childTestClassInstanceCreation, TypeEntity typeEntity, AST ast) {
		super(constructorMethodDeclaration, childTestClassInstanceCreation, typeEntity, ast);
	}
	
	@Override
	public int refactorContentType() {
		return SINGLE_LINE_REFACTOR_CONTENT;
	}
	
	@Override
	public void finalizeContent() {
	}

	
}
