package ixtatro.ui.utility;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * Parses with bindings, set up as MethodCallHierarchy.getCompilationUnit, but never cached: each
 * call sees the current buffer and returns a tree of its own.
 */
public class CompilationUnitParser {

	public static CompilationUnit parse(IMember member) {
		return parse(member.getCompilationUnit());
	}

	public static CompilationUnit parse(ICompilationUnit compilationUnit) {
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		parser.setResolveBindings(true);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setProject(compilationUnit.getJavaProject());
		parser.setSource(compilationUnit);
		return (CompilationUnit) parser.createAST(null);
	}

	/**
	 * The declaring node of the binding key in a fresh tree of the unit, null when absent.
	 */
	public static ASTNode locate(ICompilationUnit compilationUnit, String bindingKey) {
		return parse(compilationUnit).findDeclaringNode(bindingKey);
	}
}
