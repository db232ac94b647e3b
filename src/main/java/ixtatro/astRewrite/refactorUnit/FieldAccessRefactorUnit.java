/*
 * Replaces one qualified field-access name with a given node, picking the child slot to replace
 * from the name's parent node. applyRefactor switches on the parent's node type and, for each
 * handled kind, compares the relevant child with the stored name before calling
 * ASTRewrite.replace. Other parent kinds, and a mismatch in the single-slot cases, throw
 * UnsupportedOperationException. The class does not extend PreprocessRefactorUnit, so
 * PreprocessRefactorUnitCollector cannot hold it, and applyRefactor has to be invoked on it
 * directly before the rewrite's edits are computed.
 */
package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * 
 * When the parent ASTNode is QualifiedName, we should check whether its qualifier is the same with the name under analysis.
 * If it is, we should replace it to concrete access name.
 *
 */
public class FieldAccessRefactorUnit {
	private QualifiedName replacedFieldAccessQualifiedName;
	private ASTNode replacingASTNode;
	private ASTRewrite astRewrite;
	
	public FieldAccessRefactorUnit(ASTRewrite astRewrite, QualifiedName replacedFieldAccessQualifiedName, ASTNode replacingASTNode) {
		this.astRewrite = astRewrite;
		this.replacedFieldAccessQualifiedName = replacedFieldAccessQualifiedName;
		this.replacingASTNode = replacingASTNode;
	}

	public void applyRefactor() {
		// The name's parent decides which slot holds it; the equals checks below rely on
		// ASTNode.equals being identity, so they pass only for this exact node, never for a
		// structurally equal copy.
		ASTNode parentNode = replacedFieldAccessQualifiedName.getParent();
		
		// If the parent node is array access, replace the array access node with the concrete mock instance or the generated name
			// Array access: <Array> [<Index>]
		switch(parentNode.getNodeType()) {
		case ASTNode.VARIABLE_DECLARATION_FRAGMENT:
			VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment)parentNode;
			Expression initializerExpression = variableDeclarationFragment.getInitializer();
			
			if(initializerExpression.equals(this.replacedFieldAccessQualifiedName)) {
				this.astRewrite.replace(variableDeclarationFragment.getInitializer(), this.replacingASTNode, null);
			} else {
				throw new UnsupportedOperationException("Initializer of the variable declaration fragment should equals to the replaced node instead of: " + initializerExpression);
			}
			
			break;
		case ASTNode.ARRAY_ACCESS:
			ArrayAccess arrayAccess = (ArrayAccess) parentNode;
			if(arrayAccess.getArray().equals(this.replacedFieldAccessQualifiedName)) {
				// Here the whole ArrayAccess is replaced, not just its array part: with the name
				// Holder.items in Holder.items[0], the expression Holder.items[0] becomes the
				// replacing node and the index is dropped.
				this.astRewrite.replace(arrayAccess, this.replacingASTNode, null);
			} else {
				throw new UnsupportedOperationException("Array of the Array Access should equals to the replaced node instead of: " + arrayAccess.getArray());
			}
			
			break;
		case ASTNode.ASSIGNMENT:
			Assignment assignment = (Assignment) parentNode;
			
			Expression leftAssignmentExpression = assignment.getLeftHandSide();
			Expression rightAssignmentExpression = assignment.getRightHandSide();
			
			// Both sides are tested separately; a node has one parent slot, so at most one of the
			// two replacements is registered, and a miss on both does nothing rather than
			// throwing.
			if(leftAssignmentExpression.equals(this.replacedFieldAccessQualifiedName)) {
				this.astRewrite.replace(leftAssignmentExpression, this.replacingASTNode, null);
			}
			
			if(rightAssignmentExpression.equals(this.replacedFieldAccessQualifiedName)) {
				this.astRewrite.replace(rightAssignmentExpression, this.replacingASTNode, null);
			}
			
			break;
		case ASTNode.INSTANCEOF_EXPRESSION:
			InstanceofExpression instanceofExpression = (InstanceofExpression) parentNode;
			Expression leftInstanceofExpression = instanceofExpression.getLeftOperand();
			
			if(leftInstanceofExpression.equals(this.replacedFieldAccessQualifiedName)) {
				this.astRewrite.replace(leftInstanceofExpression, this.replacingASTNode, null);
			} else {
				throw new UnsupportedOperationException("Left side of instanceof Expression should equals to the replaced node instead of: " + leftInstanceofExpression);
			}
			
			break;
		case ASTNode.QUALIFIED_NAME:
			QualifiedName qualifiedName = (QualifiedName) parentNode;
			
			Expression nameQualifier = qualifiedName.getQualifier();
			if(nameQualifier.equals(this.replacedFieldAccessQualifiedName)) {
				// With the stored name a.b inside a.b.c, only the qualifier is replaced, giving
				// the replacing node followed by .c.
				this.astRewrite.replace(nameQualifier, this.replacingASTNode, null);
			} else {
				throw new UnsupportedOperationException("Qualifier of the qualified name should equals to the replaced node instead of: " + nameQualifier);
			}
			
			break;
		case ASTNode.INFIX_EXPRESSION:
			/*
			 * For infix expression: replace the operand that equals the replaced name with the replacing node
			 */
			InfixExpression infixExpression = (InfixExpression) parentNode;
			Expression leftInfixExpression = infixExpression.getLeftOperand();
			Expression rightInfixExpression = infixExpression.getRightOperand();
			
			// As in the assignment case, a miss on both operands is silent rather than an error.
			if(leftInfixExpression.equals(this.replacedFieldAccessQualifiedName)) {
				this.astRewrite.replace(leftInfixExpression, this.replacingASTNode, null);
			}
			if(rightInfixExpression.equals(this.replacedFieldAccessQualifiedName)) {
				this.astRewrite.replace(rightInfixExpression, this.replacingASTNode, null);
			}
			break;
		case ASTNode.METHOD_INVOCATION:
			MethodInvocation methodInvocation = (MethodInvocation) parentNode;
			
			Expression methodInvocationExpression = methodInvocation.getExpression();
			// An unqualified call such as foo(x) has a null expression, hence the null check
			// before comparing.
			if(methodInvocationExpression != null && methodInvocationExpression.equals(this.replacedFieldAccessQualifiedName)) {
				this.astRewrite.replace(methodInvocationExpression, this.replacingASTNode, null);
			}
			// arguments() is a raw list, so each element is cast; any argument matching the name
			// is replaced.
			for(Object obj: methodInvocation.arguments()){
				Expression argumentExpression = (Expression) obj;
				if(argumentExpression.equals(this.replacedFieldAccessQualifiedName)) {
					this.astRewrite.replace(argumentExpression, this.replacingASTNode, null);
				}
			}
			break;
		default: 
			// Reached for any parent kind not listed above, such as a return statement or a cast
			// expression.
			throw new UnsupportedOperationException("Cannot handle replacing field access to variable for the parent node type: " + parentNode.getClass() + ", " + parentNode );
		}
	}
}
