/*
 * Contract for visitors that queue preprocessing refactor units once collect runs.
 */
package ixtatro.astRewrite.refactorUnitCollector;

public interface PreprocessCollector {
	
	void collect();
}
