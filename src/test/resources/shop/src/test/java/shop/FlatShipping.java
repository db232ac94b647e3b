/*
 * Stub that passes a zone built from its weight to Shipping and always costs 4.
 */
package shop;

public class FlatShipping extends Shipping {
	public FlatShipping(int weight) {
		super("zone " + weight + "kg", weight);
	}

	@Override
	public int cost() {
		return 4;
	}
}
