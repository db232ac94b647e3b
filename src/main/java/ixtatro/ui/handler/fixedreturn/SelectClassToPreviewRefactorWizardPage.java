/*
 * Wizard page that lists one row per previewed file and opens a compare dialog for the row last
 * clicked. The document list has to be given, through the second constructor or
 * setRefactoredDocuments, before createControl, because the table reads it only once when it is
 * built. Clicks store the chosen RefactorDocument in selected, which preview and
 * getSelectedDocument read.
 */
package ixtatro.ui.handler.fixedreturn;

import java.util.List;

import org.eclipse.compare.CompareUI;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SelectClassToPreviewRefactorWizardPage extends WizardPage {
	private TableViewer tableViewer;
	private List<RefactorDocument> documents;
	/**
	 * Null until a row is clicked; a click on empty table space leaves it as it was.
	 */
	private RefactorDocument selected;
	
	public SelectClassToPreviewRefactorWizardPage() {
		super("Choose file to preview refactor...");
		super.setTitle("Preview Refactor");
		super.setDescription("Choose a file to preview refactoring...");
	}
	
	public SelectClassToPreviewRefactorWizardPage(List<RefactorDocument> documents) {
		super("Choose file to preview refactor...");
		super.setTitle("Preview Refactor");
		super.setDescription("Choose a file then click Preview");
		this.documents = documents;
	}
	
	/**
	 * Calling this after createControl does not change a table that already exists.
	 */
	public void setRefactoredDocuments(List<RefactorDocument> documents) {
		this.documents = documents;
	}
	
	public RefactorDocument getSelectedDocument() {
		return this.selected;
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());

		createClassesTable(composite);
		setControl(composite);
		setPageComplete(true);
	}

	private void createClassesTable(Composite parent) {
		tableViewer = new TableViewer(parent, SWT.H_SCROLL | SWT.BORDER | SWT.NO_FOCUS);
		createColumns(tableViewer);
		tableViewer.setContentProvider(new ArrayContentProvider());
		// The label provider below casts each element of this list to RefactorDocument.
		tableViewer.setInput(documents);
		final Table table = tableViewer.getTable();
		table.setLinesVisible(false);
		table.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				// Hit-tests the click point to a row; that row's index gives the viewer element at
				// the same position.
				Point pt = new Point(event.x, event.y);
				TableItem item = table.getItem(pt);
				if (item == null) {
					return;
				}
				int index = table.indexOf(item);

				selected = (RefactorDocument) tableViewer.getElementAt(index);
				// Has the wizard check its buttons again now that a document is chosen.
				getContainer().updateButtons();
			}
		});
		table.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event event) {
				Point pt = new Point(event.x, event.y);
				TableItem item = table.getItem(pt);
				if (item == null) {
					return;
				}
				int index = table.indexOf(item);
				selected = (RefactorDocument) tableViewer.getElementAt(index);
			}
		});
		tableViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		packColumns(table);
		table.setFocus();
	}

	public void preview() {
		System.out.println(selected);
		// Wraps the selected document in CompareRefactorDocument and opens it in the Eclipse
		// compare dialog.
		CompareUI.openCompareDialog(new CompareRefactorDocument(selected));
	}
	
	private void packColumns(Table table) {
		int length = table.getColumns().length;
		for (int i = 0; i < length; i++) {
			// Sizes the only column to its content once the input is set.
			table.getColumn(i).pack();
		}
	}

	private TableViewerColumn createTableViewerColumn(TableViewer tableViewer) {
		TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setResizable(true);
		column.setMoveable(true);
		return viewerColumn;
	}

	private void createColumns(TableViewer tableViewer) {
		TableViewerColumn classesColumn = createTableViewerColumn(tableViewer);
		classesColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				RefactorDocument document = (RefactorDocument) element;
				return document.wizardItemString();
			}
		});
	}
}
