/*
 * Groups a text edit with its target document and that document's path, which PreviewRefactorJob
 * uses as the key for grouping edits into files.
 */
package ixtatro.ui.handler.fixedreturn;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.TextEdit;

public class RefactorEdit {
	private TextEdit edit;
	private IDocument document;
	private IPath path;
	
	public RefactorEdit(TextEdit textEdit, IDocument document, IPath path) {
		this.edit = textEdit;
		this.document = document;
		this.path = path;
	}
	
	public IPath getPath() {
		return this.path;
	}
	
	public TextEdit getEdit() {
		return this.edit;
	}
	
	public IDocument getDocument() {
		return this.document;
	}
}
