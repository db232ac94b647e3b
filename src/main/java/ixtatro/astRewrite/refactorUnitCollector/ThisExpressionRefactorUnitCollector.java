package ixtatro.astRewrite.refactorUnitCollector;

import ixtatro.astRewrite.refactorUnit.PreprocessRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnit.SingleThisExpressionRefactorUnit;
import ixtatro.entity.TypeEntity;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;

/**
 * Collect (in inline refactoring) all this-expressions that are escaped in the mock body and need to be replaced with mockInstance.
 * We'll assume that mockBody does not contain anonymous class instance, so we can just traverse through the ast tree.
 * Adding all the this-expression within this mockBody.
 */
public class ThisExpressionRefactorUnitCollector extends ASTVisitor implements PreprocessCollector{
    MethodDeclaration originalMethodDeclaration;
    RefactorContent refactorContent;
    AST ast;

    protected PreprocessRefactorUnitCollector collector;

    public ThisExpressionRefactorUnitCollector(PreprocessRefactorUnitCollector collector, MethodDeclaration originalMethodDeclaration, RefactorContent refactorContent) {
        this.collector = collector;
        this.originalMethodDeclaration = originalMethodDeclaration;
        this.refactorContent = refactorContent;
        this.ast = originalMethodDeclaration.getAST();
    }

    @Override
    public boolean visit(ThisExpression thisExpression) {
        // Only a this-expression whose direct parent is a field access, method invocation or
        // return statement is replaced; any other parent, such as an assignment, leaves it as is.
        switch (thisExpression.getParent().getNodeType()) {
            case ASTNode.FIELD_ACCESS:
                // Each unit gets its own new SimpleName because a JDT node can have only one
                // parent.
                this.collector.addPreProcessRefactorUnit(new SingleThisExpressionRefactorUnit(thisExpression, this.ast.newSimpleName(this.refactorContent.getMockInstanceName()), this.collector.getASTRewrite()));
                break;
            case ASTNode.METHOD_INVOCATION:
                MethodInvocation invocationParent = (MethodInvocation) thisExpression.getParent();
                // For an anonymous class entity, a this-expression under a method invocation is
                // replaced whether it is the receiver or an argument.
                if (refactorContent.getTypeEntity().getEntityType() == TypeEntity.ANONYMOUS_CLASS_ENTITY) {
                    this.collector.addPreProcessRefactorUnit(new SingleThisExpressionRefactorUnit(thisExpression, this.ast.newSimpleName(this.refactorContent.getMockInstanceName()), this.collector.getASTRewrite()));
                } else {
                    // only replace this-expressions passed as arguments
                    for (int i = 0; i < invocationParent.arguments().size(); ++i) {
                        // ASTNode.equals compares identity, so only an argument that is this very
                        // node matches.
                        if (thisExpression.equals(invocationParent.arguments().get(i))) {
                            this.collector.addPreProcessRefactorUnit(new SingleThisExpressionRefactorUnit(thisExpression, this.ast.newSimpleName(this.refactorContent.getMockInstanceName()), this.collector.getASTRewrite()));
                        }
                    }
                }
                break;
            case ASTNode.RETURN_STATEMENT:
                this.collector.addPreProcessRefactorUnit(new SingleThisExpressionRefactorUnit(thisExpression, this.ast.newSimpleName(this.refactorContent.getMockInstanceName()), this.collector.getASTRewrite()));
                break;
            default:
                break;
        }
        // Returning true keeps the traversal going, so nested this-expressions are visited too.
        return true;
    }

    @Override
    public void collect() {
        this.originalMethodDeclaration.accept(this);
    }
}
