/*
 * Keeps the zone and weight given to its constructor; cost always throws, and its message names
 * both.
 */
package shop;

public class Shipping {
	private final String zone;
	private final int weight;

	public Shipping(String zone, int weight) {
		this.zone = zone;
		this.weight = weight;
	}

	public int cost() {
		throw new UnsupportedOperationException("asks the carrier for " + zone + " and " + weight);
	}
}
