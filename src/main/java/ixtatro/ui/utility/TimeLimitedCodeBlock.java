package ixtatro.ui.utility;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimeLimitedCodeBlock {

	/**
	 * Runs the task on its own thread and waits for it. Past the limit the task is interrupted
	 * and a TimeoutException is thrown; an exception of the task is thrown again here.
	 */
	public static void runWithTimeout(Runnable runnable, long timeout, TimeUnit timeUnit) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<?> future = executor.submit(runnable);
		executor.shutdown();
		try {
			future.get(timeout, timeUnit);
		} catch (TimeoutException e) {
			future.cancel(true);
			throw e;
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw new IllegalStateException(cause);
		}
	}
}
