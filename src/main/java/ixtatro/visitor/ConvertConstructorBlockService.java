/*
 * Turns local variable declarations in a block into assignments at the block's start: visiting
 * deletes each declaration statement and keeps its fragments, then a conversion method inserts one
 * assignment per fragment. convertConstructorBlock turns int x = 5; into x = 5;, and
 * convertFieldToVariableDeclarationBlock turns boolean[] x = new boolean[]{true}; into x[0] =
 * true;. The fragments list is never cleared, so each conversion call also uses fragments
 * collected by earlier calls.
 */
package ixtatro.visitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class ConvertConstructorBlockService extends ASTVisitor {
    List<VariableDeclarationFragment> fragments=new ArrayList<VariableDeclarationFragment>();
    Block constructorBlock;
    public ConvertConstructorBlockService(Block constructorBlock){
        this.constructorBlock=constructorBlock;
    }
    @Override
    public boolean visit(VariableDeclarationStatement variableDeclarationStatement) {
        for (int i = 0; i < variableDeclarationStatement.fragments().size(); i++) {
            VariableDeclarationFragment fragment= (VariableDeclarationFragment) variableDeclarationStatement.fragments().get(i);
            fragments.add(fragment);
        }
        variableDeclarationStatement.delete();
        return false;
    }

    @Override
    public boolean visit(VariableDeclarationFragment fragment) {
        return true;
    }

    @Override
    public boolean visit(IfStatement ifStatement) {
        return false;
    }
    @Override
    public boolean visit(ForStatement forStatement) {
        return false;
    }

    @Override
    public boolean visit(EnhancedForStatement forStatement) {
        return false;
    }

    public void convertConstructorBlock(){
        constructorBlock.accept(this);
        AST ast = constructorBlock.getAST();
        int index = 0;
        for (VariableDeclarationFragment fragment : fragments ) {
            // A declaration without an initializer assigns nothing.
            if (fragment.getInitializer() == null) {
                continue;
            }
            Assignment assignment=ast.newAssignment();
            // Copies are needed because the name and initializer still belong to the deleted
            // statement, and a node can have only one parent.
            assignment.setLeftHandSide((Name) ASTNode.copySubtree(ast,fragment.getName()));
            assignment.setRightHandSide((Expression) ASTNode.copySubtree(ast,fragment.getInitializer()));
            ExpressionStatement expressionStmt=ast.newExpressionStatement(assignment);
            // The assignments keep the declarations' order at the start of the block.
            constructorBlock.statements().add(index++,expressionStmt);

        }
    }

    /**
     * Each collected declaration must be initialized as new T[]{e, ...}; only the first element e
     * is used, as the right-hand side of an assignment to element 0 of the variable.
     */
    public void convertFieldToVariableDeclarationBlock() {
        constructorBlock.accept(this);
        AST ast = constructorBlock.getAST();
        int index = 0;
        for (VariableDeclarationFragment fragment : fragments ) {
            Assignment assignment=ast.newAssignment();
            ArrayAccess leftSideExpression=ast.newArrayAccess();
            leftSideExpression.setIndex(ast.newNumberLiteral("0"));

            leftSideExpression.setArray((Name) ASTNode.copySubtree(ast,fragment.getName()));
            assignment.setLeftHandSide(leftSideExpression);
            fragment.getInitializer();
            ArrayCreation arrayCreation= (ArrayCreation) fragment.getInitializer();
            assignment.setRightHandSide((Expression) ASTNode.copySubtree(ast,(Expression) arrayCreation.getInitializer().expressions().get(0)));
            ExpressionStatement expressionStmt=ast.newExpressionStatement(assignment);
            constructorBlock.statements().add(index++,expressionStmt);
        }
    }

}
