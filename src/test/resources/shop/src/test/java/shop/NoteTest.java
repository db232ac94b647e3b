/*
 * Creates a new stub on each pass of a for loop that follows an empty-list check; each pass reads
 * the stub's note and calls price directly, expecting 3 for each of the two items.
 */
package shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NoteTest {
	@Test
	public void eachItemIsNoted() {
		List<String> items = Arrays.asList("tea", "milk");
		if (items.isEmpty()) {
			fail("no items");
		}
		for (String item : items) {
			NotedPriceService service = new NotedPriceService();
			assertEquals("noted", service.note);
			assertEquals(3, service.price(item));
		}
	}
}
