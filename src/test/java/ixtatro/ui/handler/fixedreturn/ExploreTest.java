package ixtatro.ui.handler.fixedreturn;

import java.util.ArrayList;
import java.util.List;

import ixtatro.tests.ShopProject;
import ixtatro.tests.Ui;

import org.eclipse.compare.internal.CompareDialog;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

@SuppressWarnings("restriction")
public class ExploreTest {
	static void press(WizardDialog dialog, String label) {
		for (Button b : Ui.find(dialog.getShell(), Button.class)) {
			if (b.getText().equals(label)) {
				b.notifyListeners(SWT.MouseDown, new Event());
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void explore() throws Exception {
		IJavaProject project = ShopProject.create();
		for (String stub : new String[] {"FixedCurrencyService", "FixedPriceService"}) {
			Ui.whenOpen(WizardDialog.class, dialog -> {
				Table table = Ui.find(dialog.getShell(), Table.class).get(0);
				Ui.click(table, stub);
				press(dialog, "Start Refactor");
			});
			Ui.runCommand(new StructuredSelection(project));
			ShopProject.waitFor(() -> false, 8);
			System.out.println("AFTER " + stub + " " + Ui.errors);
			for (String f : new String[] {"CheckoutTest", "FixedPriceService", "FixedCurrencyService"}) {
				org.eclipse.core.resources.IFile file = project.getProject().getFile("src/test/java/shop/" + f + ".java");
				System.out.println("FILE " + f + " exists=" + file.exists());
				org.eclipse.core.filebuffers.ITextFileBuffer buffer = org.eclipse.core.filebuffers.FileBuffers.getTextFileBufferManager().getTextFileBuffer(file.getFullPath(), org.eclipse.core.filebuffers.LocationKind.IFILE);
				System.out.println(buffer == null ? "NO BUFFER" : buffer.getDocument().get());
			}
		}
	}
}
