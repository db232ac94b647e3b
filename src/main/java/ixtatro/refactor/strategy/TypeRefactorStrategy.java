/*
 * Contract for a type change that is applied when refactor() is called.
 */
package ixtatro.refactor.strategy;

public interface TypeRefactorStrategy {
	public void refactor();
}
