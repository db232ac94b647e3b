/*
 * Prices every item at zero by overriding the inherited price method.
 */
package shop;

public class UnusedPriceService extends PriceService {
	@Override
	public int price(String item) {
		return 0;
	}
}
