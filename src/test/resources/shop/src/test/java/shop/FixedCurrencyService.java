/*
 * Stub that overrides only currency, returning "USD", and keeps the inherited price.
 */
package shop;

public class FixedCurrencyService extends PriceService {
	@Override
	public String currency() {
		return "USD";
	}
}
