/*
 * Places an order through ClosedNotifier; "placed" is not empty, so IllegalStateException is
 * expected.
 */
package shop;

import org.junit.Test;

public class OrderTest {
	@Test(expected = IllegalStateException.class)
	public void placingFailsWhenClosed() {
		new Order(new ClosedNotifier()).place();
	}
}
