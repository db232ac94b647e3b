/*
 * Gathers refactor units for one method declaration and yields that method as it reads after their
 * edits. getRevisedMethodDeclaration applies each unit to the shared ASTRewrite in the order added
 * and turns the rewrite into text edits on the compilation unit that declares the method. It then
 * reparses to fetch the revised declaration by binding key and undoes the edits. Units take effect
 * only in that call, so all of them must be added first.
 */
package ixtatro.astRewrite.refactorUnit;

import java.util.ArrayList;
import java.util.List;

import ixtatro.entity.TypeEntity;
import ixtatro.ui.utility.CompilationUnitParser;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.text.edits.UndoEdit;

public class PreprocessRefactorUnitCollector {
	
	private List<PreprocessRefactorUnit> preprocessRefactorUnits = new ArrayList<PreprocessRefactorUnit>();
	private ASTRewrite astRewrite;
	private MethodDeclaration originalMethodDeclaration;
	
	private TypeEntity typeEntity;
	
	public PreprocessRefactorUnitCollector(MethodDeclaration originalMethodDeclaration, ASTRewrite astRewrite, TypeEntity typeEntity) {
		this.astRewrite = astRewrite;
		this.originalMethodDeclaration = originalMethodDeclaration;
		this.typeEntity = typeEntity;
	}
	
	public ASTRewrite getASTRewrite() {
		return this.astRewrite;
	}
	public void addPreProcessRefactorUnit(PreprocessRefactorUnit unit) {
		this.preprocessRefactorUnits.add(unit);
	}
	
	public List<PreprocessRefactorUnit> getPreprocessRefactorUnits() {
		return this.preprocessRefactorUnits;
	}
	
	/**
	 * Starts at typeEntity and follows getParentChildClassEntity until a type root contains a
	 * declaration with the method's binding key; returns null if the chain ends without one.
	 */
	private ICompilationUnit findICompilationUnit() {
		TypeEntity cur = typeEntity;
		MethodDeclaration declaration = null;
		while(cur != null) {
			declaration = (MethodDeclaration) CompilationUnitParser.locate((ICompilationUnit)cur.typeRoot(), originalMethodDeclaration.resolveBinding().getKey());
			if(declaration != null) {
				return (ICompilationUnit) cur.typeRoot();
			} else {
				cur = cur.getParentChildClassEntity();
			}
		}
		
		return null;
	}
	
	public MethodDeclaration getRevisedMethodDeclaration() {
		for(PreprocessRefactorUnit unit: this.getPreprocessRefactorUnits()) {
			unit.applyRefactor();
		}
		
		ICompilationUnit compilationUnit = findICompilationUnit();
		MethodDeclaration revisedMethodDeclaration = null;
		
		try {
			// rewriteAST turns every replace and remove registered by the units into one text
			// edit.
			TextEdit te = astRewrite.rewriteAST();
			// apply text changes and reparse
			UndoEdit ue = compilationUnit.applyTextEdit(te, null);
			
			// The method is looked up again by binding key because the original node belongs to
			// the AST from before the edit.
			revisedMethodDeclaration = (MethodDeclaration) CompilationUnitParser.locate(compilationUnit, this.originalMethodDeclaration.resolveBinding().getKey());
			
			// revert the applied text change
			compilationUnit.applyTextEdit(ue, null);
			
		} catch (JavaModelException e1) {
			// On failure the method returns whatever had been located before the exception, or
			// null if the lookup had not run.
			e1.printStackTrace();
		}
		
		return revisedMethodDeclaration;
	}
}
