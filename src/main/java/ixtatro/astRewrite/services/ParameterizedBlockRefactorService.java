package ixtatro.astRewrite.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ixtatro.refactor.content.ParameterizedMockMethodRefactorContent;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WildcardType;

/**
 * Given a block node, recursively replace type variables with their type arguments, i.e., A<T> -> A<B>.
 * Types listed in wildCardTypeNames, such as "Class<T>", are reduced to their raw type.
 * <p>
 * These types include but not limited to:
 * <p>
 *   1) ClassInstanceCreation class type and anonymous class type.
 *   2) Cast Expression.
 *   3) Assignment VariableDeclaration type.
 *   4) Single Variable Declaration type.
 *   5) Return Statement.
 *   6) MethodDeclaration return type.
 */
public class ParameterizedBlockRefactorService extends ASTVisitor {
    /**
     * This is matched against the whole type's text, so only exactly "Class<T>" is reduced to
     * "Class"; "Class<U>" is not.
     */
    private static final Set<String> wildCardTypeNames = new HashSet<>(Arrays.asList("Class<T>"));

    private ParameterizedMockMethodRefactorContent refactorContent;
    private AST ast;

    public ParameterizedBlockRefactorService(ParameterizedMockMethodRefactorContent refactorContent) {
        this.refactorContent = refactorContent;
        // All replacement nodes are created in this AST, so the visited block must belong to the
        // same AST.
        this.ast = this.refactorContent.getAST();
    }

    @Override
    public boolean visit(SimpleName simpleName) {
        return true;
    }

    @Override
    public boolean visit(VariableDeclarationStatement variableDeclarationStatement) {
        return true;
    }

    @Override
    public boolean visit(TypeParameter typeParameter) {
        // Do not replace TypeParameter because this is needed to build the argument type for parameterized type, such as
        // List<T> should not be replaced with List<Object>
        return true;
    }

    @Override
    public boolean visit(SimpleType simpleType) {
        // replace a type variable with its mapped type argument
        if (refactorContent.getTypeArgumentsMap().containsKey(simpleType.getName().getFullyQualifiedName())) {
            String typeName = refactorContent.getTypeArgumentsMap().get(simpleType.getName().getFullyQualifiedName()).getName();

            // handle nested child types
            if (typeName.contains("<")) {
                // A mapped name such as "List<String>" is cut to "List", so its type arguments are
                // dropped here.
                typeName = typeName.substring(0, typeName.indexOf("<"));
            }

            SimpleType replacedType = ast.newSimpleType(ast.newSimpleName(typeName));
            // A SimpleType is replaced through its parent, via the SIMPLE_TYPE case below.
            this.replaceParameterizedType(simpleType, replacedType);
        }
        return true;
    }

    @Override
    public boolean visit(ParameterizedType parameterizedType) {
        // Returning false keeps the type arguments from being visited again, since the replacement
        // already rebuilt them.
        if (wildCardTypeNames.contains(parameterizedType.toString())) {
            this.replaceParameterizedType(parameterizedType, this.buildSimpleType(parameterizedType));
        } else {
            this.replaceParameterizedType(parameterizedType, this.buildParameterizedType(parameterizedType));
        }
        return false;
    }


    /**
     * Given a node and its replacedNode, replace original Node with replacedNode based on the parentType
     * @param node original node
     * @param replacedNode replaced node
     */
    @SuppressWarnings("unchecked")
    private void replaceParameterizedType(ASTNode node, ASTNode replacedNode) {
        // if the string form of two nodes are same, there is nothing to replace, so we stop.
        // Some nodes are shared by multiple parents, so the same replacement may be requested more than once.
        if (node.toString().equals(replacedNode.toString())) {
            return;
        }

        // Dispatch is on the node that owns the type. The type cases climb one level to their
        // parent.
        switch (node.getNodeType()) {
            case ASTNode.ARRAY_TYPE:
                ArrayType arrayType = (ArrayType) node;
                // The replaced type becomes the element type, e.g. T[] becomes String[].
                arrayType.setElementType((Type) replacedNode);
                return;
            case ASTNode.CAST_EXPRESSION:
                CastExpression castExpression = (CastExpression) node;
                castExpression.setType((Type) replacedNode);
                return;
            case ASTNode.CLASS_INSTANCE_CREATION:
                ClassInstanceCreation newClassInstanceCreation = this.ast.newClassInstanceCreation();
                ClassInstanceCreation originalClassInstanceCreation = (ClassInstanceCreation) node;

                newClassInstanceCreation.setType((Type) replacedNode);

                // if it's anonymous class instance creation, copy its anonymousClassDeclaration
                if (originalClassInstanceCreation.getAnonymousClassDeclaration() != null) {
                    // The body and arguments are copied because the originals stay attached to the
                    // old creation.
                    newClassInstanceCreation.setAnonymousClassDeclaration((AnonymousClassDeclaration) ASTNode.copySubtree(ast, originalClassInstanceCreation.getAnonymousClassDeclaration()));
                }

                // copy arguments
                for (Object obj : originalClassInstanceCreation.arguments()) {
                    newClassInstanceCreation.arguments().add(ASTNode.copySubtree(ast, (ASTNode) obj));
                }

                // As an argument of another creation or inside a cast, the rebuilt creation takes
                // the original's place.
                if (node.getParent() instanceof ClassInstanceCreation || node.getParent() instanceof CastExpression) {
                    StructuralPropertyDescriptor location = node.getLocationInParent();
                    if (location.isChildListProperty()) {
                        List<ASTNode> siblings = (List<ASTNode>) node.getParent().getStructuralProperty(location);
                        siblings.set(siblings.indexOf(node), newClassInstanceCreation);
                    } else {
                        node.getParent().setStructuralProperty(location, newClassInstanceCreation);
                    }
                    return;
                }
                // Else the rebuilt creation is placed by its parent's case, e.g. as a fragment
                // initializer, a return expression or an invocation argument.
                this.replaceParameterizedType(node.getParent(), newClassInstanceCreation);

                return;
            case ASTNode.METHOD_DECLARATION:
                MethodDeclaration methodDeclaration = (MethodDeclaration) node;
                methodDeclaration.setReturnType2((Type) replacedNode);
                return;
            case ASTNode.METHOD_INVOCATION:
                MethodInvocation invocation = (MethodInvocation) node;
                // This case expects exactly one argument, and that argument is swapped wholesale.
                // Any other count throws.
                if (invocation.arguments().size() != 1) {
                    throw new IllegalArgumentException("This should be Mockito.doReturn invocation, it should take exactly one argument:\n" + invocation);
                }

                invocation.arguments().clear();
                invocation.arguments().add(replacedNode);
                return;
            case ASTNode.SIMPLE_TYPE:
                // replace on the parent node instead
                this.replaceParameterizedType(node.getParent(), replacedNode);
                return;
            case ASTNode.RETURN_STATEMENT:
                ReturnStatement returnStatement = (ReturnStatement) node;
                returnStatement.setExpression((Expression) replacedNode);
                return;
            case ASTNode.SINGLE_VARIABLE_DECLARATION:
                SingleVariableDeclaration singleVariableDeclaration = (SingleVariableDeclaration) node;
                singleVariableDeclaration.setType((Type) replacedNode);
                return;
            case ASTNode.TYPE_LITERAL:
                TypeLiteral typeLiteral = (TypeLiteral) node;
                typeLiteral.setType((Type) replacedNode);
                return;
            case ASTNode.VARIABLE_DECLARATION_FRAGMENT:
                VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) node;
                // A fragment is reached only with a rebuilt creation, which becomes its
                // initializer.
                variableDeclarationFragment.setInitializer((Expression) replacedNode);
                return;
            case ASTNode.VARIABLE_DECLARATION_STATEMENT:
                VariableDeclarationStatement variableDeclarationStatement = (VariableDeclarationStatement) node;
                variableDeclarationStatement.setType((Type) replacedNode);
                return;
            case ASTNode.PARAMETERIZED_TYPE:
                // replace on the parent node instead
                this.replaceParameterizedType(node.getParent(), replacedNode);
                return;
            default:
                // Any other owner throws, e.g. a type inside a field declaration.
                throw new UnsupportedOperationException("Cannot handle input node: " + node + ", " + "Type: " + node.getClass());
        }
    }

    /**
     * Build Parameterized Type from TypeBinding
     */
    private Type buildParameterizedType(ITypeBinding typeBinding) {
        if (!typeBinding.isParameterizedType()) {
            // A binding without type arguments becomes a SimpleType of its name.
            return this.ast.newSimpleType(this.ast.newName(typeBinding.getName()));
        }


        List<Type> newTypeArguments = new ArrayList<>();
        for (ITypeBinding childTypeBinding : typeBinding.getTypeArguments()) {
            // Mapped arguments are resolved through the map recursively, e.g. Map<K,String> with K
            // mapped to Integer gives Map<Integer,String>.
            if (refactorContent.getTypeArgumentsMap().containsKey(childTypeBinding.getName())) {
                newTypeArguments.add(this.buildParameterizedType(refactorContent.getTypeArgumentsMap().get(childTypeBinding.getName())));
            } else {
                newTypeArguments.add(this.buildParameterizedType(childTypeBinding));
            }
        }

        // The generic declaration's name has no arguments, e.g. "Map", so the rebuilt arguments
        // are added separately.
        ParameterizedType newType = this.ast.newParameterizedType(this.ast.newSimpleType(this.ast.newName(typeBinding.getTypeDeclaration().getName())));
        newType.typeArguments().addAll(newTypeArguments);
        return newType;
    }

    /**
     * Build Simple Type from Type Node
     */
    private Type buildSimpleType(Type type) {
        // The type's text must contain "<", otherwise substring throws. For example, "Class<T>"
        // gives "Class".
        String simpleTypeName = type.toString().substring(0, type.toString().indexOf("<"));
        return this.ast.newSimpleType(this.ast.newName(simpleTypeName));
    }

    /**
     * Build Parameterized Type from Type Node
     */
    private Type buildParameterizedType(Type node) {
        if (node.isWildcardType()) {
            // A wildcard becomes "?", with its bound rebuilt as a type argument, so the T of
            // "? extends T" goes through the map.
            WildcardType wildcardType = this.ast.newWildcardType();
            if (((WildcardType) node).getBound() != null) {
                wildcardType.setBound(this.buildTypeArgument(((WildcardType) node).getBound()), ((WildcardType) node).isUpperBound());
            }
            return wildcardType;
        } else if (!node.isParameterizedType()) {
            // A non-parameterized type, e.g. "String" or "int[]", is copied.
            return (Type) ASTNode.copySubtree(this.ast, node);
        }

        List<Type> newTypeArguments = new ArrayList<>();
        for (Object obj : ((ParameterizedType) node).typeArguments()) {
            newTypeArguments.add(this.buildTypeArgument((Type) obj));
        }

        // The raw type is copied because the original stays attached to the node being replaced.
        ParameterizedType newType = this.ast.newParameterizedType((Type) ASTNode.copySubtree(this.ast, ((ParameterizedType)node).getType()));
        newType.typeArguments().addAll(newTypeArguments);
        return newType;
    }

    private Type buildTypeArgument(Type childType) {
        // The lookup uses the argument's text, so "T" matches but a differently spelled type
        // does not.
        if (refactorContent.getTypeArgumentsMap().containsKey(childType.toString())) {
            return this.buildParameterizedType(refactorContent.getTypeArgumentsMap().get(childType.toString()));
        }
        return this.buildParameterizedType(childType);
    }
}
