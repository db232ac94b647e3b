/*
 * Interface with one void method, send, which Order calls and ClosedNotifier implements.
 */
package shop;

public interface Notifier {
	void send(String message);
}
