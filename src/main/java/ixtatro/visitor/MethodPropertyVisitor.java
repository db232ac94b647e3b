/*
 * Walks a method body and records on its MethodEntity each call with a resolved binding, paired
 * with its declaration node when one is found, and each return statement.
 */
package ixtatro.visitor;

import ixtatro.entity.BindingUtility;
import ixtatro.entity.MethodEntity;
import ixtatro.entity.MethodInvocationEntity;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;

public class MethodPropertyVisitor extends ASTVisitor {
	private MethodEntity methodEntity;
	
	public MethodPropertyVisitor(MethodEntity methodEntity) {
		this.methodEntity = methodEntity;
	}

	@Override
	public boolean visit(MethodInvocation invocation) {
		IMethodBinding invokedMethodBinding = invocation.resolveMethodBinding();
		// Returning false also skips the invocation's subtree, so calls nested in its arguments
		// are not recorded.
		if (invokedMethodBinding == null) {
			return false;
		}
		ASTNode node = BindingUtility.getASTNodeDeclaration(methodEntity.classEntity().typeRoot().getJavaProject(), invokedMethodBinding);
		if(node instanceof AnnotationTypeMemberDeclaration) {
			return false; // no need to add annotation binding
		}
		MethodDeclaration invokedMethodDeclaration = (MethodDeclaration) node;

		// When no declaration node is found, the entity is built without one.
		if (invokedMethodDeclaration == null) {
			methodEntity.addMethodInvocationEntity(new MethodInvocationEntity(methodEntity, invokedMethodBinding, invocation));
		} else {
			methodEntity.addMethodInvocationEntity(new MethodInvocationEntity(methodEntity, invokedMethodBinding, invokedMethodDeclaration, invocation));
		}
		
		return true;
	}
	
	@Override
	public boolean visit(ReturnStatement returnStatement) {
		methodEntity.addReturnStatements(returnStatement);
		return true;
	}
}
