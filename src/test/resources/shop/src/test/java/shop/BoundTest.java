/*
 * "watermelons" has 11 letters, above the high bound of 9, so the total is clamped to 9.
 */
package shop;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class BoundTest {
	@Test
	public void aLongItemCostsTheBound() {
		assertEquals(9, new Checkout(new BoundedPriceService()).total(Arrays.asList("watermelons")));
	}
}
