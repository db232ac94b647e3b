/*
 * Wizard page that lists the classes CollectorUtility gathers from the given Java elements with a
 * FixedReturnRefactorOpportunityVisitor. A single click runs a PreviewRefactorJob on the spot for
 * that class, builds a new preview page from its documents, and makes getNextPage return that
 * page. A double click records the class and calls the wizard's performFinish directly.
 * getSelectedClass returns the class clicked last, or null before any click.
 */
package ixtatro.ui.handler.fixedreturn;

import java.util.List;

import ixtatro.entity.FixedReturnWizardClass;
import ixtatro.entity.TypeEntity;
import ixtatro.ui.utility.CollectorUtility;
import ixtatro.visitor.AbstractRefactorOpportunityVisitor;
import ixtatro.visitor.fixedreturn.FixedReturnRefactorOpportunityVisitor;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.wizard.IWizardPage;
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

public class SelectClassToRefactorFixedReturnWizardPage extends WizardPage {
	private TableViewer tableViewer;
	private List<IJavaElement> javaElements;
	private TypeEntity typeEntity;
	private FixedReturnWizard parentWizard;
	private SelectClassToPreviewRefactorWizardPage previewPage;
	
	/**
	 * A constant true, so the visitor's log is written every time the table is built.
	 */
	private static final Boolean ENABLE_OUTPUT_LOGGING = Boolean.TRUE;
	
	public SelectClassToRefactorFixedReturnWizardPage(List<IJavaElement> javaElements){
		super("Choose classe to refactor...");
		super.setTitle("Please choose a class to refactor...");
		super.setDescription(
				"Start Refactor: Implement auto generated refactoring solution\n"
				+ "Preview: Preview auto generated refactoring solution\n");
		this.javaElements = javaElements;
	}
	
	public TypeEntity getSelectedClass() {
		return this.typeEntity;
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());

		createClassesTable(composite);
		setControl(composite);
		setPageComplete(true);
	}
	
	public SelectClassToPreviewRefactorWizardPage getPreviewPage() {
		return this.previewPage;
	}

	private void createClassesTable(Composite parent) {
		tableViewer = new TableViewer(parent, SWT.H_SCROLL | SWT.BORDER | SWT.NO_FOCUS);
		createColumns(tableViewer);
		tableViewer.setContentProvider(new ArrayContentProvider());
		AbstractRefactorOpportunityVisitor visitor = new FixedReturnRefactorOpportunityVisitor();
		
		// Collection runs each time this control is created, before the table gets its input.
		List<FixedReturnWizardClass> classes = CollectorUtility.collectChildClassEntity(javaElements, visitor);
		// Prints the total wait time from the visitor's logger to standard output.
		System.out.println(visitor.getLogger().totalWaitTimeUntilNow());
		if(ENABLE_OUTPUT_LOGGING) {
			visitor.getLogger().write();
		}
		tableViewer.setInput(classes);
		final Table table = tableViewer.getTable();
		table.setLinesVisible(false);
		table.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Point pt = new Point(event.x, event.y);
				TableItem item = table.getItem(pt);
				if (item == null) {
					return;
				}
				int index = table.indexOf(item);
				
				// Cast to TypeEntity, so every element in classes has to be one.
				typeEntity = (TypeEntity) tableViewer.getElementAt(index);
				PreviewRefactorJob previewJob = new PreviewRefactorJob(typeEntity);
				// Runs on the UI thread, and every click recomputes the edits from scratch, so the
				// wizard waits until collection ends.
				previewJob.extractEdits();
				
				// Each click replaces the preview page; setWizard ties the new page to this wizard
				// so its container and buttons work.
				previewPage = new SelectClassToPreviewRefactorWizardPage(previewJob.getPreviewDocuments());
				previewPage.setWizard(getWizard());
				// Makes the container ask getNextPage again, which now returns the new preview
				// page.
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
				typeEntity = (TypeEntity) tableViewer.getElementAt(index);
				// Finishes without building a preview; previewPage keeps whatever an earlier
				// single click set.
				getWizard().performFinish();
			}
		});
		tableViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		packColumns(table);
		table.setFocus();
	}

	private void packColumns(Table table) {
		int length = table.getColumns().length;
		for (int i = 0; i < length; i++) {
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
				TypeEntity entity = (TypeEntity) element;
				return entity.wizardItemString();
			}
		});
	}
	@Override
	public IWizardPage getNextPage() {
		// Null until the first single click, so before then Next follows the wizard's default page
		// order.
		if(this.previewPage != null) {
			return previewPage;
		}
		return super.getNextPage();
	}
}
