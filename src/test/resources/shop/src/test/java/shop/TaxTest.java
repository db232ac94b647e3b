/*
 * Checks that the FlatTax stub charges 1 on an amount of 50.
 */
package shop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import shop.stubs.FlatTax;

public class TaxTest {
	@Test
	public void aFlatTax() {
		assertEquals(1, new FlatTax().tax(50));
	}
}
