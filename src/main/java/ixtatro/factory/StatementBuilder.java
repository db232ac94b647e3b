/*
 * Copies a statement into another AST, rewriting calls to methods the analysed class inherits so
 * that they go through a receiver named mockInstance. getStatement first visits the statement, and
 * this visitor flags any method invocation whose declaring class the type entity's binding is
 * subtype-compatible with. A flagged statement is rebuilt through buildStatement; any other is
 * returned as a plain subtree copy. buildStatement recurses only through method invocations and
 * return statements and copies other nodes whole, so calls nested inside other expressions keep
 * their original receivers.
 */
package ixtatro.factory;

import ixtatro.entity.TypeEntity;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.ThisExpression;

public class StatementBuilder extends ASTVisitor {
	private AST ast;
	private Statement originalStatement;

	private TypeEntity typeEntity;

	/**
	 * Set by visit and never cleared, so a second getStatement call still sees the earlier result.
	 */
	private boolean calledSuperMethod;

	public StatementBuilder(AST ast, Statement statement, TypeEntity typeEntity) {
		this.ast = ast;
		this.originalStatement = statement;
		this.typeEntity = typeEntity;
	}

	public boolean visit(MethodInvocation methodInvocation) {
		// if base binding is a subclass of methodInvocation's declared class
		// declare is super method rather than field
		if (typeEntity.typeDeclarationBinding()
				.isSubTypeCompatible(methodInvocation.resolveMethodBinding().getDeclaringClass()))
				calledSuperMethod = true;
		// Returning true lets nested invocations, such as calls used as arguments, be checked as
		// well.
		return true;
	}

	public Statement getStatement() {
		// get into method invocation to check if need to replace callee
		originalStatement.accept(this);
		if (calledSuperMethod)
			return (Statement) buildStatement(originalStatement);
		else
			return (Statement) ASTNode.copySubtree(ast, originalStatement);
	}

	private ASTNode buildStatement(ASTNode original) {
		switch (original.getNodeType()) {
		case ASTNode.METHOD_INVOCATION:
			MethodInvocation originalMethodInvocation = (MethodInvocation) original;
			MethodInvocation methodInvocation = ast.newMethodInvocation();

			// An unqualified or this-qualified call gets mockInstance; a call on another
			// object keeps its receiver.
			if ((originalMethodInvocation.getExpression() == null || originalMethodInvocation.getExpression() instanceof ThisExpression)
					&& typeEntity.typeDeclarationBinding().isSubTypeCompatible(
					originalMethodInvocation.resolveMethodBinding().getDeclaringClass())) {
				// declare is super method
				methodInvocation.setExpression(ast.newSimpleName("mockInstance"));
			} else if (originalMethodInvocation.getExpression() != null) {
				methodInvocation.setExpression(
						(Expression) buildStatement(originalMethodInvocation.getExpression()));
			}
			methodInvocation.setName(
					ast.newSimpleName(originalMethodInvocation.getName().toString()));
			// Arguments go through buildStatement too, so an inherited call passed as an argument
			// is redirected as well.
			for (Object obj : originalMethodInvocation.arguments()) {
				Expression exp = (Expression) obj;
				methodInvocation.arguments().add(buildStatement(exp));
			}
			return methodInvocation;
		case ASTNode.RETURN_STATEMENT:
			ReturnStatement returnStatement = ast.newReturnStatement();
			returnStatement.setExpression(
					(Expression) buildStatement(((ReturnStatement) original).getExpression()));
			return returnStatement;
		default:
			// Every other node type is copied unchanged into the target AST.
			return ASTNode.copySubtree(ast, original);
		}
	}

}
