/*
 * Stub that returns 6 for any item and sets asked when it is called.
 */
package shop;

public class AskedPriceService extends PriceService {
	public boolean asked;

	@Override
	public int price(String item) {
		asked = true;
		return 6;
	}
}
