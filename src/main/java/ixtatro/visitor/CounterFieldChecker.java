/*
 * Decides whether an int field acts as a counter. In the refactored type, exactly one method may
 * touch it, and only once, as an increment by one. Outside that type, it may be read only as an
 * argument to assertEquals calls. The constructor gathers the field's callers once, and
 * isCounterField runs three checks in order, stopping at the first failure. checkInvolvedMethods
 * and checkInvokedMethod share that caller set but split it by declaring type. The first also
 * records the method it inspects, so getFieldContent can package that method with the field.
 */
package ixtatro.visitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ixtatro.ast.utility.MethodCallHierarchy;
import ixtatro.refactor.content.CounterFieldContent;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;
import org.eclipse.jdt.internal.core.ResolvedSourceMethod;

public class CounterFieldChecker extends ASTVisitor{
	private static final String JunitAssertionKey = "Lorg/junit/Assert;.assertEquals(JJ)V";
	private static final String JunitAssertionName = "assertEquals";
	private VariableDeclarationFragment fieldVariableDeclarationFragment;
	private RefactorContent refactorContent;
	/**
	 * Collects the assertEquals statements found by checkInvokedMethod; entries added before a
	 * later reference fails are kept.
	 */
	private List<ExpressionStatement> assertionMethodInvocationExpressionStatement;
	private MethodDeclaration checkedMethodDeclaration;
	/**
	 * Members that reference the field, filled once by the constructor; both caller checks iterate
	 * it again.
	 */
	private Set<IMember> callers;

	public CounterFieldChecker(VariableDeclarationFragment fieldVariableDeclarationFragment,
			RefactorContent refactorContent) {
		super();
		this.fieldVariableDeclarationFragment = fieldVariableDeclarationFragment;
		this.refactorContent = refactorContent;
		this.assertionMethodInvocationExpressionStatement = new ArrayList<>();
		// Callers are computed here, so creating a checker already queries the call hierarchy and
		// can throw UnsupportedOperationException for an unsupported caller kind.
		this.initializeCallers();
	}
	
	private void initializeCallers() {
		this.callers = FieldCheckerUtil.initializeCallers(this.fieldVariableDeclarationFragment);
	}
	
	/**
	 * checkedMethodDeclaration is null until isCounterField reaches validUsedInFirstLayer. After
	 * that it holds the last method examined, even if that method failed.
	 */
	public CounterFieldContent getFieldContent () {
		return new CounterFieldContent(this.refactorContent, this.fieldVariableDeclarationFragment, this.checkedMethodDeclaration);
	}
	
	/**
	 * A non-int field returns false before any caller is parsed, and checkInvokedMethod runs only
	 * after the single in-type method has passed.
	 */
	public boolean isCounterField () {
		if (!this.checkFieldType()) {
			return false;
		}
		if (!this.checkInvolvedMethods()) {
			return false;
		}		
		if (!this.checkInvokedMethod()) {
			return false;
		}
		return true;
	}
		
	private boolean checkFieldType () {
		// Compares the resolved type name with the primitive int, so an Integer or long field
		// fails here.
		return this.fieldVariableDeclarationFragment.resolveBinding().getType().getQualifiedName().equals("int");
	}
	
	/**
	 * Callers declared in other types are ignored here. The result is true only when exactly one
	 * caller belongs to the refactored type and passes validUsedInFirstLayer; zero or two such
	 * callers give false. A caller that is not a ResolvedSourceMethod, including an Initializer
	 * accepted by FieldCheckerUtil, raises UnsupportedOperationException.
	 */
	private boolean checkInvolvedMethods () {
		int involvedMethods = 0;
		for (IMember caller : this.callers) {
			CompilationUnit cu = MethodCallHierarchy.getCompilationUnit(this.refactorContent.getTypeEntity().typeRoot().getJavaProject(), caller);
			if (caller instanceof ResolvedSourceMethod) {
				ResolvedSourceMethod resolvedSourceMethod = (ResolvedSourceMethod) caller;
				// findDeclaringNode looks the key up in the caller's compilation unit, and the
				// cast expects it to yield a method declaration.
				MethodDeclaration node = (MethodDeclaration) cu.findDeclaringNode(resolvedSourceMethod.getKey());
				// only methods declared in the refactored type are counted
				if (node.resolveBinding().getDeclaringClass().getKey().equals(this.refactorContent.getTypeEntity().typeDeclarationBinding().getKey())) {				
					involvedMethods++;
					if (!validUsedInFirstLayer(node)) {
						return false;
					}
				}
				
			}
			else {
				throw new UnsupportedOperationException( "Cannot handle caller that is not ResolvedSourceMethod type: " + caller.getClass() + ", " + caller);
			}
		}
		// Example: an increment() doing count++ is the one involved method and gives true; if a
		// reset() also sets count = 0, reset fails validUsedInFirstLayer and the loop returns
		// false at once.
		if (involvedMethods == 1) {
			return true;
		}
		return false;
	}
	
	private boolean validUsedInFirstLayer (MethodDeclaration involvedMethodDeclaration) {
		this.checkedMethodDeclaration = involvedMethodDeclaration;
		// The anonymous visitor may only capture effectively final locals, so the reference count
		// and the validity flag live in one-element arrays it can mutate.
		final int[] counter = new int[1];
		final boolean[] validUsage = new boolean[] {true};
		// Counts references to the field in the method's straight-line code; the branch, loop,
		// catch and lambda visits return false, so references nested in those constructs are
		// neither counted nor checked.
		ASTVisitor visitor = new ASTVisitor() {

			// Judges a reference by its parent node: a postfix must be ++, a this-qualified access
			// defers to its own parent, and an assignment must be += with the literal 1. Any other
			// parent, such as a prefix or a return, leaves the flag unchanged.
			private void validUsage (ASTNode node) {
				switch (node.getNodeType()) {
				case ASTNode.POSTFIX_EXPRESSION:
					PostfixExpression postfixExpression = (PostfixExpression) node;
					if (!postfixExpression.getOperator().equals(PostfixExpression.Operator.INCREMENT)) {
						validUsage[0] = false;
					}
					break;
				case ASTNode.FIELD_ACCESS:
					validUsage (node.getParent());
					break;
				case ASTNode.EXPRESSION_STATEMENT:				
					break;
			    case ASTNode.ASSIGNMENT:
			    	Assignment assignment = (Assignment) node;
			    	if (assignment.getOperator().equals(Assignment.Operator.PLUS_ASSIGN)) {
			    		if (assignment.getRightHandSide() == null 
			    				|| assignment.getRightHandSide().getNodeType() != ASTNode.NUMBER_LITERAL) {
			    			validUsage[0] = false;
			    		}
			    		else {
			    			NumberLiteral number = (NumberLiteral) assignment.getRightHandSide();
			    			// The token is compared as text, so 1L or 0x1 fails just as a right
			    			// side like step does.
			    			if (! number.getToken().equals("1")) {
			    				validUsage[0] = false;
			    			}			    			
			    		}
			    	}
			    	else {
			    		validUsage[0] = false;
			    	}
			    	break;
				default:
					break;
				}
			}
			
			@Override
			public boolean visit(SimpleName simpleName) {
				// A label name has no binding.
				if (simpleName.resolveBinding() != null && simpleName.resolveBinding().isEqualTo(fieldVariableDeclarationFragment.resolveBinding())) {
					validUsage (simpleName.getParent());
					counter[0]++;
				}
				return true;
			}

			@Override
			public boolean visit(CatchClause catchClause) {
				//Skip catch clause
				return false;
			}

			@Override
			public boolean visit(DoStatement doStmt) {
				//Skip do Statements
				return false;
			}

			@Override
			public boolean visit(EnhancedForStatement enhancedForStmt) {
				//Skip enhanced for Statements
				return false;
			}

			@Override
			public boolean visit(IfStatement ifStmt) {
				//Skip if statement
				return false;
			}
			
			@Override
			public boolean visit(ForStatement forStmt) {
				//Skip for statements
				return false;
			}

			@Override
			public boolean visit(LambdaExpression lambdaExpression) {
				//Skip Lambda expression
				return false;
			}

			@Override
			public boolean visit(SwitchStatement switchStmt) {
				//Skip Switch Statement
				return false;
			}

			@Override
			public boolean visit(WhileStatement whileStmt) {
				//Skip while statement
				return false;
			}
			
		};
		involvedMethodDeclaration.accept(visitor);
		// Example: count++; alone gives counter 1 and passes, while count++; count++; gives
		// counter 2 and fails even though both usages are valid.
		if (counter[0] == 1 && validUsage[0] == true) {
			return true;
		}
		return false;
	}
	
	private boolean checkInvokedMethod () {
		// Only QualifiedName references are gathered, such as Owner.count or obj.count; a plain
		// simple-name reference in an outside caller is not seen.
		final List<QualifiedName> usedVariableQualifiedName = new ArrayList<>();
		int usedTime = 0;
		ASTVisitor visitor = new ASTVisitor() {
			
			@Override
			public boolean visit(QualifiedName qualifiedName) {
				if (qualifiedName.resolveBinding() instanceof IVariableBinding) {
					IVariableBinding variableBinding = (IVariableBinding) qualifiedName.resolveBinding();
					// Compared by binding key, so a reference through any qualifier to this field
					// matches.
					if (variableBinding.getKey().equals(fieldVariableDeclarationFragment.resolveBinding().getKey())) {
						usedVariableQualifiedName.add(qualifiedName);
					}
				}
				return true;
			}
		};
		
		for (IMember caller : this.callers) {
			CompilationUnit cu = MethodCallHierarchy.getCompilationUnit(this.refactorContent.getTypeEntity().typeRoot().getJavaProject(), caller);
			if (caller instanceof ResolvedSourceMethod) {
				ResolvedSourceMethod resolvedSourceMethod = (ResolvedSourceMethod) caller;
				MethodDeclaration node = (MethodDeclaration) cu.findDeclaringNode(resolvedSourceMethod.getKey());
							
				// Only callers declared outside the refactored type are scanned; the in-type
				// method was handled by checkInvolvedMethods.
				if (!node.resolveBinding().getDeclaringClass().getKey().equals(this.refactorContent.getTypeEntity().typeDeclarationBinding().getKey())) {
					node.accept(visitor);
				}
			}
			else {
				throw new UnsupportedOperationException(
						"Cannot handle caller that is not ResolvedSourceMethod type: " + caller.getClass() + ", " + caller);
			}
		}
		for (QualifiedName qualifiedName : usedVariableQualifiedName) {
			// Each collected reference must sit directly in an invocation of a method named
			// assertEquals, matched by name alone, so any overload qualifies. Its parent is cast
			// to ExpressionStatement, so the call must stand as a statement, and any other context
			// returns false at once.
			if (qualifiedName.getParent().getNodeType() == ASTNode.METHOD_INVOCATION) {
				MethodInvocation invocation = (MethodInvocation) qualifiedName.getParent();
				if (invocation.resolveMethodBinding().getName().equals(JunitAssertionName)) {
					this.assertionMethodInvocationExpressionStatement.add((ExpressionStatement) invocation.getParent());
					usedTime++;
				}
				else {
					return false;
				}
			}
			else {
				return false;
			}
		}
		// With no outside references usedTime stays 0 and the field is rejected.
		if (usedTime > 0) {
			return true;
		}
		return false;
	}

}
