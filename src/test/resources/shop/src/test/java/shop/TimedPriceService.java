/*
 * Adds a Clock to the base PriceService; its now method always returns 0.
 */
package shop;

public class TimedPriceService extends PriceService implements Clock {
	@Override
	public long now() {
		return 0L;
	}
}
