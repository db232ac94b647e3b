package ixtatro.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Drives the plug-in as a user does: runs its command on a selection and acts in the dialogs that
 * it opens. A step runs inside the dialog's own event loop, so what it finds or throws is kept
 * and checked once the dialog has closed.
 */
public class Ui {
	public static final String COMMAND = "ixtatro.commands.fixedReturn";
	public static final List<Throwable> errors = new ArrayList<>();

	public static void runCommand(ISelection selection) throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		IEvaluationContext context = handlers.createContextSnapshot(true);
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
		handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(COMMAND), null), null, context);
	}

	/** Runs the step once a window of that type is open, then closes the window. */
	public static <T extends Window> void whenOpen(Class<T> type, Consumer<T> step) {
		Display display = Display.getCurrent();
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (type.isInstance(shell.getData()) && shell.isVisible()) {
						T window = type.cast(shell.getData());
						try {
							step.accept(window);
						} catch (Throwable e) {
							errors.add(e);
						}
						if (!shell.isDisposed()) {
							window.close();
						}
						return;
					}
				}
				display.timerExec(200, this);
			}
		});
	}

	/** Runs the UI thread's queue until the condition holds or the seconds pass. */
	public static boolean waitFor(BooleanSupplier condition, int seconds) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
		return condition.getAsBoolean();
	}

	public static <T extends Control> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control) && control.isVisible()) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	public static List<String> rows(Table table) {
		List<String> rows = new ArrayList<>();
		for (TableItem item : table.getItems()) {
			rows.add(item.getText());
		}
		return rows;
	}

	/** A click on the dialog's button with that label. */
	public static void press(Dialog dialog, String label) {
		for (Button button : find(dialog.getShell(), Button.class)) {
			if (button.getText().equals(label)) {
				button.notifyListeners(SWT.MouseDown, new Event());
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** A mouse click on the row whose text contains the given part. */
	public static void click(Table table, String part) {
		for (TableItem item : table.getItems()) {
			if (item.getText().contains(part)) {
				Rectangle bounds = item.getBounds();
				Event event = new Event();
				event.x = bounds.x + 1;
				event.y = bounds.y + 1;
				event.button = 1;
				table.notifyListeners(SWT.MouseDown, event);
				return;
			}
		}
		throw new AssertionError(part + " is not in " + rows(table));
	}
}
