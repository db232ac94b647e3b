package ixtatro.ui.handler.fixedreturn;

import java.util.ArrayList;
import java.util.List;

import ixtatro.tests.ShopProject;
import ixtatro.tests.Ui;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

public class ExploreTest {
	@Test
	public void explore() throws Exception {
		IJavaProject project = ShopProject.create();
		List<String> rows = new ArrayList<>();
		Ui.whenOpen(WizardDialog.class, dialog -> {
			rows.addAll(Ui.rows(Ui.find(dialog.getShell(), Table.class).get(0)));
		});
		Ui.runCommand(new StructuredSelection(project));
		System.out.println("ROWS " + rows + " " + Ui.errors);
	}
}
