/*
 * Finds, across a whole compilation unit, each qualified access of the form variable.field where
 * the field is the list field held by the ListFieldContent and the qualifier is the given test
 * child class variable. Each match becomes a FieldAccessRefactorUnit that swaps the access for the
 * content's replacing invocation. The caller constructs the collector and then calls collect,
 * which runs this visitor over the unit and returns the gathered units.
 */
package ixtatro.astRewrite.refactorUnitCollector;

import java.util.ArrayList;
import java.util.List;

import ixtatro.astRewrite.refactorUnit.FieldAccessRefactorUnit;
import ixtatro.refactor.content.ListFieldContent;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

public class ListFieldAccessRefactorUnitCollector extends ASTVisitor {
	private List<FieldAccessRefactorUnit>units;
	private CompilationUnit compilationUnit;
	private VariableDeclarationFragment testChildClassVariable;
	private ListFieldContent content;
	private ASTRewrite astRewrite;
	private ListRewrite listRewrite;
	private MethodDeclaration testMethod;
	public ListFieldAccessRefactorUnitCollector(ASTRewrite astRewrite,CompilationUnit compilationUnit,VariableDeclarationFragment testChildClassVariable,ListFieldContent content,MethodDeclaration testMethod) {
		this.astRewrite=astRewrite;
		this.content=content;
		this.compilationUnit=compilationUnit;
		this.testChildClassVariable=testChildClassVariable;
		units=new ArrayList<>();
		this.testMethod=testMethod;
		// Statement list rewrite of the test method body, taken from the same ASTRewrite that the
		// units receive.
		listRewrite=this.astRewrite.getListRewrite(this.testMethod.getBody(), Block.STATEMENTS_PROPERTY);
	}
	
	public boolean visit(QualifiedName qualifiedName) {
		if(!(qualifiedName.resolveBinding() instanceof IVariableBinding))
			return true; 
		IVariableBinding variableBinding=(IVariableBinding)qualifiedName.resolveBinding();
		// Fields are matched by the binding key of the original field; other qualified names, such
		// as a type-qualified constant, fall through and traversal continues.
		if(variableBinding.getKey().equals(content.getOriginalField().resolveBinding().getKey()))
		{
			// A qualifier like outer.child in outer.child.items is not a SimpleName, so such
			// chains abort the whole collection with an exception instead of being skipped.
			if(qualifiedName.getQualifier().getNodeType()!=ASTNode.SIMPLE_NAME)
			{
				throw new UnsupportedOperationException("Cannot handle multiple qualified name for field to variable refactor");
			}
			else
			{
				SimpleName testChildClassVariableSimpleName=(SimpleName)qualifiedName.getQualifier();
				// Only accesses through the test child class variable itself qualify: child.items
				// becomes a unit, while another.items of the same field is left alone.
				if(this.testChildClassVariable.getName().resolveBinding().equals(testChildClassVariableSimpleName.resolveBinding())) 
				{
					FieldAccessRefactorUnit unit=new FieldAccessRefactorUnit(astRewrite,qualifiedName,content.getReplacingInvocation());
					units.add(unit);
				}
				
			}
		}
		return true;
	}
	
	//walks up to the statement that sits directly in the test method body
	private Statement getMostOutsideStatement(ASTNode node)
	{
		ASTNode cur=node;
		// Climbs parents until the parent is the test method's body block, so the node must lie
		// inside that body; climbing past the root would reach a null parent.
		while(!(cur.getParent().getNodeType()==ASTNode.BLOCK&&((Block)cur.getParent()).equals(this.testMethod.getBody())))
		{
			cur=cur.getParent();
		}
		return (Statement)cur;
	}
	
	
	public List<FieldAccessRefactorUnit>collect()
	{
		this.compilationUnit.accept(this);
		// The list is kept across calls, so calling collect a second time visits the unit again
		// and appends a second set of units.
		return units;
	}

}
