/*
 * Finds declarations whose declared type has the same binding as the given method's return type
 * and whose initializer calls that very method, compared by resolved method binding. The caller
 * starts the visitor on any subtree. Each matching SingleVariableDeclaration is stored as itself.
 * A local declaration statement is stored once as a whole, even when several of its fragments
 * match. declarations() returns the live list in visit order, and bindings must resolve
 * throughout.
 */
package ixtatro.visitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class VariableDeclarationCreatedByMethodVisitor extends ASTVisitor {
    /**
     * Supplies both the expected type (getReturnType2) and the method binding that an initializer
     * must call. A constructor has no return type here, so this must be a regular method.
     */
    private MethodDeclaration methodDeclaration;
    private List<ASTNode> declarations;

    public VariableDeclarationCreatedByMethodVisitor( MethodDeclaration methodDeclaration){
        this.methodDeclaration = methodDeclaration;
        this.declarations = new ArrayList<>();
    }

    /**
     * A declaration without an initializer fails the instanceof check below and is not collected.
     */
    public boolean visit( SingleVariableDeclaration singleVariableDeclaration ){
        if ( singleVariableDeclaration.getType().resolveBinding().equals(
                this.methodDeclaration.getReturnType2().resolveBinding() ) ){
            Expression initializer = singleVariableDeclaration.getInitializer();
            if ( initializer instanceof MethodInvocation ){
                MethodInvocation methodInvocation = ( MethodInvocation ) initializer;
                // Matches only calls that resolve to this declaration, not to other methods with
                // the same name.
                if ( methodInvocation.resolveMethodBinding().equals( this.methodDeclaration.resolveBinding() ) ) {
                    this.declarations.add( singleVariableDeclaration );
                }
            }
        }
        return true;
    }

    /**
     * A local declaration holds its initializers in fragments; the statement is collected.
     */
    public boolean visit( VariableDeclarationStatement variableDeclarationStatement ){
        if ( variableDeclarationStatement.getType().resolveBinding().equals(
                this.methodDeclaration.getReturnType2().resolveBinding() ) ){
            for ( Object obj : variableDeclarationStatement.fragments() ){
                Expression initializer = ( ( VariableDeclarationFragment ) obj ).getInitializer();
                if ( initializer instanceof MethodInvocation
                        && ( ( MethodInvocation ) initializer ).resolveMethodBinding().equals( this.methodDeclaration.resolveBinding() ) ) {
                    this.declarations.add( variableDeclarationStatement );
                    // Stops after the first match, so `Foo a = make(), b = make();` adds the
                    // statement once.
                    break;
                }
            }
        }
        return true;
    }

    /**
     * The live list, in the order nodes were visited.
     */
    public List<ASTNode> declarations(){
        return this.declarations;
    }
}
