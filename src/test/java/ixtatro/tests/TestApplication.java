/*
 * Start blocks inside createAndRunWorkbench until the workbench closes; the tests run on the UI
 * thread once startup is done, and their result leaves the anonymous advisor through a one-element
 * array.
 */
package ixtatro.tests;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts a workbench, runs the tests on its UI thread, prints 'N passed, N failed' and exits
 * non-zero on any failure.
 */
public class TestApplication implements IApplication {

	private static final Class<?>[] TESTS = { ixtatro.ui.handler.fixedreturn.FixedReturnWizardTest.class,
			ixtatro.ui.utility.UtilityTest.class, ixtatro.entity.FileUtilityTest.class };

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		Result[] result = new Result[1];
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "org.eclipse.jdt.ui.JavaPerspective";
			}

			@Override
			public void postStartup() {
				// asyncExec defers the run to the event loop after startup returns, and closing
				// the workbench afterwards lets createAndRunWorkbench return.
				display.asyncExec(() -> {
					result[0] = JUnitCore.runClasses(TESTS);
					PlatformUI.getWorkbench().close();
				});
			}
		});
		// No result means the workbench closed before the tests ran, which is reported as one
		// failure.
		if (result[0] == null) {
			System.out.println("0 passed, 1 failed");
			return Integer.valueOf(1);
		}
		for (Failure failure : result[0].getFailures()) {
			System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
		}
		int failed = result[0].getFailureCount();
		System.out.println((result[0].getRunCount() - failed) + " passed, " + failed + " failed");
		// Any failure gives exit code 1, which the launching process sees.
		return failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}
}
