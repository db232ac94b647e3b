/*
 * Rewrites a method invocation in place, replacing each simple name whose text is a key of the
 * given map with a copy of its mapped expression. replace() visits the invocation to collect the
 * matching names, then inspects each name's parent. Arguments of a class instance creation are
 * replaced, and so are arguments of an invocation named useConstructor. Any other parent throws
 * UnsupportedOperationException. The invocation passed to the constructor is itself modified and
 * returned.
 */
package ixtatro.visitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

public class ReplaceParameterToConcreteArgument extends ASTVisitor {
    /**
     * Keyed by identifier text, compared with SimpleName.toString().
     */
    private Map<String, Expression> concreteArguments;
    private MethodInvocation initialMethodInvocation;
    /**
     * Names are collected during the traversal and replaced afterwards, so the tree is not changed
     * while it is being walked.
     */
    private List<SimpleName> refactorList;

    public ReplaceParameterToConcreteArgument(Map<String, Expression> concreteArguments,
                                              MethodInvocation initialMethodInvocation){
        this.initialMethodInvocation = initialMethodInvocation;
        this.concreteArguments = concreteArguments;

        this.refactorList = new ArrayList<>();
    }

    /**
     * Returns true so names nested at any depth, such as in `new A(new B(p))`, are reached.
     */
    public boolean visit( SimpleName name ){
        if ( this.concreteArguments.containsKey( name.toString() ) ){
            this.refactorList.add( name );
        }
        return true;
    }

    public MethodInvocation replace(){
        this.initialMethodInvocation.accept( this );

        for ( SimpleName name: this.refactorList ){
            ASTNode parentNode = name.getParent();

            switch ( parentNode.getNodeType() ) {
                case ASTNode.CLASS_INSTANCE_CREATION:
                    ClassInstanceCreation classInstanceCreation = (ClassInstanceCreation) parentNode;
                    for ( int i = 0; i < classInstanceCreation.arguments().size(); i++ ){
                        if ( classInstanceCreation.arguments().get( i ).equals( name ) ){
                            // Identity equals picks the exact slot. A copy is made in the name's
                            // own AST because a node can have only one parent and must share the
                            // target's AST.
                            classInstanceCreation.arguments().set( i, ASTNode.copySubtree( name.getAST(), this.concreteArguments.get( name.toString() ) ) );
                        }
                    }
                    break;
                case ASTNode.METHOD_INVOCATION:
                    MethodInvocation methodInvocation = (MethodInvocation) parentNode;
                    // Only an invocation named useConstructor is accepted. A matching name
                    // anywhere else under a method invocation throws, even as an argument.
                    if ( methodInvocation.getName().toString().equals( "useConstructor" ) ){
                        for ( int i = 0; i < methodInvocation.arguments().size(); i++ ){
                            if ( methodInvocation.arguments().get( i ).equals( name ) ){
                                methodInvocation.arguments().set( i, ASTNode.copySubtree( name.getAST(), this.concreteArguments.get( name.toString() ) ) );
                            }
                        }
                    } else {
                        throw new UnsupportedOperationException("Method Invocation should be mockito useConstructor method instead of " + methodInvocation );
                    }
                    break;
                default: throw new UnsupportedOperationException("Cannot handle such type for replacing parameter to concrete argument for constructor invocation: " + parentNode.getClass() + ", " + parentNode);
            }
        }
        return this.initialMethodInvocation;
    }
}
