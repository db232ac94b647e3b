/*
 * Gathers every SimpleName node the traversal reaches into a set, which getSimpleNames returns
 * live. Since ASTNode equality is identity, two uses of one identifier are separate entries.
 */
package ixtatro.visitor;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.SimpleName;

public class SimpleNameVisitor extends ASTVisitor {
    private Set<SimpleName> simpleNames = new HashSet< SimpleName >();

    public boolean visit( SimpleName simpleName ){
        this.simpleNames.add( simpleName );
        return true;
    }

    public Set<SimpleName> getSimpleNames(){
        return this.simpleNames;
    }
}
