/*
 * Holds two values in final fields; instances are made only through of.
 */
package ixtatro.ui.utility;

public class Pair<L, R> {
	private final L left;
	private final R right;

	private Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public static <L, R> Pair<L, R> of(L left, R right) {
		return new Pair<>(left, right);
	}
}
