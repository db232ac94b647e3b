/*
 * Replaces a super call with stubInvo.callRealMethod(), adding a cast when the call initializes a
 * declared variable. applyRefactor builds the new invocation in the stored AST, then chooses
 * between the cast form and the bare call by looking at the super call's parent node.
 */
package ixtatro.astRewrite.refactorUnit;

import java.util.HashMap;

import ixtatro.factory.TypeFactory;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/*
 * original: super.invocationName(arguments)
 * replacing: stubInvo.callRealMethod(), cast to the declared type when it initializes a variable
 */
public class SuperSelfMethodInvocationRefactorUnit extends SuperMethodInvocationRefactorUnit{
	private SuperMethodInvocation superMethodInvocation;
	
	public SuperSelfMethodInvocationRefactorUnit(AST ast, SuperMethodInvocation superMethodInvocation, ASTRewrite astRewrite) {
		super(ast, astRewrite);
		this.superMethodInvocation = superMethodInvocation;
	}

	@Override
	public void applyRefactor() {
		// The replacement takes no arguments, so super.count(a) becomes stubInvo.callRealMethod()
		// and a is dropped.
		MethodInvocation replacedMethodInvocation = this.ast.newMethodInvocation();
		replacedMethodInvocation.setExpression(this.ast.newName("stubInvo"));
		replacedMethodInvocation.setName(this.ast.newSimpleName("callRealMethod"));
		// For a declaration like T v = super.get(); the call becomes a cast of
		// stubInvo.callRealMethod() to a Type that TypeFactory.buildType makes from v's resolved
		// type binding. Any other parent, such as a return or an argument, gets the bare call.
		if(this.superMethodInvocation.getParent().getNodeType() == ASTNode.VARIABLE_DECLARATION_FRAGMENT) {
			VariableDeclarationFragment fragment = (VariableDeclarationFragment)this.superMethodInvocation.getParent();
			CastExpression castExpr = this.ast.newCastExpression();
			castExpr.setType(TypeFactory.buildType(fragment.resolveBinding().getType(), this.ast, new HashMap<>(), true));
			castExpr.setExpression(replacedMethodInvocation);
			this.astRewrite.replace(this.superMethodInvocation, castExpr, null);
		} else {
			this.astRewrite.replace(this.superMethodInvocation, replacedMethodInvocation, null);
		}
	}

}
