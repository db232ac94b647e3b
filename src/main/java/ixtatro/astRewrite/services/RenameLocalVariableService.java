/*
 * Renames every simple name whose text is in the refactor content's used-variable set by appending
 * "MockVariable". The constructor gathers the names, adding the varargs parameter name when inline
 * content creates its object through a varargs constructor. Each visited match is replaced by a
 * new SimpleName placed into the same child slot of its parent, with handling chosen by the
 * parent's node type. A parent kind without a case throws, so the rename stops instead of leaving
 * a name partly changed.
 */
package ixtatro.astRewrite.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ixtatro.refactor.content.InlineRefactorContent;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class RenameLocalVariableService extends ASTVisitor {

	private RefactorContent refactorContent;

	/**
	 * Names to rename; taken from the refactor content and, for a varargs constructor call in
	 * inline content, extended with the varargs parameter name.
	 */
	private Set<String> usedVariableNames;

	public RenameLocalVariableService(RefactorContent refactorContent) {
		this.refactorContent = refactorContent;
		
		this.usedVariableNames = this.refactorContent.getUsedVariableNames();

		// Add the varargs parameter names of the constructor as well
		if (refactorContent instanceof InlineRefactorContent) {
			if(((InlineRefactorContent) refactorContent).getClassInstanceCreation().resolveConstructorBinding().isVarargs()) { 
				ClassInstanceCreation creation = ((InlineRefactorContent) refactorContent).getClassInstanceCreation();
				// The constructor declaration is looked up by its binding key in the type entity's
				// compilation unit, so the cast requires the constructor to be declared there.
				MethodDeclaration constructorMethodDeclaration = (MethodDeclaration) refactorContent.getTypeEntity()
						.getCompilationUnit().findDeclaringNode(creation.resolveConstructorBinding().getKey());
				for (Object obj : constructorMethodDeclaration.parameters()) {
					SingleVariableDeclaration parameter = (SingleVariableDeclaration) obj;
					if (parameter.isVarargs()) {
						usedVariableNames.add(parameter.getName().toString());
					}
				}
			}
		}
	}

	/**
	 * Example: with "count" in the set, every simple name reading count, in a declaration or a
	 * use, becomes countMockVariable; returning true keeps the visit going into child nodes.
	 */
	public boolean visit(SimpleName simpleName) {
		if (usedVariableNames.contains(simpleName.toString())) {
			AST ast = refactorContent.getAST();
			SimpleName replaceName = ast.newSimpleName(simpleName.toString() + "MockVariable");
			changeName(simpleName, replaceName);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private void changeName(SimpleName originalName, SimpleName replaceName) {
		// ASTNode.equals is identity, so each comparison below finds this exact node in its
		// parent's slots, never another node with the same text.
		ASTNode parentNode = originalName.getParent();

		List<Expression> newArguments = new ArrayList<Expression>();

		Expression expression;
		Assignment assignment;
		PostfixExpression postfixExpression;
		InfixExpression infixExpression;
		ArrayAccess arrayAccess;
		MethodInvocation methodInvocation;
		ClassInstanceCreation classInstanceCreation;
		VariableDeclarationFragment variableDeclarationFragment;
		SingleVariableDeclaration singleVariableDeclaration;
		ReturnStatement returnStatement;

		switch (parentNode.getNodeType()) {
		case ASTNode.VARIABLE_DECLARATION_FRAGMENT:
			variableDeclarationFragment = (VariableDeclarationFragment) parentNode;
			variableDeclarationFragment.setName(replaceName);
			break;
		case ASTNode.SINGLE_VARIABLE_DECLARATION:
			singleVariableDeclaration = (SingleVariableDeclaration) parentNode;
			singleVariableDeclaration.setName(replaceName);
			break;
		case ASTNode.POSTFIX_EXPRESSION:
			postfixExpression = (PostfixExpression) parentNode;
			postfixExpression.setOperand(replaceName);
			break;
		case ASTNode.INFIX_EXPRESSION:
			infixExpression = (InfixExpression) parentNode;
			if (infixExpression.getLeftOperand().equals(originalName)) {
				infixExpression.setLeftOperand(replaceName);
			}
			if (infixExpression.getRightOperand().equals(originalName)) {
				infixExpression.setRightOperand(replaceName);
			}
			// Third and later operands, as in a + b + c.
			for (int i = 0; i < infixExpression.extendedOperands().size(); i++) {
				if (infixExpression.extendedOperands().get(i).equals(originalName)) {
					infixExpression.extendedOperands().set(i, replaceName);
				}
			}

			break;
		case ASTNode.ASSIGNMENT:
			assignment = (Assignment) parentNode;
			if (assignment.getLeftHandSide().equals(originalName)) {
				assignment.setLeftHandSide(replaceName);
			}
			if (assignment.getRightHandSide().equals(originalName)) {
				assignment.setRightHandSide(replaceName);
			}
			break;
		case ASTNode.ARRAY_ACCESS:
			arrayAccess = (ArrayAccess) parentNode;
			// The name must be either the array or the index; anything else throws.
			if (arrayAccess.getArray().equals(originalName)) {
				arrayAccess.setArray(replaceName);
			} else if (arrayAccess.getIndex().equals(originalName)) {
				arrayAccess.setIndex(replaceName);
			} else {
				throw new UnsupportedOperationException("Cannot find original array access name");
			}
			break;
		// Inside a qualified name or a field access only the qualifier is a variable, as in
		// array.length; the field's own name, as in getOrder().price, is kept.
		case ASTNode.QUALIFIED_NAME:
			if (((QualifiedName) parentNode).getQualifier().equals(originalName)) {
				((QualifiedName) parentNode).setQualifier(replaceName);
			}
			break;
		case ASTNode.FIELD_ACCESS:
			if (((FieldAccess) parentNode).getExpression().equals(originalName)) {
				((FieldAccess) parentNode).setExpression(replaceName);
			}
			break;
		// The name fills a single child slot of these parents.
		case ASTNode.CAST_EXPRESSION:
		case ASTNode.PREFIX_EXPRESSION:
		case ASTNode.IF_STATEMENT:
		case ASTNode.CONDITIONAL_EXPRESSION:
			// getLocationInParent gives the exact slot the name fills, so one generic call covers
			// all four of these parent kinds.
			parentNode.setStructuralProperty(originalName.getLocationInParent(), replaceName);
			break;
		case ASTNode.CLASS_INSTANCE_CREATION:
			classInstanceCreation = (ClassInstanceCreation) parentNode;
			// The argument list is rebuilt rather than edited in place: clear detaches the kept
			// arguments so they can be added back, since JDT refuses to add a node that still has
			// a parent.
			for (int i = 0; i < classInstanceCreation.arguments().size(); i++) {
				expression = (Expression) classInstanceCreation.arguments().get(i);
				if (expression.equals(originalName)) {
					newArguments.add(replaceName);
				} else {
					newArguments.add(expression);
				}
			}
			classInstanceCreation.arguments().clear();
			classInstanceCreation.arguments().addAll(newArguments);
			
			break;
		case ASTNode.METHOD_INVOCATION:
			methodInvocation = (MethodInvocation) parentNode;
			// Only the arguments and the receiver are renamed; a method's own name that matches
			// the set is left unchanged here.
			for (int i = 0; i < methodInvocation.arguments().size(); i++) {
				expression = (Expression) methodInvocation.arguments().get(i);
				if (expression.equals(originalName)) {
					newArguments.add(replaceName);
				} else {
					newArguments.add(expression);
				}
			}
			// Unqualified invocations have no expression
			if (originalName.equals(methodInvocation.getExpression())) {
				methodInvocation.setExpression(replaceName);
			}
			methodInvocation.arguments().clear();
			methodInvocation.arguments().addAll(newArguments);
			break;
		case ASTNode.RETURN_STATEMENT:
			returnStatement = (ReturnStatement) parentNode;
			Expression returnExpression = returnStatement.getExpression();
			// With a return as parent, a simple-name expression is the original name itself; any
			// other expression kind throws.
			switch (returnExpression.getNodeType()) {
			case ASTNode.SIMPLE_NAME:
				returnStatement.setExpression(replaceName);
				break;
			default:
				throw new UnsupportedOperationException(
						"Unsupport parent node type for Return Statement parent collision variable: "
								+ parentNode.getClass() + ": " + parentNode.toString());
			}
			break;
		// Any parent kind not listed above throws instead of leaving the name unchanged.
		default:
			throw new UnsupportedOperationException(
					"Unsupport parent node type for collision variable: " + parentNode.getClass() + ": " + parentNode.toString());
		}

	}
}
