/*
 * Keeps the stub in a field that setUp passes to a new Checkout before each test; the test reads
 * the stub's label and totals one pear at 2.
 */
package shop;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class LabelTest {
	private LabelledPriceService service = new LabelledPriceService();
	private Checkout checkout;

	@Before
	public void setUp() {
		checkout = new Checkout(service);
	}

	@Test
	public void theLabelNamesThePrice() {
		assertEquals("two", service.label);
		assertEquals(2, checkout.total(Arrays.asList("pear")));
	}
}
