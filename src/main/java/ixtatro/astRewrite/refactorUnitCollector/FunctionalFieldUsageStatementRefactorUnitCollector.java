/*
 * Records deletions of every statement in one method that uses a counter, checker or list field.
 * collect walks the original method, and visit(SimpleName) and visit(QualifiedName) test each
 * name's binding key against the refactor content's three field maps. For each match, a
 * DeleteFunctionalFieldUsageRefactorUnit for the enclosing statement goes to the shared preprocess
 * collector, built with that collector's ASTRewrite. Nothing is returned; the units are held by
 * the preprocess collector.
 */
package ixtatro.astRewrite.refactorUnitCollector;

import ixtatro.astRewrite.refactorUnit.DeleteFunctionalFieldUsageRefactorUnit;
import ixtatro.astRewrite.refactorUnit.PreprocessRefactorUnitCollector;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;

public class FunctionalFieldUsageStatementRefactorUnitCollector extends ASTVisitor implements PreprocessCollector {
	
	/**
	 * The method whose body is searched; every recorded unit is built with it.
	 */
	private MethodDeclaration originalMethodDeclaration;
	private RefactorContent refactorContent;
	private PreprocessRefactorUnitCollector preprocessRefactorUnitCollector;

	public FunctionalFieldUsageStatementRefactorUnitCollector(PreprocessRefactorUnitCollector collector, 
			MethodDeclaration originalMethodDeclaration, RefactorContent refactorContent) {
		this.originalMethodDeclaration = originalMethodDeclaration;
		this.refactorContent = refactorContent;
		this.preprocessRefactorUnitCollector = collector;
	}
	
	// Walks up from the usage to the enclosing expression statement and deletes it
	private void deleteUsage(ASTNode node) {
		// Example: `count++;` climbs SimpleName, PostfixExpression, ExpressionStatement, and
		// `this.count = 0;` climbs SimpleName, FieldAccess, Assignment, ExpressionStatement. A
		// usage under any other node, such as a return statement or an infix expression, throws
		// UnsupportedOperationException.
		switch(node.getNodeType()) {
		case ASTNode.ASSIGNMENT:
			deleteUsage(node.getParent());
			break;
		case ASTNode.EXPRESSION_STATEMENT:
			preprocessRefactorUnitCollector.addPreProcessRefactorUnit(
					new DeleteFunctionalFieldUsageRefactorUnit(originalMethodDeclaration, node, 
							preprocessRefactorUnitCollector.getASTRewrite()));
			break;
		case ASTNode.FIELD_ACCESS:
			deleteUsage(node.getParent());
			break;
		// An invocation holding the field as receiver or argument is climbed through, so the whole
		// call statement is deleted.
		case ASTNode.METHOD_INVOCATION:
			deleteUsage(node.getParent());
			break;
		case ASTNode.POSTFIX_EXPRESSION:
			deleteUsage(node.getParent());
			break;
		case ASTNode.PREFIX_EXPRESSION:
			deleteUsage(node.getParent());
			break;
		case ASTNode.SIMPLE_NAME:
			deleteUsage(node.getParent());
			break;
		default:
			throw new UnsupportedOperationException("Cannot handle the given node for deleting functional field usage: "
					+ node.getClass() + "\n" +
					node);
		}
	}
	
	@Override
	public boolean visit(SimpleName simpleName) {
		// Matching is by binding key, so a local variable or parameter that shares a field's name
		// does not match.
		if (this.refactorContent.getCounterFields().containsKey(simpleName.resolveBinding().getKey()) ||
				this.refactorContent.getCheckerFields().containsKey(simpleName.resolveBinding().getKey()) ||
				this.refactorContent.getListFields().containsKey(simpleName.resolveBinding().getKey())) {
			deleteUsage(simpleName);
		}
		return true;
	}
	
	@Override
	public boolean visit(QualifiedName qualifiedName) {
		if (this.refactorContent.getCounterFields().containsKey(qualifiedName.resolveBinding().getKey()) ||
				this.refactorContent.getCheckerFields().containsKey(qualifiedName.resolveBinding().getKey()) ||
				this.refactorContent.getListFields().containsKey(qualifiedName.resolveBinding().getKey())) {
			// Only the direct parent is climbed here, unlike in deleteUsage. For example,
			// `child.count++;` has a PostfixExpression parent, and that expression's statement is
			// deleted; a parent of any other kind records nothing.
			switch (qualifiedName.getParent().getNodeType()) {
			case ASTNode.ASSIGNMENT:
				Assignment assignment = (Assignment)qualifiedName.getParent();
				preprocessRefactorUnitCollector.addPreProcessRefactorUnit(
						new DeleteFunctionalFieldUsageRefactorUnit(originalMethodDeclaration, assignment.getParent(), 
								preprocessRefactorUnitCollector.getASTRewrite()));
				
				break;
			case ASTNode.METHOD_INVOCATION:
				MethodInvocation methodInvocation = (MethodInvocation) qualifiedName.getParent();
				// The invocation's parent is taken as the node to delete, so a call nested in a
				// larger expression deletes that parent rather than a whole statement.
				preprocessRefactorUnitCollector.addPreProcessRefactorUnit(
						new DeleteFunctionalFieldUsageRefactorUnit(originalMethodDeclaration, methodInvocation.getParent(), 
								preprocessRefactorUnitCollector.getASTRewrite()));
				
				break;
			case ASTNode.POSTFIX_EXPRESSION:
				PostfixExpression postfixExpression = (PostfixExpression) qualifiedName.getParent();
				preprocessRefactorUnitCollector.addPreProcessRefactorUnit(
						new DeleteFunctionalFieldUsageRefactorUnit(originalMethodDeclaration, postfixExpression.getParent(), 
								preprocessRefactorUnitCollector.getASTRewrite()));
				
				break;
			}
			// The field's own SimpleName inside is not visited again.
			return false;
		}
		return true;
	}

	@Override
	public void collect() {
		// Only this method's subtree is searched, and units accumulate in the shared collector, so
		// a second call records every deletion again.
		originalMethodDeclaration.accept(this);
	}
}
