/*
 * Checks that SizedPriceService charges a five-letter item twice its size plus one, and that its
 * unit is "letters".
 */
package shop;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SizeTest {
	@Test
	public void thePriceIsTheSize() {
		int size = 5;
		// "apple" has 5 letters, giving 2 × 5 + 1 = 11.
		int length = 2 * size + 1;
		SizedPriceService service = new SizedPriceService();
		assertEquals(length, new Checkout(service).total(Arrays.asList("apple")));
		assertEquals("letters", service.unit);
	}
}
