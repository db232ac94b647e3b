/*
 * Decides whether the return statements of a method fit the declared return type taken from its
 * resolved binding. isCongruent() starts the traversal on the declaration, and each
 * ReturnStatement resolves the type binding of its expression. The shared flag starts true and is
 * only ever set to false: on a bare `return;`, or when both types are primitive and the actual one
 * is not subtype-compatible with the expected one. Anonymous class bodies are not entered, and
 * expression kinds outside the switch throw IllegalArgumentException. Bindings must be available,
 * because the constructor resolves the method binding immediately.
 */
package ixtatro.visitor;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeLiteral;

/**
 * ReturnTypeVisitor checks if the return type of the input method declaration
 * is the same type of the return statement
 */
public class ReturnTypeVisitor extends ASTVisitor {
    /**
     * Declaration whose returns are checked; isCongruent() visits it.
     */
    private MethodDeclaration originalMethodDeclaration;
    /**
     * Declared return type from the method binding; both sides of the final check compare against
     * it.
     */
    private ITypeBinding expectReturnType;
    /**
     * Starts true; any single failing return sets it false, and nothing sets it back.
     */
    private boolean returnTypeCongruent;

    /**
     * If the AST was parsed without bindings, resolveBinding() returns null and this line fails.
     */
    public ReturnTypeVisitor( MethodDeclaration originalMethodDeclaration ){
        this.returnTypeCongruent = true;
        this.originalMethodDeclaration = originalMethodDeclaration;
        this.expectReturnType = this.originalMethodDeclaration.resolveBinding().getReturnType();
    }

    /**
     * Returning false keeps returns inside anonymous class bodies, which belong to other methods,
     * out of the check.
     */
    public boolean visit( AnonymousClassDeclaration declaration ){
        return false;
    }

    /**
     * Returns false on every path, so the returned expression's subtree is not searched further.
     */
    public boolean visit( ReturnStatement returnStatement ){
        Expression expression = returnStatement.getExpression();
        // Stays null for a null literal, which then never fails the check.
        ITypeBinding actualReturnType = null;
        if ( expression == null ){
            // a bare "return;" has no expression and is treated as not congruent
            this.returnTypeCongruent = false;
            return false;
        }
        // Each listed kind resolves its own type binding. Kinds not listed, such as
        // CharacterLiteral, Assignment or InstanceofExpression, reach the default branch and
        // throw.
        switch ( expression.getNodeType() ){
            case ASTNode.ARRAY_ACCESS:
                ArrayAccess arrayAccess = (ArrayAccess) expression;
                actualReturnType = arrayAccess.resolveTypeBinding();
                break;
            case ASTNode.ARRAY_CREATION:
                ArrayCreation arrayCreation = (ArrayCreation) expression;
                actualReturnType = arrayCreation.resolveTypeBinding();
                break;
            case ASTNode.BOOLEAN_LITERAL:
                BooleanLiteral booleanLiteral = (BooleanLiteral) expression;
                actualReturnType = booleanLiteral.resolveTypeBinding();
                break;
            case ASTNode.CAST_EXPRESSION:
                CastExpression castExpression = (CastExpression) expression;
                actualReturnType = castExpression.resolveTypeBinding();
                break;
            case ASTNode.CLASS_INSTANCE_CREATION:
                ClassInstanceCreation classInstanceCreation = (ClassInstanceCreation) expression;
                actualReturnType = classInstanceCreation.resolveTypeBinding();
                break;
            case ASTNode.CONDITIONAL_EXPRESSION:
                ConditionalExpression conditionalExpression = (ConditionalExpression) expression;
                actualReturnType = conditionalExpression.resolveTypeBinding();
                break;
            case ASTNode.FIELD_ACCESS:
                FieldAccess fieldAccess = (FieldAccess) expression;
                actualReturnType = fieldAccess.resolveTypeBinding();
                break;
            case ASTNode.INFIX_EXPRESSION:
                InfixExpression infixExpression = (InfixExpression) expression;
                actualReturnType = infixExpression.resolveTypeBinding();
                break;
            case ASTNode.METHOD_INVOCATION:
                MethodInvocation methodInvocation = (MethodInvocation) expression;
                actualReturnType = methodInvocation.resolveTypeBinding();
                break;
            // Leaves the actual type unresolved, so `return null;` never clears the flag.
            case ASTNode.NULL_LITERAL:
            case ASTNode.TYPE_DECLARATION:
                break;
            case ASTNode.NUMBER_LITERAL:
                NumberLiteral numberLiteral = (NumberLiteral) expression;
                actualReturnType = numberLiteral.resolveTypeBinding();
                break;
            case ASTNode.PARENTHESIZED_EXPRESSION:
                ParenthesizedExpression parenthesizedExpression = (ParenthesizedExpression) expression;
                actualReturnType = parenthesizedExpression.resolveTypeBinding();
                break;
            case ASTNode.POSTFIX_EXPRESSION:
                PostfixExpression postfixExpression = (PostfixExpression) expression;
                actualReturnType = postfixExpression.resolveTypeBinding();
                break;
            case ASTNode.PREFIX_EXPRESSION:
                PrefixExpression prefixExpression = (PrefixExpression) expression;
                actualReturnType = prefixExpression.resolveTypeBinding();
                break;
            case ASTNode.QUALIFIED_NAME:
                QualifiedName qualifiedName = (QualifiedName) expression;
                actualReturnType = qualifiedName.resolveTypeBinding();
                break;
            case ASTNode.SIMPLE_NAME:
                SimpleName simpleName = (SimpleName) expression;
                actualReturnType = simpleName.resolveTypeBinding();
                break;
            case ASTNode.STRING_LITERAL:
                StringLiteral stringLiteral = (StringLiteral) expression;
                actualReturnType = stringLiteral.resolveTypeBinding();
                break;
            case ASTNode.SUPER_METHOD_INVOCATION:
                SuperMethodInvocation superMethodInvocation = (SuperMethodInvocation) expression;
                actualReturnType = superMethodInvocation.resolveTypeBinding();
                break;
            case ASTNode.THIS_EXPRESSION:
                ThisExpression thisExpression = (ThisExpression) expression;
                actualReturnType = thisExpression.resolveTypeBinding();
                break;
            case ASTNode.TYPE_LITERAL:
                TypeLiteral typeLiteral = (TypeLiteral) expression;
                actualReturnType = typeLiteral.resolveTypeBinding();
                break;
            default:
                throw new IllegalArgumentException("Cannot handle return type expression: " +
                        expression.getClass() + ", " + expression);
        }
        // All three conditions must hold. With declared `int` and `return true;`, boolean is
        // primitive but not subtype-compatible with int, so the flag clears. With declared `int`
        // and `return "x";`, String is not primitive, so the flag stays true.
        if ( actualReturnType != null && !actualReturnType.isSubTypeCompatible( this.expectReturnType )
                && this.expectReturnType.isPrimitive() && actualReturnType.isPrimitive() ) {
            this.returnTypeCongruent = false;
        }
        return false;
    }

    /**
     * The result covers every return statement reached by the visit. Because the flag is never
     * reset, a false from an earlier call remains false.
     */
    public boolean isCongruent(){
        this.originalMethodDeclaration.accept(this);
        return this.returnTypeCongruent;
    }
}
