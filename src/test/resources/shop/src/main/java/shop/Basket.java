/*
 * Production class whose weigh always throws, so a test needs a subclass that overrides it.
 */
package shop;

import java.util.List;

public class Basket<T> {
	public int weigh(List<? extends T> items) {
		throw new UnsupportedOperationException("asks the scale");
	}
}
