/*
 * Inserts generated mock methods into their compilation units and writes the result to disk. For
 * each mock content, across every path entry, the method is queued as the first body declaration
 * of the unit's first top-level type, reported to the logger, and its rewrite remembered. After
 * all insertions, each distinct rewrite is applied once through RewriteAction.
 */
package ixtatro.astRewrite.actions;

import java.util.HashMap;
import java.util.Map;

import ixtatro.astRewrite.services.ASTRewriteControl;
import ixtatro.logger.RefactorLogger;
import ixtatro.refactor.content.MockMethodRefactorContent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

public class MockMethodWriteAction {

	public static void applyRewriteAction(Map<IPath, Map<MethodDeclaration, MockMethodRefactorContent>> mockMethodRefactorContentMap, ASTRewriteControl controller, RefactorLogger logger) 
			throws MalformedTreeException, CoreException, BadLocationException {
		
		Map<ASTRewrite, CompilationUnit> astRewrites = new HashMap<ASTRewrite, CompilationUnit>();
		for (IPath path : mockMethodRefactorContentMap.keySet()) {			
			Map<MethodDeclaration, MockMethodRefactorContent> mockMethods = mockMethodRefactorContentMap.get(path);
			for (MockMethodRefactorContent content : mockMethods.values()) {
				CompilationUnit compilationUnit = content.getCompilationUnit();
				ASTRewrite rewrite = controller.getASTRewrite(compilationUnit);
				// Casts the first entry of types() to TypeDeclaration, so a unit whose first type
				// is an enum or annotation, or which has no types, throws here.
				TypeDeclaration insertTypeDeclaration = (TypeDeclaration) compilationUnit.types().get(0);
				ListRewrite listRewrite = rewrite.getListRewrite(insertTypeDeclaration, TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
				// insertFirst puts the method ahead of the existing members; when two methods go
				// into the same list, the later one ends up first.
				listRewrite.insertFirst(content.getMockMethod(), null);	
				logger.addNode(content.getMockMethod());
				astRewrites.put(rewrite, compilationUnit);
			}
		}
	
		for (ASTRewrite rewrite : astRewrites.keySet()) {
			CompilationUnit compilationUnit = astRewrites.get(rewrite);
			RewriteAction.applyRewrite(compilationUnit, rewrite);
		}
	
	}
	
}
