/*
 * Weighs two per item plus the size of an empty local list, so two items weigh 4.
 */
package shop;

import java.util.Collections;
import java.util.List;

public class FixedBasket<T> extends Basket<T> {
	@Override
	public int weigh(List<? extends T> items) {
		List<? extends T> weighed = Collections.emptyList();
		return items.size() * 2 + weighed.size();
	}
}
