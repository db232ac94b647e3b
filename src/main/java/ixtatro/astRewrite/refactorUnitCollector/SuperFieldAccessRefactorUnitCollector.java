/*
 * Walks one method declaration and redirects field accesses to the mock instance. Each simple or
 * qualified name bound to a field whose declaring class the type entity is subtype-compatible with
 * gets a SuperFieldAccessRefactorUnit, which replaces it with mockInstance.fieldName. Units are
 * queued on the shared PreprocessRefactorUnitCollector with its ASTRewrite, and collect starts the
 * walk.
 */
package ixtatro.astRewrite.refactorUnitCollector;

import ixtatro.astRewrite.refactorUnit.PreprocessRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnit.SuperFieldAccessRefactorUnit;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;

public class SuperFieldAccessRefactorUnitCollector extends ASTVisitor implements PreprocessCollector{
	MethodDeclaration originalMethodDeclaration;
	RefactorContent refactorContent;
	AST ast;
	protected PreprocessRefactorUnitCollector collector;
	public SuperFieldAccessRefactorUnitCollector(PreprocessRefactorUnitCollector collector,MethodDeclaration originalMethodDeclaration,RefactorContent refactorContent) {
		this.collector=collector;
		this.originalMethodDeclaration=originalMethodDeclaration;
		this.refactorContent=refactorContent;
		this.ast=originalMethodDeclaration.getAST();
	}
	
	//qualifies fields declared in a super type with the mock instance name
	public boolean visit(SimpleName simpleName) {
		if(simpleName.resolveBinding() instanceof IVariableBinding)
		{
			IVariableBinding binding=(IVariableBinding)simpleName.resolveBinding();	
			// With a mock instance name of mock, a field count declared in the type or one of its
			// super types turns into mock.count.
			if(refactorContent.getTypeEntity().typeDeclarationBinding().isSubTypeCompatible(binding.getDeclaringClass()))
			{
				// The name is copied into the target AST because a node already in the tree cannot
				// be given a second parent.
				QualifiedName replacingNode=ast.newQualifiedName(ast.newSimpleName(this.refactorContent.getMockInstanceName()), (SimpleName)ASTNode.copySubtree(ast, simpleName));
				collector.addPreProcessRefactorUnit(new SuperFieldAccessRefactorUnit(simpleName,replacingNode,collector.getASTRewrite()));
			}
			
		}
		return true;
	}
	public boolean visit(QualifiedName qualifiedName) {
		if(qualifiedName.resolveBinding() instanceof IVariableBinding)
		{
			IVariableBinding binding=(IVariableBinding)qualifiedName.resolveBinding();	
			if(refactorContent.getTypeEntity().typeDeclarationBinding().isSubTypeCompatible(binding.getDeclaringClass()))
			{
				// Only the last segment is kept, so other.count becomes mock.count and the
				// original qualifier is dropped.
				QualifiedName replacingNode=ast.newQualifiedName(ast.newSimpleName(this.refactorContent.getMockInstanceName()), (SimpleName)ASTNode.copySubtree(ast, qualifiedName.getName()));
				collector.addPreProcessRefactorUnit(new SuperFieldAccessRefactorUnit(qualifiedName,replacingNode,collector.getASTRewrite()));
			}
			
		}
		// Returning true lets the qualified name's own simple-name parts reach visit(SimpleName)
		// as well.
		return true;
	}
	
	@Override
	public void collect() {
		this.originalMethodDeclaration.accept(this);
	}
	
	

}
