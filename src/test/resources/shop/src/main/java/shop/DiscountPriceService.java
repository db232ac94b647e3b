/*
 * Production subclass that prices every item at 1; Checkout.withDiscount builds it.
 */
package shop;

public class DiscountPriceService extends PriceService {
	@Override
	public int price(String item) {
		return 1;
	}
}
