/*
 * Stub that prices every item at 2 and adds each priced item to its public list.
 */
package shop;

import java.util.ArrayList;
import java.util.List;

public class RecordingPriceService extends PriceService {
	public List<String> asked = new ArrayList<>();

	@Override
	public int price(String item) {
		asked.add(item);
		return 2;
	}
}
