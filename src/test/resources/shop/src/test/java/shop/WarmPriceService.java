/*
 * Prices every item at 3, and its warmUp method does nothing.
 */
package shop;

public class WarmPriceService extends PriceService {
	@Override
	public int price(String item) {
		return 3;
	}

	public void warmUp() {
	}
}
