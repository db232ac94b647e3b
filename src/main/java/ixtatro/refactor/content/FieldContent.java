/*
 * Base for field-related refactor data. Subclass constructors fill in the field's declaration
 * fragment and the owning RefactorContent, and each subclass reports its kind through
 * getFieldType.
 */
package ixtatro.refactor.content;

import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public abstract class FieldContent {
	protected RefactorContent refactorContent;
	protected VariableDeclarationFragment fieldVariableDeclarationFragment;
	
	public abstract FieldType getFieldType();
	
	public RefactorContent getRefactorContent() {
		return refactorContent;
	}
	
	public VariableDeclarationFragment getOriginalField() {
		return fieldVariableDeclarationFragment;
	}
}
