/*
 * Field content of the CheckerField kind. It pairs a field's declaration fragment with a
 * MethodDeclaration and the owning RefactorContent, all set once in the constructor.
 */
package ixtatro.refactor.content;

import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class CheckerFieldContent extends FieldContent {
	
	/**
	 * Kept as given and never copied or changed here.
	 */
	private MethodDeclaration checkedMethod;
	public CheckerFieldContent(RefactorContent refactorContent, VariableDeclarationFragment fieldVariableDeclarationFragment, MethodDeclaration checkedMethod) {
		this.fieldVariableDeclarationFragment = fieldVariableDeclarationFragment;
		this.checkedMethod = checkedMethod;
		this.refactorContent = refactorContent;
	}
	
	public MethodDeclaration getCheckedMethod() {
		return checkedMethod;
	}
	
	@Override
	public FieldType getFieldType() {
		return FieldType.CheckerField;
	}

}
