/*
 * Prices an item by its character count: over 3 letters, twice the count plus one; otherwise the
 * count negated.
 */
package shop;

public class SizedPriceService extends PriceService {
	public String unit = "letters";

	@Override
	public int price(String item) {
		int size = item.toCharArray().length;
		// For example, "tea" prices at -3.
		return size > 3 ? 1 + size + size : -size;
	}
}
