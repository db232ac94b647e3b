/*
 * Finds the statement list that directly holds a target statement inside a method, so new
 * statements can be inserted next to it through a ListRewrite of the given ASTRewrite. The
 * constructor runs a depth-first search from the method declaration at once; getListRewrite then
 * returns the list rewrite of the first block found whose statements include the target, or null
 * if none was. The search passes through statements and through expressions that may hold lambda
 * bodies, such as invocation arguments and initializers, and throws for any node kind it does not
 * list.
 */
package ixtatro.astRewrite.services;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

/**
 * In inline refactor, if creation ancestry contains any Block, we may need to put the new node into block statements
 * (such as lambda body).
 * <p>
 * Otherwise, it belongs to normal block statement
 */
public class ListRewriteLocator {
    /**
     * Set at most once by dfsDetect; stays null when the target is not a direct statement of any
     * block reached.
     */
    private ListRewrite listRewrite;
    private ASTRewrite rewrite;
    private ASTNode targetNode;

    public ListRewriteLocator(ASTRewrite rewrite, MethodDeclaration creationParentNode, ASTNode targetNode) {
        this.rewrite = rewrite;
        this.targetNode = targetNode;
        this.dfsDetect(creationParentNode);
    }

    public ListRewrite getListRewrite() {
        return this.listRewrite;
    }

    /**
     * ASTNode equality is identity, so only the target node itself matches, not a structurally
     * equal copy.
     */
    private boolean containsNode(Block block) {
        for (Object obj : block.statements()) {
            Statement stmt = (Statement) obj;
            if (stmt.equals(this.targetNode)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Each case recurses into the children that may contain blocks; absent children arrive as null
     * and end that branch at the first check.
     */
    private void dfsDetect(ASTNode parentNode) {
        if (parentNode == null) {
            return;
        }

        // listRewrite is already assigned
        if (this.listRewrite != null) {
            return;
        }

        switch (parentNode.getNodeType()) {
            case ASTNode.BLOCK:
                Block block = (Block) parentNode;
                // The first block in search order that lists the target wins, and its nested
                // statements are not searched.
                if (this.containsNode(block)) {
                    this.listRewrite = this.rewrite.getListRewrite(block, Block.STATEMENTS_PROPERTY);
                    return;
                }
                // Otherwise each statement is searched in turn; once one sets listRewrite, the
                // check at the top makes the remaining calls return at once.
                for (Object obj : block.statements()) {
                    Statement stmt = (Statement) obj;
                    dfsDetect(stmt);
                }
                return;
            // For both loop kinds only the body is searched; initializers, conditions, updaters
            // and the iterated expression are not.
            case ASTNode.ENHANCED_FOR_STATEMENT:
                EnhancedForStatement enhancedForStmt = (EnhancedForStatement) parentNode;
                if (enhancedForStmt.getBody() != null)
                    dfsDetect(enhancedForStmt.getBody());
                return;
            case ASTNode.FOR_STATEMENT:
                ForStatement forStmt = (ForStatement) parentNode;
                if (forStmt.getBody() != null)
                    dfsDetect(forStmt.getBody());
                return;
            case ASTNode.RETURN_STATEMENT:
                ReturnStatement returnStmt = (ReturnStatement) parentNode;
                if (returnStmt.getExpression() != null)
                    dfsDetect(returnStmt.getExpression());
                return;
            case ASTNode.LAMBDA_EXPRESSION:
                LambdaExpression lambdaExpression = (LambdaExpression) parentNode;
                // A lambda body is either a Block or an expression, and both go through the same
                // switch.
                dfsDetect(lambdaExpression.getBody());
                return;
            // The starting case; an abstract method has a null body, which leaves listRewrite
            // null.
            case ASTNode.METHOD_DECLARATION:
                MethodDeclaration methodDeclaration = (MethodDeclaration) parentNode;
                dfsDetect(methodDeclaration.getBody());
                return;
            case ASTNode.CATCH_CLAUSE:
                CatchClause catchClause = (CatchClause) parentNode;
                dfsDetect(catchClause.getBody());
                return;
            case ASTNode.TRY_STATEMENT:
                TryStatement tryStatement = (TryStatement) parentNode;
                // The try body is searched before each catch clause; resources and any finally
                // block are not visited.
                dfsDetect(tryStatement.getBody());
                for (int i=0; i<tryStatement.catchClauses().size(); i++) {
                    dfsDetect((CatchClause)tryStatement.catchClauses().get(i));
                }
                return;
            case ASTNode.EXPRESSION_STATEMENT:
                ExpressionStatement expressionStatement = (ExpressionStatement) parentNode;
                dfsDetect(expressionStatement.getExpression());
                return;
            case ASTNode.VARIABLE_DECLARATION_STATEMENT:
                VariableDeclarationStatement variableDeclarationStatement = (VariableDeclarationStatement) parentNode;
                for (int i=0; i<variableDeclarationStatement.fragments().size(); i++) {
                    dfsDetect((VariableDeclarationFragment) variableDeclarationStatement.fragments().get(i));
                }
                return;
            case ASTNode.VARIABLE_DECLARATION_FRAGMENT:
                VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) parentNode;
                // A fragment without an initializer passes null and ends there.
                dfsDetect(variableDeclarationFragment.getInitializer());
                return;
            case ASTNode.ASSIGNMENT:
                Assignment assignment = (Assignment) parentNode;
                if (assignment.getRightHandSide() != null )
                    dfsDetect(assignment.getRightHandSide());
                return;
            case ASTNode.CLASS_INSTANCE_CREATION:
                ClassInstanceCreation classInstanceCreation = (ClassInstanceCreation) parentNode;
                // Only constructor arguments are searched, so an anonymous class body is not
                // visited.
                for (int i=0; i<classInstanceCreation.arguments().size(); i++) {
                    dfsDetect((Expression) classInstanceCreation.arguments().get(i));
                }
                return;
            case ASTNode.ARRAY_CREATION:
                ArrayCreation arrayCreation = (ArrayCreation) parentNode;
                if (arrayCreation.getInitializer() != null) {
                    // Elements are searched only when an initializer is present, as in new
                    // Runnable[] { () -> { ... } }.
                    for (Object obj : arrayCreation.getInitializer().expressions()) {
                        Expression expr = (Expression) obj;
                        dfsDetect(expr);
                    }
                }
                return;
            case ASTNode.METHOD_INVOCATION:
                MethodInvocation methodInvocation = (MethodInvocation) parentNode;
                // The receiver is null for an unqualified call, which the null check ends; the
                // arguments are then searched left to right.
                dfsDetect(methodInvocation.getExpression());
                for (Object obj: methodInvocation.arguments()) {
                    Expression argumentExpression = (Expression) obj;
                    dfsDetect(argumentExpression);
                }
                return;
            case ASTNode.IF_STATEMENT:
                IfStatement ifStatement = (IfStatement) parentNode;
                // Only the branches are searched, like loop bodies; a missing else is null.
                dfsDetect(ifStatement.getThenStatement());
                dfsDetect(ifStatement.getElseStatement());
                return;
            // These nodes are taken to hold no block, so the search ends here.
            case ASTNode.INFIX_EXPRESSION:
            case ASTNode.BOOLEAN_LITERAL:
            case ASTNode.NULL_LITERAL:
            case ASTNode.NUMBER_LITERAL:
            case ASTNode.QUALIFIED_NAME:
            case ASTNode.SIMPLE_NAME:
            case ASTNode.STRING_LITERAL:
            case ASTNode.TYPE_LITERAL:
                return;
            default:
                // Any unlisted node kind, such as a while or switch statement or a conditional
                // expression, stops the whole search with an exception instead of being skipped.
                throw new IllegalArgumentException("Cannot handle such input node for locating ListRewrite: " + parentNode.getClass() + ", " + parentNode);
        }
    }
}
