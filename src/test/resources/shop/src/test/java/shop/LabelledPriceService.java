/*
 * Stub that prices every item at 2 and has a public field label set to "two".
 */
package shop;

public class LabelledPriceService extends PriceService {
	public String label = "two";

	@Override
	public int price(String item) {
		return 2;
	}
}
