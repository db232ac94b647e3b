/*
 * Supplies the Eclipse compare editor with a two-way comparison of a RefactorDocument's original
 * and refactored code, wrapping each side in a CompareDocument.
 */
package ixtatro.ui.handler.fixedreturn;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.runtime.IProgressMonitor;

public class CompareRefactorDocument extends CompareEditorInput {

	private RefactorDocument document;

	public CompareRefactorDocument(RefactorDocument document) {
		super(new CompareConfiguration());
		this.document = document;
	}
	
	@Override
	protected Object prepareInput(IProgressMonitor pm) {
		CompareDocument original = new CompareDocument("Original", document.getOriginalCode());
		CompareDocument refactored = new CompareDocument("Refactored", document.getRefactoredCode());
		
		// Null ancestor makes the comparison two-way. The refactored code is passed as the left
		// side and the original as the right side.
		return new DiffNode(null, Differencer.CHANGE, null, refactored, original);
	}

}
