/*
 * Runs whichever TypeRefactorStrategy it is given, delegating refactor() to it unchanged.
 */
package ixtatro.refactor.strategy;

public class TypeRefactor {
	
	TypeRefactorStrategy refactorStrategy;
	
	public TypeRefactor(TypeRefactorStrategy refactorStrategy) {
		this.refactorStrategy = refactorStrategy;
	}
	
	public void refactor() {
		this.refactorStrategy.refactor();
	}
}
