/*
 * Redirects a method invocation onto a named mock instance. applyRefactor either rebuilds the
 * whole call with the mock as receiver or swaps only the existing receiver, depending on whether
 * the call had one.
 */
package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/*
 * original: invocationName(arguments) or expression.invocationName(arguments)
 * revised: mockInstanceName.invocationName(arguments)
 */
public class OmitSuperMethodInvocationRefactorUnit extends SuperMethodInvocationRefactorUnit {
	private final String mockInstanceName;
	private MethodInvocation methodInvocation;

	public OmitSuperMethodInvocationRefactorUnit(AST ast, MethodInvocation superMethodInvocation, String mockInstanceName, ASTRewrite astRewrite) {
		super(ast, astRewrite);
		this.methodInvocation = superMethodInvocation;
		this.mockInstanceName = mockInstanceName;
	}

	
	@Override
	public void applyRefactor() {
		// With mock name m, foo(a, b) has no receiver and is rebuilt as m.foo(a, b), while
		// other.foo(a) keeps its node and only other becomes m.
		if(this.methodInvocation.getExpression() == null){
			// no expression: build a new invocation on the mock instance and replace the whole invocation
			MethodInvocation newMethodInvocation = this.ast.newMethodInvocation();
			newMethodInvocation.setName((SimpleName) ASTNode.copySubtree(this.ast,this.methodInvocation.getName()));
			newMethodInvocation.setExpression((Expression) ASTNode.copySubtree(this.ast, this.ast.newSimpleName(this.mockInstanceName)));
			
			for (Object argument : this.methodInvocation.arguments()) {
				// Arguments are copied because the originals already have a parent and cannot be
				// attached to the new invocation.
				newMethodInvocation.arguments().add(ASTNode.copySubtree(this.ast, (ASTNode)argument));
			}
			
			// The whole invocation is replaced here, since there is no receiver slot to swap.
			this.astRewrite.replace(this.methodInvocation, newMethodInvocation, null);
		} else {
			// replace the expression with new simple name: mock instance name
			this.astRewrite.replace(this.methodInvocation.getExpression(), (Expression) ASTNode.copySubtree(this.methodInvocation.getAST(), this.ast.newSimpleName(this.mockInstanceName)), null);
		}
	}

}
