/*
 * Sums the service's price for each item and labels a total with the service's currency, using the
 * service given to the constructor.
 */
package shop;

import java.util.List;

public class Checkout {
	private final PriceService service;

	public Checkout(PriceService service) {
		this.service = service;
	}

	public static Checkout withDiscount() {
		return new Checkout(new DiscountPriceService());
	}

	public int total(List<String> items) {
		int sum = 0;
		for (String item : items) {
			// An empty list gives a total of 0.
			sum += service.price(item);
		}
		return sum;
	}

	public String label(int total) {
		return total + " " + service.currency();
	}
}
