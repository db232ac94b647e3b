package ixtatro.ui.utility;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class CommentGenerator {

	/**
	 * A placeholder statement of the rewrite that is written out as the comment text, as given.
	 */
	public static Statement generateCommentStatement(ASTRewrite rewrite, String comment) {
		return (Statement) rewrite.createStringPlaceholder(comment, ASTNode.EMPTY_STATEMENT);
	}
}
