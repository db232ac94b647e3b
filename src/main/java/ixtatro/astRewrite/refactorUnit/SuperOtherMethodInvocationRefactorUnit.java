/*
 * Turns super.name(args) into mock.name(args) by building a fresh invocation in the stored AST and
 * registering it as the replacement when applyRefactor runs.
 */
package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/*
 * original: super.invocationName(arguments)
 * replacing: mockInstanceName.invocationName(arguments)
 */
public class SuperOtherMethodInvocationRefactorUnit extends SuperMethodInvocationRefactorUnit {
	private final String mockInstanceName;
	private SuperMethodInvocation superMethodInvocation;

	public SuperOtherMethodInvocationRefactorUnit(AST ast, SuperMethodInvocation superMethodInvocation, String mockInstanceName, ASTRewrite astRewrite) {
		super(ast, astRewrite);
		this.mockInstanceName = mockInstanceName;
		this.superMethodInvocation = superMethodInvocation;
	}

	
	@Override
	public void applyRefactor() {
		MethodInvocation replacedMethodInvocation = this.ast.newMethodInvocation();
		// newName accepts a dotted string, so a mock name such as a.b becomes a qualified
		// receiver; with m, super.size(x) becomes m.size(x).
		replacedMethodInvocation.setExpression(ast.newName(this.mockInstanceName));
		
		// copy arguments
		for (Object argument : this.superMethodInvocation.arguments()) {
			// Arguments, and the name below, are copied because the originals are still attached
			// to the super invocation.
			replacedMethodInvocation.arguments().add(ASTNode.copySubtree(replacedMethodInvocation.getAST(), (ASTNode)argument));
		}
		// copy method name
		replacedMethodInvocation.setName((SimpleName) ASTNode.copySubtree(this.ast,this.superMethodInvocation.getName()));
		
		// The whole super invocation is replaced, since it has no receiver slot to swap.
		this.astRewrite.replace(this.superMethodInvocation, replacedMethodInvocation, null);		
	}

}
