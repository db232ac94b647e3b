/*
 * Expects a FlatShipping built with 2 to report a cost of 4.
 */
package shop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShippingTest {
	@Test
	public void aFlatCost() {
		assertEquals(4, new FlatShipping(2).cost());
	}
}
