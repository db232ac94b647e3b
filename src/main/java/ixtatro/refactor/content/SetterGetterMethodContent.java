/*
 * Builds the expression that replaces one call to a single-statement setter or getter, so the call
 * can be inlined. generateReplacingNode clones the declared method and runs four collectors over
 * the clone, all sharing one PreprocessRefactorUnitCollector. It then reads the revised
 * declaration back from that shared collector and puts the call's arguments in place of the
 * parameters. Finally it turns the first body statement into an expression, casting it when
 * needed. The constructor runs this at once and keeps the result for getReplacingNode.
 */
package ixtatro.refactor.content;

import java.util.Map;

import ixtatro.ast.utility.ASTParserUtility;
import ixtatro.astRewrite.refactorUnit.PreprocessRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.ReplaceFieldToVariableRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.SuperFieldAccessRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.SuperMethodInvocationRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.ThisExpressionRefactorUnitCollector;
import ixtatro.factory.ASTNodeFactory;
import ixtatro.visitor.ReplaceConstructorArgumentService;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class SetterGetterMethodContent {
	private MethodDeclaration declaration;
	private MethodInvocation invocation;
	private RefactorContent refactorContent;
	/**
	 * Computed once in the constructor; getReplacingNode returns this same node on every call and
	 * never rebuilds it.
	 */
	private ASTNode replacingNode;
	
	
	private AST ast;
	public SetterGetterMethodContent(RefactorContent refactorContent, MethodDeclaration declaration, MethodInvocation invocation) {
		this.refactorContent = refactorContent;
		this.declaration = declaration;
		this.invocation = invocation;
		
		// Built eagerly, so a method whose first statement is neither an expression nor a return
		// fails here with IllegalArgumentException, at construction time.
		this.replacingNode = generateReplacingNode(declaration, invocation, refactorContent);
		this.ast = this.refactorContent.getAST();
	}
	
	
	public MethodInvocation getMethodInvocation() {
		return invocation;
	}
	
	
	/**
	 * True only for a return statement whose expression is a method invocation with a resolved
	 * type that differs from the declared return type. For example, a method declared to return
	 * List whose body is return helper(), where helper returns ArrayList, gives two unequal
	 * bindings, so the result is true.
	 */
	private static boolean needToBeCast(Type returnType, Statement statement) {
		if(returnType != null && statement.getNodeType() == ASTNode.RETURN_STATEMENT) {
			Expression expression = ((ReturnStatement)statement).getExpression();
			switch (expression.getNodeType()) {
			case ASTNode.METHOD_INVOCATION: {
				MethodInvocation invocation = (MethodInvocation) expression;
				return !invocation.resolveTypeBinding().equals(returnType.resolveBinding());
			}
			default:
				return false;
			}
		}
		return false;
	}
	
	
	public static ASTNode generateReplacingNode(MethodDeclaration methodDeclaration, MethodInvocation invocation, RefactorContent refactorContent) {
		MethodDeclaration clonedMethodDeclaration = ASTParserUtility.clone(methodDeclaration);
		AST ast = clonedMethodDeclaration.getAST();
		// Only the first statement is used, so the method must have a body with at least one
		// statement; an empty body makes get(0) throw.
		Statement originalStmt = (Statement) clonedMethodDeclaration.getBody().statements().get(0);
		
		// Checked on the clone before any collector runs, so the test sees the return expression
		// and types as they are declared in the method.
		boolean needToCast = needToBeCast(clonedMethodDeclaration.getReturnType2(), originalStmt);
		// All four collectors receive this same controller. The revised declaration is taken from
		// it only after the last collect(), so it reflects every pass, in the order this, super
		// field, field-to-variable, then super method invocation.
		PreprocessRefactorUnitCollector centerController = new PreprocessRefactorUnitCollector(clonedMethodDeclaration, ASTRewrite.create(clonedMethodDeclaration.getAST()), 
				refactorContent.getTypeEntity());
		
		ThisExpressionRefactorUnitCollector thisExpressionRefactorCollector = new ThisExpressionRefactorUnitCollector(centerController, clonedMethodDeclaration, refactorContent);
		thisExpressionRefactorCollector.collect();
		
		SuperFieldAccessRefactorUnitCollector superFieldAccessRefactorCollector = new SuperFieldAccessRefactorUnitCollector(centerController, clonedMethodDeclaration, refactorContent);
		superFieldAccessRefactorCollector.collect();
		
		ReplaceFieldToVariableRefactorUnitCollector fieldToVariableCollector = new ReplaceFieldToVariableRefactorUnitCollector(centerController, clonedMethodDeclaration, refactorContent);
		fieldToVariableCollector.collect();
		
		SuperMethodInvocationRefactorUnitCollector superMethodInvocationCollector = new SuperMethodInvocationRefactorUnitCollector(centerController, clonedMethodDeclaration, refactorContent);
		superMethodInvocationCollector.collect();
		
		MethodDeclaration revisedMethodDeclaration = centerController.getRevisedMethodDeclaration();
		
		
		
		// Pairs the revised method's parameter declarations with the invocation's argument
		// expressions, so each parameter use in the body can be swapped for the value actually
		// passed at this call site.
		Map<SingleVariableDeclaration, Expression> argumentMap = ASTNodeFactory.getArgumentMap(ast, revisedMethodDeclaration, invocation.arguments());
		
		// Read again from the revised declaration rather than reusing originalStmt, because the
		// collectors' edits appear only in the revised declaration.
		Statement statement = (Statement) revisedMethodDeclaration.getBody().statements().get(0);
		ReplaceConstructorArgumentService<Statement> replaceArgumentService = new ReplaceConstructorArgumentService<Statement>(statement, argumentMap);
 		// The service returns the statement to use from here on, so the variable is reassigned
 		// instead of being edited in place.
 		statement = replaceArgumentService.refactor();
		
 		switch (statement.getNodeType()) {
		case ASTNode.EXPRESSION_STATEMENT:
			// Setter-style body such as an assignment statement: the bare expression becomes the
			// replacement.
			return ((ExpressionStatement)statement).getExpression();
		case ASTNode.RETURN_STATEMENT:
			ReturnStatement returnStatement = (ReturnStatement) statement;
			
			if(needToCast) {
				// Both children are copied into the clone's AST because the return type and the
				// return expression already have parents, and a node cannot be given a second
				// parent.
				CastExpression castExpression = ast.newCastExpression();
				castExpression.setType((Type) ASTNode.copySubtree(ast, clonedMethodDeclaration.getReturnType2()));
				castExpression.setExpression((Expression) ASTNode.copySubtree(ast, returnStatement.getExpression()));
				return castExpression;
			}else {
				// No cast needed: the return expression itself, still attached to its statement,
				// is handed back.
				return returnStatement.getExpression();
			}
		default:
			// Any other first statement, such as an if or a local variable declaration, cannot
			// become a single expression, so it is rejected.
			throw new IllegalArgumentException("Cannot handle setter/getter method statement type: " + statement.getClass() + ", " + statement);
		}
 		
	}
	
	public ASTNode getReplacingNode() {
		return this.replacingNode;
	}
	
	
}
