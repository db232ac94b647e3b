/*
 * Holds one file's text before and after its edits, applying each edit to the shared IDocument as
 * it is added and keeping the undo so the document can be restored.
 */
package ixtatro.ui.handler.fixedreturn;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.UndoEdit;

public class RefactorDocument {
	private IPath path;
	private String original;
	/**
	 * Text after the latest edit that applied; it stays null if no edit applied.
	 */
	private String refactored;
	private IDocument document;
	private List<RefactorEdit> edits;
	private List<UndoEdit> undoEdits;
	
	public RefactorDocument(IPath path, IDocument document) {
		this.path = path;
		this.document = document;
		this.edits = new ArrayList<>();
		this.undoEdits = new ArrayList<>();
		
		// Captured at construction, before any edit changes the document.
		this.original = this.document.get();
	}
	
	public void addEdit(RefactorEdit edit) {
		edits.add(edit);
		try {
			// Applying changes the passed document in place; if it throws, the edit stays in the
			// list but no undo is recorded for it.
			UndoEdit undoEdit = edit.getEdit().apply(document);
			undoEdits.add(undoEdit);
			this.refactored = document.get();
		} catch (MalformedTreeException e) {
			e.printStackTrace();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	public String getOriginalCode() {
		return original;
	}
	
	public String getRefactoredCode() {
		return this.refactored;
	}
	
	public void undoEdits() {
		// Last to first, so each undo meets the text that its edit left.
		for(int i = undoEdits.size() - 1; i >= 0; i--) {
			try {
				undoEdits.get(i).apply(this.document);
			} catch (MalformedTreeException | BadLocationException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String wizardItemString() {
		return this.path.toString();
	}
}
