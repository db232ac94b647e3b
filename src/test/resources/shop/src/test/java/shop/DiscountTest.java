/*
 * One item priced at -2 + 5 = 3 gives a total of 3; the test then reads the stub's public field
 * discount.
 */
package shop;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DiscountTest {
	@Test
	public void aDiscountIsTakenOff() {
		DiscountedPriceService service = new DiscountedPriceService();
		assertEquals(3, new Checkout(service).total(Arrays.asList("tea")));
		assertEquals(2, service.discount);
	}
}
