/*
 * Expects the single item "tea" to total 6: the factor 3 times the default multiplier 2.
 */
package shop;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ScaleTest {
	@Test
	public void aScaledPrice() {
		assertEquals(6, new Checkout(new ScaledPriceService(3)).total(Arrays.asList("tea")));
	}
}
