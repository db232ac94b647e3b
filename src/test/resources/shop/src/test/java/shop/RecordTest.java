/*
 * Totals two items, so the stub's list holds "tea" and "milk", then passes that list to
 * askedAgain.
 */
package shop;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RecordTest {
	@Test
	public void aClearedRecordTakesTheNextItem() {
		RecordingPriceService service = new RecordingPriceService();
		Checkout checkout = new Checkout(service);
		checkout.total(Arrays.asList("tea", "milk"));
		assertEquals(1, askedAgain(service.asked, checkout));
	}

	/**
	 * Clears the list it is given and totals one more item, so the size is 1 only when this is the
	 * list the stub records into.
	 */
	private int askedAgain(List<String> asked, Checkout checkout) {
		asked.clear();
		checkout.total(Arrays.asList("bread"));
		return asked.size();
	}
}
