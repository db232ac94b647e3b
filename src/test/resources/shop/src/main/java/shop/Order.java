/*
 * Each call to place sends the message "placed" through the notifier given to the constructor.
 */
package shop;

public class Order {
	private final Notifier notifier;

	public Order(Notifier notifier) {
		this.notifier = notifier;
	}

	public void place() {
		notifier.send("placed");
	}
}
