/*
 * Applies the AST rewrites held by a set of auxiliary rewrite units to the files of their
 * compilation units.
 */
package ixtatro.astRewrite.actions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ixtatro.astRewrite.AuxiliaryRewriteUnit;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

public class AuxiliaryWriteAction {

	public static void applyRewriteAction(Set<AuxiliaryRewriteUnit> auxiliaryRewriteUnits)
			throws MalformedTreeException, CoreException, BadLocationException {

		// Keyed by rewrite, so units sharing one ASTRewrite apply it only once. A later unit with
		// the same rewrite replaces the earlier compilation unit, and HashMap order leaves the
		// apply order unspecified.
		Map<ASTRewrite, CompilationUnit> astRewrites = new HashMap<ASTRewrite, CompilationUnit>();

		for (AuxiliaryRewriteUnit rewriteUnit : auxiliaryRewriteUnits) {
			astRewrites.put(rewriteUnit.getASTRewrite(), rewriteUnit.getCompilationUnit());
		}

		for (ASTRewrite rewrite : astRewrites.keySet()) {
			CompilationUnit compilationUnit = astRewrites.get(rewrite);
			RewriteAction.applyRewrite(compilationUnit, rewrite);
		}

	}
}
