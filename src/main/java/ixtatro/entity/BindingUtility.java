/*
 * Finds the syntax-tree node that declares a binding. It reparses the compilation unit holding the
 * binding's Java element, with bindings resolved, then looks up the binding's key in the new tree.
 * It returns null when the binding has no Java element, or when that element has no enclosing
 * compilation unit.
 */
package ixtatro.entity;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;

public class BindingUtility {

	public static ASTNode getASTNodeDeclaration(IJavaProject javaProject, IBinding binding) {
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setResolveBindings(true);
		parser.setProject(javaProject);

		if (binding.getJavaElement() == null)
			return null;
		ICompilationUnit unit = (ICompilationUnit) (binding.getJavaElement().getAncestor(IJavaElement.COMPILATION_UNIT));
		if (unit == null)
			return null;
		parser.setSource(unit);
		CompilationUnit cu = (CompilationUnit) parser.createAST(null);

		// Matching uses the key, because bindings from another parse are different objects. The
		// result is null if the key is not declared in this unit.
		return cu.findDeclaringNode(binding.getKey());
	}
}
