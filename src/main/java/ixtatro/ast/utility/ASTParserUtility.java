/*
 * Gives a detached copy of a method declaration. It re-parses the method's whole compilation unit
 * from its Java model source, with bindings, into a fresh AST. It then finds the method there by
 * the original's binding key.
 */
package ixtatro.ast.utility;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public class ASTParserUtility {
	
	public static MethodDeclaration clone(MethodDeclaration methodDeclaration) {
		CompilationUnit compilationUnit = (CompilationUnit)methodDeclaration.getRoot();
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		parser.setProject(compilationUnit.getJavaElement().getJavaProject());
		parser.setResolveBindings(true);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource((ICompilationUnit)compilationUnit.getJavaElement());
		CompilationUnit newCompilationUnit = (CompilationUnit) parser.createAST(null);
		// Binding keys are strings that stay the same across parses, which is how a node from the
		// old tree locates its counterpart in the new one.
		return (MethodDeclaration) newCompilationUnit.findDeclaringNode(methodDeclaration.resolveBinding().getKey());
	}

	

}
