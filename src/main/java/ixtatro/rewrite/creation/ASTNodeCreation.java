/*
 * Helpers that create AST nodes from plain strings; createSimpleName parses its text with a Java
 * 14 parser in expression mode.
 */
package ixtatro.rewrite.creation;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;

public class ASTNodeCreation {

	
	public static ASTNode createSingleVariableDeclaration(String name, String type) {
		return null;
		
	}
	
	public static ASTNode createSimpleName(String name) {
		// Parse the name as an expression
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		// Expression mode makes the parser treat the whole text as a single expression instead of
		// as a compilation unit.
		parser.setKind(ASTParser.K_EXPRESSION);
		parser.setSource(name.toCharArray());

		// A null monitor means no progress is reported and no cancel is possible.
		return parser.createAST(null);
	}
}
