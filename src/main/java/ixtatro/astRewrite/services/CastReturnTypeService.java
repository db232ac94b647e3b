package ixtatro.astRewrite.services;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.Type;

/**
 * This service cast overrided method (return type is generic)'s every return statement return value to the real type
 */
public class CastReturnTypeService extends ASTVisitor {

    private Block overriddenLambdaExpressionBlock;
    private Type castType;

    public CastReturnTypeService(Block overriddenLambdaExpressionBlock, Type castType) {
        this.overriddenLambdaExpressionBlock = overriddenLambdaExpressionBlock;
        this.castType = castType;
    }

    @Override
    public boolean visit(ReturnStatement returnStatement) {
        Expression previousExpression = returnStatement.getExpression();
        AST ast = this.overriddenLambdaExpressionBlock.getAST();

        // 1. if it's an empty return
        if (previousExpression == null) {
            // A bare return becomes return null, so every return yields a value of the generic
            // return type.
            returnStatement.setExpression(ast.newNullLiteral());
            return false;
        }

        // 2. if it's not an empty return
        CastExpression castExpression = ast.newCastExpression();
        // The type is copied for each return statement because one node cannot be attached in
        // several places.
        castExpression.setType((Type) ASTNode.copySubtree(ast, this.castType));
        // The expression still belongs to the return statement, so a copy is placed inside the
        // cast.
        castExpression.setExpression((Expression) ASTNode.copySubtree(ast,previousExpression));
        returnStatement.setExpression((Expression) ASTNode.copySubtree(returnStatement.getAST(), castExpression));

        // Returning false stops descent into the new cast, so returns nested in its expression,
        // such as inside a lambda, are left unchanged.
        return false;
    }

    // Returns inside a nested lambda or anonymous class belong to it and are left as they are.
    @Override
    public boolean visit(LambdaExpression lambdaExpression) {
        return false;
    }

    @Override
    public boolean visit(AnonymousClassDeclaration anonymousClassDeclaration) {
        return false;
    }

    public Block getOverriddenLambdaExpressionBlock() {
        // The block is changed in place, without an ASTRewrite, and the same instance is returned.
        this.overriddenLambdaExpressionBlock.accept(this);
        return this.overriddenLambdaExpressionBlock;
    }
}
