/*
 * Swaps one method invocation for another prepared invocation on the inherited ASTRewrite when
 * applyRefactor runs, as one of the units PreprocessRefactorUnitCollector applies in order.
 */
package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class NewPrivateMethodInvocationRefactorUnit extends PreprocessRefactorUnit {
	private MethodInvocation originalMethodInvocation;
	private MethodInvocation replacingMethodInvocation;
	public NewPrivateMethodInvocationRefactorUnit(MethodInvocation originalMethodInvocation, MethodInvocation replacingMethodInvocation, ASTRewrite astRewrite) {
		// Sets the inherited field, which is the rewrite that applyRefactor records on.
		this.astRewrite = astRewrite;
		this.originalMethodInvocation = originalMethodInvocation;
		this.replacingMethodInvocation = replacingMethodInvocation;
	}
	@Override
	public void applyRefactor() {
		this.astRewrite.replace(this.originalMethodInvocation, this.replacingMethodInvocation, null);

	}

}
