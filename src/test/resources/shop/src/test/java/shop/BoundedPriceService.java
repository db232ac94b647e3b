/*
 * Prices an item by the length of its name, clamped between the fields low (1) and high (9).
 */
package shop;

public class BoundedPriceService extends PriceService {
	private int low = 1, high = 9;

	@Override
	public int price(String item) {
		return bound(item.length());
	}

	private int bound(int price) {
		return price > high ? high : Math.max(price, low);
	}
}
