/*
 * Records, for one method, a rewrite of each call whose target MethodTypeUtility classifies as a
 * setter or getter of the refactored type entity. collect walks the method. For each such call,
 * visit gets a replacement node from SetterGetterMethodContent, using the called method's
 * declaration from the type entity's compilation unit. It then adds an
 * InternalSetterGetterMethodInvocationRefactorUnit pairing the call with its replacement to the
 * shared preprocess collector.
 */
package ixtatro.astRewrite.refactorUnitCollector;

import ixtatro.ast.utility.MethodTypeUtility;
import ixtatro.astRewrite.refactorUnit.InternalSetterGetterMethodInvocationRefactorUnit;
import ixtatro.astRewrite.refactorUnit.PreprocessRefactorUnitCollector;
import ixtatro.refactor.content.RefactorContent;
import ixtatro.refactor.content.SetterGetterMethodContent;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * If method invoke to getter setter method that is internal to the test method, 
 * it has to be repaired into instance variable
 *
 */
public class InternalSetterGetterMethodInvocationRefactorUnitCollector extends ASTVisitor implements PreprocessCollector{
	
	MethodDeclaration originalMethodDeclaration;
	RefactorContent refactorContent;
	AST ast;
	protected PreprocessRefactorUnitCollector collector;

	public InternalSetterGetterMethodInvocationRefactorUnitCollector(PreprocessRefactorUnitCollector collector,
		MethodDeclaration originalMethodDeclaration, 
		RefactorContent refactorContent) {
		
		this.collector = collector;
		this.originalMethodDeclaration = originalMethodDeclaration;
		this.refactorContent = refactorContent;
		this.ast = originalMethodDeclaration.getAST();
	}
	
	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		// getMethodDeclaration maps a call on a parameterized instantiation back to the generic
		// declaration, so such calls are classified by the declared method.
		if (MethodTypeUtility.isSetterGetterMethod(
				methodInvocation.resolveMethodBinding().getMethodDeclaration(), this.refactorContent.getTypeEntity())) {
			collector.addPreProcessRefactorUnit(
				new InternalSetterGetterMethodInvocationRefactorUnit(methodInvocation, 
						getReplacingNode(methodInvocation), collector.getASTRewrite()));
		}	
		// Returning true also visits calls inside arguments, so both calls in `setX(getY())` get
		// their own unit.
		return true;
	}
	
	private ASTNode getReplacingNode(MethodInvocation methodInvocation) {
		// findDeclaringNode looks the key up only in this compilation unit and returns null when
		// the method is declared elsewhere, so the setter or getter must be declared there.
		MethodDeclaration methodDeclaration = (MethodDeclaration)refactorContent.getTypeEntity().getCompilationUnit()
				.findDeclaringNode(methodInvocation.resolveMethodBinding().getMethodDeclaration().getKey());
		return SetterGetterMethodContent.generateReplacingNode(methodDeclaration, methodInvocation, this.refactorContent);
	}
	
	@Override
	public void collect() {
		// Units go to the shared collector; nothing is returned.
		originalMethodDeclaration.accept(this);
	}
}
