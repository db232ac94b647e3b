/*
 * Finds, in the subtree it is accepted on, a node whose printed text equals that of a given node,
 * looking only at method invocations, return statements, instance creations and variable
 * declaration fragments.
 */
package ixtatro.visitor;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class NodeFinder<T extends ASTNode> extends ASTVisitor {
	private final String targetNodeString;
	private T resNode;

	public NodeFinder(T targetNode) {
		// Only the text is kept, so the target node may come from another AST.
		targetNodeString = targetNode.toString();
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		if(methodInvocation.toString().equals(targetNodeString)) {
			// Later matches overwrite earlier ones, so getNode gives the last match in traversal
			// order, or null when none matched.
			resNode  = (T) methodInvocation;
		}
		return true;
	}
	
	@Override
	public boolean visit(ReturnStatement returnStatement) {
		if (returnStatement.toString().equals(targetNodeString)) {
			resNode  = (T) returnStatement;
		}
		return true;
	}
	
	@Override
	public boolean visit(ClassInstanceCreation classInstanceCreation) {
		if (classInstanceCreation.toString().equals(targetNodeString)) {
			resNode =  (T) classInstanceCreation;
		}
		return true;
	}
	
	@Override
	public boolean visit(VariableDeclarationFragment variableDeclarationFragment) {
		if(variableDeclarationFragment.toString().equals(targetNodeString)) {
			resNode  = (T) variableDeclarationFragment;
		}
		return true;
	}
	
    public T getNode() {
        return resNode;
    }
}
