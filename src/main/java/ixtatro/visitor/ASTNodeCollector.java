/*
 * Records local variable declaration statements as accept walks a tree, in visit order.
 */
package ixtatro.visitor;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Collects every local variable declaration statement of the visited tree.
 */
public class ASTNodeCollector extends ASTVisitor {
	private Set<VariableDeclarationStatement> variableDeclarationStatements = new LinkedHashSet<>();

	@Override
	public boolean visit(VariableDeclarationStatement statement) {
		variableDeclarationStatements.add(statement);
		// Returning true walks into the initializers too, so statements inside a lambda or
		// anonymous class there are recorded; the set is never cleared.
		return true;
	}

	public Set<VariableDeclarationStatement> variableDeclarationFragment() {
		return variableDeclarationStatements;
	}
}
