/*
 * Totals one pear through AskedPriceService inside a synchronized block, expecting its price of 6,
 * and then reads the stub's public field asked.
 */
package shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AskTest {
	private final Object lock = new Object();

	@Test
	public void thePriceIsAsked() {
		AskedPriceService service = new AskedPriceService();
		synchronized (lock) {
			assertEquals(6, new Checkout(service).total(Arrays.asList("pear")));
		}
		assertTrue("the price was asked", service.asked);
	}
}
