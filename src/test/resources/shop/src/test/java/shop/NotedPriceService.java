/*
 * Stub that prices every item at 3 and has a public field note set to "noted".
 */
package shop;

public class NotedPriceService extends PriceService {
	public String note = "noted";

	@Override
	public int price(String item) {
		return 3;
	}
}
