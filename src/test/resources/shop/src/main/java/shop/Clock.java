/*
 * Interface whose single method, now, returns a long.
 */
package shop;

public interface Clock {
	long now();
}
