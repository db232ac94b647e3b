/*
 * Stub whose send always throws: IllegalArgumentException on an empty message,
 * IllegalStateException otherwise.
 */
package shop;

public class ClosedNotifier implements Notifier {
	@Override
	public void send(String message) {
		if (message.isEmpty()) {
			throw new IllegalArgumentException("no message");
		} else {
			throw new IllegalStateException("closed");
		}
	}
}
