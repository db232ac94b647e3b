/*
 * Weighs two items through FixedBasket with String as the type argument, expecting 4, which is two
 * per item.
 */
package shop;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class BasketTest {
	@Test
	public void eachItemWeighsTwo() {
		Basket<String> basket = new FixedBasket<String>();
		assertEquals(4, basket.weigh(Arrays.asList("tea", "milk")));
	}
}
