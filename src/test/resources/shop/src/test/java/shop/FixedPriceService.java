/*
 * Stub that prices every item at 5 and keeps the inherited currency.
 */
package shop;

public class FixedPriceService extends PriceService {
	@Override
	public int price(String item) {
		return 5;
	}
}
