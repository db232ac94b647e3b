/*
 * Walks one method declaration and, for each simple name that refers to a source-declared field
 * listed in the refactor content's field-to-variable map, queues a
 * ReplaceFieldToVariableRefactorUnit. That unit swaps the name for the mapped variable node. The
 * map is keyed by the binding key of the field's declaration fragment, and the check runs per
 * fragment. Units go to the shared PreprocessRefactorUnitCollector and use its ASTRewrite; collect
 * starts the walk.
 */
package ixtatro.astRewrite.refactorUnitCollector;

import ixtatro.astRewrite.refactorUnit.PreprocessRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnit.ReplaceFieldToVariableRefactorUnit;
import ixtatro.refactor.content.FieldVariablePairContent;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.internal.core.ResolvedSourceField;

public class ReplaceFieldToVariableRefactorUnitCollector extends ASTVisitor implements PreprocessCollector{
	MethodDeclaration originalMethodDeclaration;
	RefactorContent refactorContent;
	AST ast;
	protected PreprocessRefactorUnitCollector collector;
	public ReplaceFieldToVariableRefactorUnitCollector(PreprocessRefactorUnitCollector collector,MethodDeclaration originalMethodDeclaration,RefactorContent refactorContent) {
		this.collector=collector;
		this.originalMethodDeclaration=originalMethodDeclaration;
		this.refactorContent=refactorContent;
		this.ast=originalMethodDeclaration.getAST();
	}
	
	/**
	 * This constructor leaves refactorContent unset, while visit reads it for every source field
	 * name it reaches.
	 */
	public ReplaceFieldToVariableRefactorUnitCollector(PreprocessRefactorUnitCollector collector,MethodDeclaration originalMethodDeclaration) {
		this.collector=collector;
		this.originalMethodDeclaration=originalMethodDeclaration;
		this.ast=originalMethodDeclaration.getAST();
	}
	//replaces simple names of source fields that are mapped to a replacing variable
	public boolean visit(SimpleName simpleName) {
		if(!(simpleName.resolveBinding() instanceof IVariableBinding))
			return true;
		IVariableBinding variableBinding=(IVariableBinding)simpleName.resolveBinding();
		// Only variables whose Java element is a ResolvedSourceField pass, so locals, parameters
		// and fields without source are skipped.
		if(!(variableBinding.getJavaElement() instanceof ResolvedSourceField))
			return true;
		// Enum constants are left as written even when declared in source.
		if(variableBinding.isEnumConstant())
			return true;
		
		ResolvedSourceField field=(ResolvedSourceField)variableBinding.getJavaElement();
		// Looks up the declaration inside the same compilation unit as the name; a field declared
		// in another file gives null and is skipped.
		FieldDeclaration fieldDeclaration=(FieldDeclaration)field.findNode((CompilationUnit)simpleName.getRoot());
		if(fieldDeclaration==null)
			return true;
		// One declaration can hold several fragments, as in int a, b; each is checked so that only
		// the fragment the name refers to produces a unit.
		for(Object fragmentObject:fieldDeclaration.fragments()) 
		{
			VariableDeclarationFragment originalFieldDeclarationfragment=(VariableDeclarationFragment)fragmentObject;
			String key=originalFieldDeclarationfragment.resolveBinding().getKey();
			// Both sides go through getVariableDeclaration, so a field reached through a
			// parameterized instance of its class still compares equal to its generic declaration.
			if(refactorContent.getFieldToVariableMapRelation().containsKey(key)&&originalFieldDeclarationfragment.resolveBinding().getVariableDeclaration().getKey().equals(variableBinding.getVariableDeclaration().getKey()))
			{
				FieldVariablePairContent pair=refactorContent.getFieldToVariableMapRelation().get(key);
				ASTNode replacingVariableASTNode=pair.getReplacingVariableASTNode();
				ReplaceFieldToVariableRefactorUnit unit =new ReplaceFieldToVariableRefactorUnit(simpleName, replacingVariableASTNode, collector.getASTRewrite());
				collector.addPreProcessRefactorUnit(unit);
			}
		}
		
		return true;
	}
	
	@Override
	public void collect() {
		this.originalMethodDeclaration.accept(this);
	}
	
	

}
