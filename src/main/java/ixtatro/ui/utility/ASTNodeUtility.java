package ixtatro.ui.utility;

import org.eclipse.jdt.core.dom.ASTNode;

public class ASTNodeUtility {

	/**
	 * The nearest node of the given type, starting at the node itself; null when none encloses it.
	 */
	public static ASTNode getParentNode(ASTNode node, int nodeType) {
		while (node != null && node.getNodeType() != nodeType) {
			node = node.getParent();
		}
		return node;
	}
}
