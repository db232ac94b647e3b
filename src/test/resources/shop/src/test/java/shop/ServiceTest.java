/*
 * Checks that after warmUp a WarmPriceService still gives a checkout total of 3 for the single
 * item "apple".
 */
package shop;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ServiceTest {
	@Test
	public void aWarmServiceStillPrices() {
		WarmPriceService service = new WarmPriceService();
		service.warmUp();
		assertEquals(3, new Checkout(service).total(Arrays.asList("apple")));
	}
}
