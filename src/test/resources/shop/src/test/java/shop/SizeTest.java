package shop;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SizeTest {
	@Test
	public void thePriceIsTheSize() {
		int size = 5;
		SizedPriceService service = new SizedPriceService();
		assertEquals(2 * size + 1, new Checkout(service).total(Arrays.asList("apple")));
		assertEquals("letters", service.unit);
	}
}
