package ixtatro.refactor.content;

import ixtatro.entity.TypeEntity;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * Inline content for a single instance creation, reported as type 3. Finalizing has nothing to do
 * for this kind.
 */
public class SingleLineRefactorContent extends InlineRefactorContent {

	private ClassInstanceCreation childTestClassInstanceCreation;// new C();
	private ASTNode replacingChildTestClassInstanceCreation;// new M()



	public SingleLineRefactorContent(MethodDeclaration constructorMethodDeclaration, ClassInstanceCreation childTestClassInstanceCreation, TypeEntity typeEntity, AST ast) {
		super(constructorMethodDeclaration, childTestClassInstanceCreation, typeEntity, ast);
	}
	
	@Override
	public int RefactorContentType() {
		return 3;
	}
	
	@Override
	public void finalizeContent() {
	}

	
}
