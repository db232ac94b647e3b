/*
 * Field content of the CounterField kind. It pairs a field's declaration fragment with a
 * MethodDeclaration and the owning RefactorContent, all set once in the constructor.
 */
package ixtatro.refactor.content;

import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class CounterFieldContent extends FieldContent {
	
	/**
	 * Kept as given and never copied or changed here.
	 */
	private MethodDeclaration countedMethod;
	public CounterFieldContent(RefactorContent refactorContent, VariableDeclarationFragment fieldVariableDeclarationFragment, MethodDeclaration countedMethod) {
		this.fieldVariableDeclarationFragment = fieldVariableDeclarationFragment;
		this.countedMethod = countedMethod;
		this.refactorContent = refactorContent;
	}
	
	public MethodDeclaration getCountedMethod() {
		return countedMethod;
	}
	
	@Override
	public FieldType getFieldType() {
		return FieldType.CounterField;
	}

}
