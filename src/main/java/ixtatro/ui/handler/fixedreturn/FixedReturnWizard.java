package ixtatro.ui.handler.fixedreturn;

import java.util.List;

import ixtatro.entity.TypeEntity;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.wizard.Wizard;

/**
 * A one-page wizard. Finish schedules the job and returns true, so the dialog closes while the job
 * runs.
 */
public class FixedReturnWizard extends Wizard {

	private final SelectClassToRefactorFixedReturnWizardPage selectClassPage;
	private final List<IJavaElement> javaElements;

	/**
	 * Handles the finish action and starts the actual refactoring process.
	 */
	@Override
	public boolean performFinish() {
		// Get the needed objects from the pages
		TypeEntity typeEntity = selectClassPage.getSelectedClass();
		
		FixedReturnJob job = new FixedReturnJob(typeEntity);
		job.schedule();
		
		return true;
	}

	public void performReview() {
		// Reached from the dialog's Preview button through helpPressed.
		selectClassPage.getPreviewPage().preview();
	}

	public FixedReturnWizard(List<IJavaElement> javaElements) {
		this.javaElements = javaElements;

		super.setNeedsProgressMonitor(true);
		// Shows Previous and Next even though there is one page; the dialog relabels Next as
		// "Preview >".
		super.setForcePreviousAndNextButtons(true);

		// Create the main page
		selectClassPage = new SelectClassToRefactorFixedReturnWizardPage(this.javaElements);

	}

	/**
	 * Set the window title.
	 */
	@Override
	public String getWindowTitle() {
		return "Choose class...";
	}

	@Override
	public void addPages() {
		addPage(selectClassPage);
	}

}
