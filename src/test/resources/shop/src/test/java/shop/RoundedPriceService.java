/*
 * Prices an item by its character count, adding a step of 2 to counts up to 9 and stepping larger
 * counts down by 2 until they are at most 9.
 */
package shop;

public class RoundedPriceService extends PriceService {
	private int cap = 9;
	private int floor = 1;
	private int step = 2;

	@Override
	public int price(String item) {
		return round(item.length());
	}

	private int round(int price) {
		// For "tea", 3 goes through up to 5; a 12-letter item goes through limit, 12 to 10 to 8.
		return price > cap ? limit(price) : up(price);
	}

	private int up(int price) {
		return limit(price + step);
	}

	private int limit(int price) {
		return price > cap ? limit(price - step) : price < floor ? round(floor) : price;
	}
}
