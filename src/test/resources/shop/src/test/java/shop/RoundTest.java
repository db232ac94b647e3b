/*
 * Totals "tea" and "watermelons" through RoundedPriceService and expects the two rounded prices to
 * sum to 14.
 */
package shop;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class RoundTest {
	@Test
	public void aPriceIsRoundedUpToTheCap() {
		assertEquals(14, new Checkout(new RoundedPriceService()).total(Arrays.asList("tea", "watermelons")));
	}
}
