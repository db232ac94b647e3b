/*
 * Prices every item at one fixed amount: the constructor's factor times its second argument, which
 * defaults to 2.
 */
package shop;

public class ScaledPriceService extends PriceService {
	private final int factor;

	public ScaledPriceService(int factor) {
		this(factor, 2);
	}

	public ScaledPriceService(int factor, int times) {
		int scaled = factor * times;
		this.factor = scaled;
	}

	@Override
	public int price(String item) {
		return factor;
	}
}
