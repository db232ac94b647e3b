/*
 * Prices every item at 5 minus the long field discount, so 3 by default.
 */
package shop;

public class DiscountedPriceService extends PriceService {
	public long discount = 2;

	@Override
	public int price(String item) {
		return (int) (-discount + 5);
	}
}
