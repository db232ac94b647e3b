/*
 * Tax stub that sets its rate to 0 but returns 1 for any amount.
 */
package shop.stubs;

import shop.Tax;

public class FlatTax extends Tax {
	public FlatTax() {
		setRate(0);
	}

	@Override
	public int tax(int amount) {
		return 1;
	}
}
