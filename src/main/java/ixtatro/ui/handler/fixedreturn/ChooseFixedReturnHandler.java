/*
 * Command handler that opens the fixed-return refactoring wizard for the Java elements currently
 * selected. It wraps the wizard in a dialog that turns the help button into a Preview button.
 * Pressing Preview calls the wizard's performReview. Any exception while the dialog is set up or
 * shown is reported in an information dialog posted to the UI thread.
 */
package ixtatro.ui.handler.fixedreturn;

import java.io.PrintWriter;
import java.io.StringWriter;

import ixtatro.ui.utility.SelectionUtility;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ChooseFixedReturnHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShell(event);
		try {
			
			Wizard wizard = new FixedReturnWizard(SelectionUtility.getSelectedJavaElements(event));
			WizardDialog refactorDialog = new StartRefactorDialog(shell, wizard);
			
			// Open the main wizard dialog
			refactorDialog.open();
		} catch (Exception e) {
			// Posted with asyncExec so the message box opens on the display thread after the
			// handler returns; the stack trace is rendered into a string for the message text.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					MessageDialog.openInformation(shell, "Info",
							"An error has occurred:\n\n" + sw);
				}
			});
		}
		// The handler yields no result value.
		return null;
	}


	/**
	 * Adapts WizardDialog so the built-in help button id carries the Preview action.
	 */
	public class StartRefactorDialog extends WizardDialog {

		private IWizard wizard;

		public StartRefactorDialog(Shell parentShell, IWizard newWizard) {
			super(parentShell, newWizard);
			this.wizard = newWizard;
		}

		@Override
		public void createButtonsForButtonBar(Composite parent) {

			super.createButtonsForButtonBar(parent);
			// Create the preview button
			Button previewButton = createButton(parent, IDialogConstants.HELP_ID, "Preview", true);
			Button finishButton = getButton(IDialogConstants.FINISH_ID);
			Button nextButton = getButton(IDialogConstants.NEXT_ID);
			Button backButton = getButton(IDialogConstants.BACK_ID);
			// Touch up the button labels
			nextButton.setText("Preview >");
			finishButton.setText("Start Refactor");
			previewButton.setText("Preview");
			// Hidden on the first page until Next is pressed.
			previewButton.setVisible(false);

			// The preview button is only shown after moving to the next page
			nextButton.addListener(SWT.MouseDown, (event) -> {
				previewButton.setVisible(true);
			});
			backButton.addListener(SWT.MouseDown, (event) -> {
				previewButton.setVisible(false);
			});

		}
		
		@Override
		protected void helpPressed() {
			((FixedReturnWizard)wizard).performReview();
		}

	}


}
