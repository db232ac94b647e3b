/*
 * Turns collected AST rewrites into file changes, either by applying them or by returning their
 * text edits unapplied. A set of rewrite units is merged by rewrite and then applied. A
 * RewriteCollector can either yield one RefactorEdit per rewrite for preview, or be applied, after
 * which the files it lists are deleted. Every per-rewrite step goes through RewriteAction.
 */
package ixtatro.astRewrite.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixtatro.astRewrite.ASTRewriteUnit;
import ixtatro.ui.handler.fixedreturn.RefactorEdit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

public class CoreASTWriteAction {

	public static void applyRewriteAction(Set<ASTRewriteUnit> rewriteUnits)
			throws MalformedTreeException, CoreException, BadLocationException {

		Map<ASTRewrite, CompilationUnit> astRewrites = new HashMap<ASTRewrite, CompilationUnit>();

		for (ASTRewriteUnit rewriteUnit : rewriteUnits) {
			astRewrites.put(rewriteUnit.getASTRewrite(), rewriteUnit.getCompilationUnit());
		}

		for (ASTRewrite rewrite : astRewrites.keySet()) {
			CompilationUnit compilationUnit = astRewrites.get(rewrite);
			RewriteAction.applyRewrite(compilationUnit, rewrite);
		}

	}
	
	
	
	public static List<RefactorEdit> collectRewriteEdits(RewriteCollector rewriteCollector)
			throws MalformedTreeException, CoreException, BadLocationException {

		List<RefactorEdit> edits = new ArrayList<RefactorEdit>();
		
		// Nothing is written here. Each RefactorEdit carries the edits with the target document
		// and path, and the collector's deleted files are not part of the result.
		for (ASTRewrite rewrite : rewriteCollector.getASTRewrites().keySet()) {
			CompilationUnit compilationUnit = rewriteCollector.getASTRewrites().get(rewrite);
			edits.add(RewriteAction.collectTextEdits(compilationUnit, rewrite));
		}
		
		return edits;

	}


	public static void applyRewriteAction(RewriteCollector rewriteCollector)
			throws MalformedTreeException, CoreException, BadLocationException {

		for (ASTRewrite rewrite : rewriteCollector.getASTRewrites().keySet()) {
			CompilationUnit compilationUnit = rewriteCollector.getASTRewrites().get(rewrite);
			RewriteAction.applyRewrite(compilationUnit, rewrite);
		}
		// Files are deleted only after every rewrite has been committed. Passing true as force
		// deletes a file even when the resource is out of sync with the file system.
		for (IFile file : rewriteCollector.getDeletedFiles()) {
			file.delete(true, null);
		}

	}
	
}
