/*
 * A unit whose applyRefactor records nothing, leaving the rewrite unchanged.
 */
package ixtatro.astRewrite.refactorUnit;

public class ReplaceParameterizedToConcreteTypeRefactorUnit extends PreprocessRefactorUnit {
	@Override
	public void applyRefactor() {
		
	}

}
