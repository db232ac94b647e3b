/*
 * Uses FixedPriceService directly and through an anonymous subclass, and FixedCurrencyService
 * through a list whose element type is the stub.
 */
package shop;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CheckoutTest {
	@Test
	public void totalAddsThePriceOfEachItem() {
		Checkout checkout = new Checkout(new FixedPriceService());
		// Two items at 5 each give 10.
		assertEquals(10, checkout.total(Arrays.asList("apple", "pear")));
	}

	@Test
	public void totalOfACheaperService() {
		// The anonymous subclass overrides price to return 1, so the two items total 2.
		Checkout checkout = new Checkout(new FixedPriceService() {
			@Override
			public int price(String item) {
				return 1;
			}
		});
		assertEquals(2, checkout.total(Arrays.asList("apple", "pear")));
	}

	@Test
	public void labelNamesTheCurrency() {
		// The list's element type is the stub class itself.
		List<FixedCurrencyService> services = new ArrayList<>();
		services.add(new FixedCurrencyService());
		assertEquals("3 USD", new Checkout(services.get(0)).label(3));
	}
}
