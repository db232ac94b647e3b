/*
 * Produces a copy of a JDT statement in which each simple name spelled like a constructor
 * parameter is replaced by a copy of the argument expression bound to that parameter. The
 * constructor rekeys the parameter-to-argument map by identifier text. refactor() then copies the
 * original subtree, visits the copy to collect the matching SimpleName nodes, and rewrites each
 * one according to the kind of its parent node. Matching uses spelling alone, so every SimpleName
 * with that text is collected. A parent kind that is not handled, or a name in an unhandled slot,
 * throws UnsupportedOperationException. The original statement is only copied, never visited or
 * rewritten.
 */
package ixtatro.visitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * ReplaceConstructorArgumentService replaces the constructor parameter names
 * in a copy of the given statement with the passed argument expressions
 */
public class ReplaceConstructorArgumentService<T extends ASTNode> extends ASTVisitor {
    /**
     * Source subtree for refactor(); only a copy of it is traversed and changed.
     */
    private T originalStatement;
    /**
     * Parameter name to argument expression. If two declarations share a name, the entry put last
     * overwrites the earlier one.
     */
    private Map<String, Expression> argumentNameMap;
    /**
     * Matching names found in the copy, in visit order. They are rewritten only after the
     * traversal ends, so the tree is not changed while it is being walked.
     */
    private List<SimpleName> constructorArguments;
    /**
     * AST that owns the original. Copies of the statement and of every replacement are created in
     * it, because JDT setters reject nodes owned by another AST.
     */
    private AST ast;

    /**
     * Keys are getName().toString(), so they compare directly with SimpleName.toString() of each
     * use found by visit().
     */
    public ReplaceConstructorArgumentService(T statement, Map<SingleVariableDeclaration, Expression> argumentMap) {
        this.originalStatement = statement;
        this.argumentNameMap = new HashMap<>();
        this.constructorArguments = new ArrayList<>();

        for ( SingleVariableDeclaration variable: argumentMap.keySet() ){
            this.argumentNameMap.put(variable.getName().toString(), argumentMap.get(variable));
        }

        // Every later copySubtree targets this AST, so the returned copy can still be attached to
        // the original tree.
        this.ast = originalStatement.getAST();
    }

    /**
     * Returns true so the children of every node are also visited. For example, in `p.x` both the
     * qualifier `p` and the name `x` are seen, and each is collected if its text is a key.
     */
    public boolean visit( SimpleName simpleName ){
        if ( this.argumentNameMap.containsKey(simpleName.toString()) ){
            this.constructorArguments.add(simpleName);
        }
        return true;
    }

    /**
     * Returns the mapped argument, or the name itself when there is no entry. refactor() only
     * passes collected names, and every collected name has an entry.
     */
    private Expression getReplacement(SimpleName simpleName) {
        if (this.argumentNameMap.containsKey( simpleName.toString() ))
            return this.argumentNameMap.get( simpleName.toString() );
        else
            return simpleName;
    }

    /**
     * Puts a fresh copy of the replacement into the exact slot the name occupies in its parent. A
     * copy is needed because a node can have only one parent, and one argument may replace several
     * uses.
     */
    @SuppressWarnings("unchecked")
    private void refactor( SimpleName argumentName ){
        Expression replacingNode = this.getReplacement(argumentName);

        ASTNode parentNode = argumentName.getParent();
        switch ( parentNode.getNodeType() ){
            case ASTNode.ASSIGNMENT:
                Assignment assignment = ( Assignment ) parentNode;
                // ASTNode.equals is identity, so this tests whether this very node is the
                // right-hand side. A parameter name used as the assignment target throws.
                if ( assignment.getRightHandSide().equals( argumentName ) ) {
                    assignment.setRightHandSide( (Expression) ASTNode.copySubtree(this.ast, replacingNode ));
                } else {
                    throw new UnsupportedOperationException("Rightside of the assignment should be the constructor argument instead of: " + assignment.getRightHandSide());
                }
                break;
            case ASTNode.METHOD_INVOCATION:
                MethodInvocation methodInvocation = (MethodInvocation) parentNode;
                // Arguments are searched first. For `foo(p)` with `p` mapped to `a + 1`, slot 0
                // becomes a copy of `a + 1` and the method returns.
                for (int i = 0; i < methodInvocation.arguments().size(); i++) {
                    if ( argumentName.equals( methodInvocation.arguments().get( i ) ) ){
                        methodInvocation.arguments().set(i, ( Expression ) ASTNode.copySubtree( this.ast, replacingNode ) );
                        return;
                    }
                }
                // Otherwise the name must be the receiver. For example, `p.size()` becomes
                // `arg.size()`.
                if ( methodInvocation.getExpression().equals( argumentName ) ) {
                    methodInvocation.setExpression( (Expression) ASTNode.copySubtree(this.ast, replacingNode ) );
                    return;
                } else {
                    throw new UnsupportedOperationException("Cannot find matched argument in method invocation: " + methodInvocation);
                }
            // Only the qualifier is replaced. The replacement must itself be a Name for the cast
            // to succeed.
            case ASTNode.QUALIFIED_NAME:
                QualifiedName qualifiedName = (QualifiedName) parentNode;
                if ( qualifiedName.getQualifier().equals( argumentName ) ) {
                    qualifiedName.setQualifier( (Name) ASTNode.copySubtree(this.ast, replacingNode ) );
                } else {
                    throw new UnsupportedOperationException("Qualifier of the Qualified Name should be the constructor argument instead of: " + qualifiedName.getQualifier());
                }
                break;
            // Only the creation's arguments are checked. A name found in no argument slot throws.
            case ASTNode.CLASS_INSTANCE_CREATION:
                ClassInstanceCreation classInstanceCreation = (ClassInstanceCreation) parentNode;
                for (int i = 0; i < classInstanceCreation.arguments().size(); i++) {
                    if ( argumentName.equals( classInstanceCreation.arguments().get( i ) ) ){
                        classInstanceCreation.arguments().set(i, ( Expression ) ASTNode.copySubtree( this.ast, replacingNode ) );
                        return;
                    }
                }
                throw new UnsupportedOperationException("Cannot find matched argument in method invocation: " + classInstanceCreation);
            // Only the iterated expression is replaced; a loop variable with the same name throws.
            case ASTNode.ENHANCED_FOR_STATEMENT:
                EnhancedForStatement enhancedForStatement = (EnhancedForStatement) parentNode;
                if ( enhancedForStatement.getExpression().equals( argumentName ) ) {
                    enhancedForStatement.setExpression( (Expression) ASTNode.copySubtree(this.ast, replacingNode ) );
                } else {
                    throw new UnsupportedOperationException("Expression of the Enhance For Statement should be the constructor argument instead of: " + enhancedForStatement.getExpression());
                }
                break;
            // All operand positions are checked with no early exit. Because identity is compared,
            // at most one slot matches a given name node.
            case ASTNode.INFIX_EXPRESSION:
                InfixExpression infixExpression = (InfixExpression) parentNode;
                if ( infixExpression.getLeftOperand().equals( argumentName ) ) {
                    infixExpression.setLeftOperand( (Expression) ASTNode.copySubtree(this.ast, replacingNode ) );
                }
                if ( infixExpression.getRightOperand().equals( argumentName ) ) {
                    infixExpression.setRightOperand( (Expression) ASTNode.copySubtree(this.ast, replacingNode ) );
                }
                for (int i = 0; i < infixExpression.extendedOperands().size(); i++) {
                    if ( argumentName.equals( infixExpression.extendedOperands().get( i ) ) ) {
                        infixExpression.extendedOperands().set(i, ( Expression ) ASTNode.copySubtree( this.ast, replacingNode ) );
                    }
                }
                break;
            // Handles `this(...)` calls. indexOf relies on identity equals to find the exact
            // argument position.
            case ASTNode.CONSTRUCTOR_INVOCATION:
                ConstructorInvocation constructorInvocation = (ConstructorInvocation) parentNode;
                constructorInvocation.arguments().set(constructorInvocation.arguments().indexOf( argumentName ),
                        ( Expression ) ASTNode.copySubtree( this.ast, replacingNode ) );
                break;
            // Only an initializer is replaced. If the name is the declared variable itself, as in
            // `int p = 0;`, nothing changes and no exception is thrown.
            case ASTNode.VARIABLE_DECLARATION_FRAGMENT:
                VariableDeclarationFragment fragment = (VariableDeclarationFragment) parentNode;
                if ( argumentName.equals( fragment.getInitializer() ) ) {
                    fragment.setInitializer( (Expression) ASTNode.copySubtree(this.ast, replacingNode ) );
                }
                break;
            default:
                throw new UnsupportedOperationException("Cannot handle replace constructor argument expression for parentNode type: " + parentNode.getClass() + ", " + parentNode);
        }
    }

    /**
     * Copies first, then collects, then rewrites. The returned copy belongs to the original AST
     * but has no parent.
     */
    @SuppressWarnings("unchecked")
    public T refactor(){
        T copiedStatement = (T) ASTNode.copySubtree(this.ast, this.originalStatement);
        copiedStatement.accept(this);
        for (SimpleName argumentName: this.constructorArguments ){
            refactor(argumentName);
        }
        return copiedStatement;
    }
}
