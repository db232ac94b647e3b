/*
 * Changes the declared type of one variable fragment to a named target type. It edits the parent
 * field declaration or local variable statement directly in the AST.
 */
package ixtatro.refactor.strategy;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class VariableDeclarationFragmentTypeRefactorStrategy implements TypeRefactorStrategy{

	private VariableDeclarationFragment variableDeclaration;
	private String targetTypeBinaryName;
	private AST ast;
	
	public VariableDeclarationFragmentTypeRefactorStrategy(
			AST ast,
			VariableDeclarationFragment variableDeclaration, 
			String targetTypeBinaryName) {
		this.variableDeclaration = variableDeclaration;
		this.targetTypeBinaryName = targetTypeBinaryName;
		this.ast = ast;
	}
	
	
	@Override
	public void refactor() {
		// newName turns a dotted name such as a.b.C into a qualified name, and a name without dots
		// into a simple name. The new node belongs to the stored ast, which must be the AST that
		// owns the fragment, or setType rejects it.
		SimpleType newType = ast.newSimpleType(ast.newName(targetTypeBinaryName));

		// The type lives on the parent declaration, not the fragment, so in a declaration such as
		// A x, y; both x and y get the new type.
		if(variableDeclaration.getParent() instanceof FieldDeclaration) {
			FieldDeclaration fieldDeclaration = (FieldDeclaration) variableDeclaration.getParent();
			fieldDeclaration.setType(newType);
		}else if(variableDeclaration.getParent() instanceof VariableDeclarationStatement){
			VariableDeclarationStatement variableDeclarationStmt = (VariableDeclarationStatement) variableDeclaration.getParent();
			variableDeclarationStmt.setType(newType);
		}else {
			// Other parents, such as a variable declaration expression in a for initializer, are
			// not handled.
			throw new UnsupportedOperationException();
		}
		
	}

}
