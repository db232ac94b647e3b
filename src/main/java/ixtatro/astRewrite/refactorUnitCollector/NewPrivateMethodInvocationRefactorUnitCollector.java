/*
 * Walks one method declaration and handles each call to a method that MethodTypeUtility classifies
 * as a new private method of the type entity. For each such call it asks that method's
 * NewPrivateMethodContent for a replacing invocation and queues a
 * NewPrivateMethodInvocationRefactorUnit on the shared PreprocessRefactorUnitCollector. collect
 * starts the walk, and units are built with the collector's ASTRewrite, so all preprocessing units
 * edit through one rewrite.
 */
package ixtatro.astRewrite.refactorUnitCollector;

import ixtatro.ast.utility.MethodTypeUtility;
import ixtatro.astRewrite.refactorUnit.NewPrivateMethodInvocationRefactorUnit;
import ixtatro.astRewrite.refactorUnit.PreprocessRefactorUnitCollector;
import ixtatro.entity.TypeEntity;
import ixtatro.refactor.content.NewPrivateMethodContent;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class NewPrivateMethodInvocationRefactorUnitCollector extends ASTVisitor implements PreprocessCollector{
	private TypeEntity typeEntity;
	private RefactorContent refactorContent;
	private MethodDeclaration originalMethodDeclaration;
	protected PreprocessRefactorUnitCollector collector;
	public NewPrivateMethodInvocationRefactorUnitCollector(PreprocessRefactorUnitCollector collector,MethodDeclaration originalMethodDeclaration, RefactorContent refactorContent) {
		this.collector=collector;
		this.typeEntity=refactorContent.getTypeEntity();
		this.originalMethodDeclaration=originalMethodDeclaration;
		this.refactorContent=refactorContent;
	}
	
	/**
	 * With this constructor refactorContent stays null, and that null is what visit passes to
	 * getReplacingMethodInvocation.
	 */
	public NewPrivateMethodInvocationRefactorUnitCollector(PreprocessRefactorUnitCollector collector,MethodDeclaration originalMethodDeclaration,TypeEntity childClassEntity) {
		this.collector=collector;
		this.typeEntity=childClassEntity;
		this.originalMethodDeclaration=originalMethodDeclaration;
	}
	
	public boolean visit(MethodInvocation methodInvocation) {
		if(MethodTypeUtility.isNewPrivateMethod(methodInvocation.resolveMethodBinding(), this.typeEntity))
		{
			// The content is looked up by the invoked method's binding key, so each overload has
			// its own entry.
			NewPrivateMethodContent content=typeEntity.getNewPrivateMethodContent(methodInvocation.resolveMethodBinding().getKey());
			MethodInvocation replacingInvocation=content.getReplacingMethodInvocation(methodInvocation, refactorContent);
			// Text comparison drops no-op rewrites: if the replacement prints the same as the
			// original call, no unit is queued.
			if(!(methodInvocation.toString().equals(replacingInvocation.toString())))
			{
				collector.addPreProcessRefactorUnit(new NewPrivateMethodInvocationRefactorUnit(methodInvocation, replacingInvocation, collector.getASTRewrite()));
			}
		}
		return true;
	}

	@Override
	public void collect() {
		this.originalMethodDeclaration.accept(this);
	}

}
