/*
 * Finds the method declaration in one compilation unit whose binding key matches a given key;
 * findNode sets the key and runs the traversal.
 */
package ixtatro.visitor;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public class NodeLocator<T extends ASTNode> extends ASTVisitor {
    private CompilationUnit cu;
    private String targetKey;

	private T node;

    public NodeLocator(CompilationUnit cu) {
        this.cu = cu;
    }

    @Override
    public boolean visit(MethodDeclaration method) {
    	if (checkKeyEquals(method.resolveBinding().getKey(), targetKey)) {
    		node = (T) method;
        }
        return true;
    }
    
    private boolean checkKeyEquals(String key1, String key2) {
    	// Keys containing | match on the part up to and including the first |, so abc|x equals
    	// abc|y; keys without one must match exactly.
    	if (!key1.contains("|")) {
    		return key1.equals(key2);
    	}
    	
    	return key1.substring(0, key1.indexOf("|") + 1).equals(key2.substring(0, key2.indexOf("|") + 1));
    }

    public T findNode(String nodeKey) {
    	targetKey = nodeKey;
    	// node is not cleared first, so a call that finds nothing returns the result of an earlier
    	// call.
    	cu.accept(this);
    	return node;
    }
}
