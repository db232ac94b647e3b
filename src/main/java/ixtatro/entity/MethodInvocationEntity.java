/*
 * Records one method call made from a MethodEntity. It holds the call node, the invoked method's
 * binding and, when built with the four-argument constructor, the invoked method's declaration.
 * Classification follows the invoked method's declaring class, not the caller. So a test method
 * calling a production method yields a production invocation.
 */
package ixtatro.entity;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class MethodInvocationEntity implements FileAttribute {
	private MethodEntity from;
	private MethodInvocation invocationStmt;
	private IMethodBinding invokedMethodBinding;
	private MethodDeclaration invokedMethodDeclaration;

	public MethodInvocationEntity(MethodEntity from, IMethodBinding invokedMethodBinding,
			MethodInvocation invocationStmt) {
		super();
		this.from = from;
		this.invokedMethodBinding = invokedMethodBinding;
		this.invocationStmt = invocationStmt;
	}

	public MethodInvocationEntity(MethodEntity from, IMethodBinding invokedMethodBinding,
			MethodDeclaration invokedMethodDeclaration, MethodInvocation invocationStmt) {
		super();
		this.from = from;
		this.invokedMethodBinding = invokedMethodBinding;
		this.invokedMethodDeclaration = invokedMethodDeclaration;
		this.invocationStmt = invocationStmt;
	}

	public MethodEntity from() {
		return from;
	}

	public MethodInvocation invocationStatement() {
		return invocationStmt;
	}

	public boolean invokedInnerMethods() {
		return false;
	}

	@Override
	public boolean isTest() {
		// Calls into classes not built from source, such as library types, are neither test nor
		// production.
		if (isFromSource())
			return FileUtility.isTest(invokedMethodBinding.getDeclaringClass().getJavaElement().getPath());
		return false;
	}

	@Override
	public boolean isProduction() {
		if (isFromSource())
			return FileUtility.isProduction(invokedMethodBinding.getDeclaringClass().getJavaElement().getPath());
		return false;
	}

	@Override
	public boolean isFromSource() {
		return invokedMethodBinding.getDeclaringClass().isFromSource();
	}
}
