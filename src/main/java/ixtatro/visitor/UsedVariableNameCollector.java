/*
 * Gathers the names declared around a chosen code location into one set that grows across calls.
 * Both entry points set inputNode and then traverse. Method, initializer and lambda visits enter
 * only the node equal to inputNode, while nested type declarations are skipped. As a result,
 * fields of top-level types and declarations inside the chosen body are collected. The inline
 * entry point first walks up from an object creation to its enclosing body. It also adds locals
 * declared at the top level of the constructor through the inner visitor, then drops the name the
 * creation initializes.
 */
package ixtatro.visitor;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * UsedVariableNameCollector
 * Visitor collect local class defined variable names
 * and method parameter names
 */
public class UsedVariableNameCollector extends ASTVisitor {
    /**
     * Package-private and written by the inner visitor too; it is never cleared, so repeated calls
     * keep earlier names.
     */
    Set<String> variableNames = new HashSet<>();

    /**
     * The single method, initializer, lambda or type whose contents may be entered during a
     * traversal.
     */
    private ASTNode inputNode;

    /**
     * Catches parameters of the entered body, catch clause variables and enhanced-for variables.
     */
    public boolean visit( SingleVariableDeclaration singleVariableDeclaration ){
        this.variableNames.add(singleVariableDeclaration.getName().toString());
        return true;
    }

    public boolean visit( VariableDeclarationFragment variableDeclarationFragment ){
        this.variableNames.add( variableDeclarationFragment.getName().toString() );
        return true;
    }

    /**
     * Needs bindings. A nested type is skipped together with its fields and methods.
     */
    public boolean visit( TypeDeclaration typeDeclaration ){
        // skip nested types
        if ( typeDeclaration.resolveBinding().isNested() ){
            return false;
        }
        return true;
    }

    /**
     * Identity equals, so only the exact inputNode body is entered; other methods contribute
     * neither parameters nor locals.
     */
    public boolean visit( MethodDeclaration methodDeclaration ){
        if ( methodDeclaration.equals( this.inputNode ) ){
            return true;
        }
        return false;
    }

    public boolean visit( Initializer initializer ){
        // handle the initializer block
        if ( initializer.equals( this.inputNode ) ){
            return true;
        }
        return false;
    }

    public boolean visit( LambdaExpression lambdaExpression ){
        if ( lambdaExpression.equals( this.inputNode ) ){
            return true;
        }
        return false;
    }

    @Deprecated
    public Set<String> variableNames(){
        return this.variableNames;
    }

    /**
     * Visiting the root yields the fields of top-level types plus the parameters and locals of
     * `node`.
     */
    public Set<String> collectUsedVariableNamesForMockMethod( MethodDeclaration node ){
        this.inputNode = node;
        node.getRoot().accept( this );
        return this.variableNames;
    }

    public Set<String> collectUsedVariableNamesForInlineRefactor(ClassInstanceCreation classInstanceCreation, MethodDeclaration constructorMethodDeclaration){
        ASTNode node = classInstanceCreation;
        boolean walking = true;
        // walk up to the enclosing initializer, method, type or lambda, else to the compilation unit
        while(walking  && node.getParent() != null ){
            // For `new Foo(x)` inside method m, the walk goes from the creation up through its
            // statement and block, and stops at m. If none of the four kinds is met, it stops at
            // the root.
            switch (node.getNodeType()){
                case ASTNode.INITIALIZER:
                    walking = false;break;
                case ASTNode.METHOD_DECLARATION:
                    walking = false;break;
                case ASTNode.TYPE_DECLARATION:
                    walking = false;break;
                case ASTNode.LAMBDA_EXPRESSION:
                    walking = false;break;
                default:
                    node = node.getParent();
            }
        }
        // Lets the traversal below enter the enclosing body found by the walk.
        this.inputNode = node;
        // When the constructor's compilation unit has a different path, the whole unit around the
        // creation is also visited. inputNode still limits which bodies are entered, and the set
        // removes duplicates from the second visit.
        if (constructorMethodDeclaration != null &&  !((CompilationUnit) this.inputNode.getRoot()).getJavaElement().getPath()
                .equals( ((CompilationUnit) constructorMethodDeclaration.getRoot()).getJavaElement().getPath() )){
            node.getRoot().accept( this );
        }
        // For an anonymous class creation, the enclosing body is not visited by this call.
        if (!classInstanceCreation.resolveTypeBinding().isAnonymous())
            node.accept( this );
        // Adds constructor locals without entering initializers, if statements or for loops; the
        // constructor's parameters are not added.
        InlineConstructorMethodDeclarationVisitor subVisitor = new InlineConstructorMethodDeclarationVisitor();
        if (constructorMethodDeclaration != null) {
            constructorMethodDeclaration.accept(subVisitor);
        }

        // For `Foo f = new Foo(1);`, "f" is removed. This happens even if another scope also
        // declared f, since the set holds one entry per name.
        if (classInstanceCreation.getParent().getNodeType() == ASTNode.VARIABLE_DECLARATION_FRAGMENT) {
            this.variableNames.remove(((VariableDeclarationFragment) classInstanceCreation.getParent()).getName().toString());
        }
        return this.variableNames;
    }

    /**
     * Inner class so it can add to the enclosing collector's set. Each visit returns false, so the
     * initializer of a local is never searched for further declarations.
     */
    class InlineConstructorMethodDeclarationVisitor extends ASTVisitor {
        public boolean visit(VariableDeclarationFragment fragment){
            UsedVariableNameCollector.this.variableNames.add(fragment.getName().toString());
            return false;
        }

        public boolean visit( SingleVariableDeclaration fragment){
            return false;
        }

        public boolean visit(IfStatement ifStatement){
            return false;
        }

        public boolean visit(ForStatement forStatement){
            return false;
        }

        public boolean visit(EnhancedForStatement forStatement){
            return false;
        }
    }
}
