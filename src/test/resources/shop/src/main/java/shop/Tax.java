/*
 * Integer percentage: with the default rate of 10, tax(55) is 550 / 100 = 5; the protected setRate
 * changes the rate.
 */
package shop;

public class Tax {
	private int rate = 10;

	public int tax(int amount) {
		return amount * rate / 100;
	}

	protected void setRate(int rate) {
		this.rate = rate;
	}
}
