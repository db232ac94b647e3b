/*
 * Parent of most stubs: price always throws, while currency returns "EUR".
 */
package shop;

public class PriceService {
	public int price(String item) {
		throw new UnsupportedOperationException("asks the price server");
	}

	public String currency() {
		return "EUR";
	}
}
