/*
 * Turns one ASTRewrite into text edits against its compilation unit's file through the shared file
 * buffer manager. applyRewrite connects to the file's buffer, applies the edits to its document
 * and commits the document to disk. collectTextEdits computes the same edits but returns them with
 * the document and path instead of applying them.
 */
package ixtatro.astRewrite.actions;

import ixtatro.ui.handler.fixedreturn.RefactorEdit;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;

public class RewriteAction {	
	public static void applyRewrite(CompilationUnit compilationUnit, ASTRewrite astRewrite) 
			throws CoreException, MalformedTreeException, BadLocationException {
		
		ITextFileBufferManager bufferManager = FileBuffers.getTextFileBufferManager();
		IPath iPath = compilationUnit.getJavaElement().getPath();
		// connect must come before getTextFileBuffer, which returns null for an unconnected path.
		// The finally block balances it with disconnect even when applying fails.
		bufferManager.connect(iPath, null);
		try {
			ITextFileBuffer textFileBuffer = bufferManager.getTextFileBuffer(iPath);
			IDocument document = textFileBuffer.getDocument();
			TextEdit edits = astRewrite.rewriteAST();
			edits.apply(document);
			// Passing true as overwrite commits even if the file changed on disk after the buffer
			// was read.
			textFileBuffer.commit(null, true);
		} finally {
			bufferManager.disconnect(iPath, null);
		}
		
	}
	
	public static RefactorEdit collectTextEdits(CompilationUnit compilationUnit, ASTRewrite astRewrite) 
			throws CoreException, MalformedTreeException, BadLocationException {
		
		ITextFileBufferManager bufferManager = FileBuffers.getTextFileBufferManager();
		IPath iPath = compilationUnit.getJavaElement().getPath();
		bufferManager.connect(iPath, null);
		ITextFileBuffer textFileBuffer = bufferManager.getTextFileBuffer(iPath);
		IDocument document = textFileBuffer.getDocument();
		TextEdit edits = astRewrite.rewriteAST();
		return new RefactorEdit(edits, document, iPath);
		
	}	
	
}
