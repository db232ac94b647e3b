/*
 * Collects, across a whole compilation unit, each qualified access variable.field where the field
 * matches the given field binding and the qualifier is the given test child class variable. Each
 * match becomes a FieldAccessRefactorUnit that replaces the access with a node supplied by the
 * caller. Callers construct it and call collect, which visits the unit once and returns the
 * accumulated list.
 */
package ixtatro.astRewrite.refactorUnitCollector;

import java.util.ArrayList;
import java.util.List;

import ixtatro.astRewrite.refactorUnit.FieldAccessRefactorUnit;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class NewFieldAccessRefactorUnitCollector extends ASTVisitor {
	private List<FieldAccessRefactorUnit>fieldAccessRefactorUnites;
	private IVariableBinding fieldVariableBinding;
	private  CompilationUnit compilationUnit;
	private VariableDeclarationFragment testChildClassVariable;
	private ASTNode replacingVariableASTNode;
	private ASTRewrite astRewrite;
	public NewFieldAccessRefactorUnitCollector(ASTRewrite astRewrite,CompilationUnit compilationUnit,VariableDeclarationFragment testChildClassVariable,IVariableBinding fieldVariableBinding,ASTNode replacingVariableASTNode) {
		this.astRewrite=astRewrite;
		fieldAccessRefactorUnites=new ArrayList<>();
		this.compilationUnit=compilationUnit;
		this.fieldVariableBinding=fieldVariableBinding;
		this.testChildClassVariable=testChildClassVariable;
		this.replacingVariableASTNode=replacingVariableASTNode;
	}
	
	public boolean visit(QualifiedName qualifiedName) {
		if(!(qualifiedName.resolveBinding() instanceof IVariableBinding))
			return true; 
		IVariableBinding variableBinding=(IVariableBinding)qualifiedName.resolveBinding();		
		// Java element equality is a second way to match the field when binding keys differ. It is
		// tried only when both bindings have a Java element, so bindings without one rely on the
		// key alone.
		boolean javaElementEqual=(variableBinding.getJavaElement()!=null&&fieldVariableBinding.getJavaElement()!=null)&&variableBinding.getJavaElement().equals(fieldVariableBinding.getJavaElement());
		if(variableBinding.getKey().equals(fieldVariableBinding.getKey())||javaElementEqual)
		{
			// Multi-part qualifiers such as a.b.field throw rather than being skipped.
			if(qualifiedName.getQualifier().getNodeType()!=ASTNode.SIMPLE_NAME)
			{
				throw new UnsupportedOperationException("Cannot handle multiple qualified name for field to variable refactor");
			}
			else
			{
				SimpleName testChildClassVariableSimpleName=(SimpleName)qualifiedName.getQualifier();
				// Comparing resolved bindings, not text, means a different variable with the same
				// name in another scope does not match.
				if(this.testChildClassVariable.getName().resolveBinding().equals(testChildClassVariableSimpleName.resolveBinding())) 
				{
					FieldAccessRefactorUnit unit=new FieldAccessRefactorUnit(astRewrite,qualifiedName,replacingVariableASTNode);
					fieldAccessRefactorUnites.add(unit);
				}
				
			}
		}
		return true;
	}

	public List<FieldAccessRefactorUnit>collect()
	{
		this.compilationUnit.accept(this);
		// The same list instance is returned and keeps growing if collect is called again.
		return this.fieldAccessRefactorUnites;
	}
}
