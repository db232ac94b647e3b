/*
 * An ASTVisitor with no overrides, so every node gets default visits.
 */
package ixtatro.visitor;

import org.eclipse.jdt.core.dom.ASTVisitor;

public class MockASTVisitor extends ASTVisitor {	
}
