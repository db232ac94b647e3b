/*
 * Caches one ASTRewrite per compilation unit, keyed by the path of the unit's Java element, so all
 * edits to one file are recorded by the same rewrite object.
 */
package ixtatro.astRewrite.services;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * Make sure each CompilationUnit only has one ASTRewrite instance
 */
public class ASTRewriteControl {
    public Map<IPath, ASTRewrite> astMap = new HashMap<>();

    public ASTRewrite getASTRewrite(ASTNode node) {
        CompilationUnit cu = (CompilationUnit) node.getRoot();

        // Any node of the same unit maps to the same key, so later calls get the first rewrite
        // created; the cast needs the node's root to be a CompilationUnit.
        if (this.astMap.containsKey(cu.getJavaElement().getPath())) {
            return this.astMap.get(cu.getJavaElement().getPath());
        } else {
            ASTRewrite rewrite = ASTRewrite.create(cu.getAST());
            this.astMap.put(cu.getJavaElement().getPath(), rewrite);
            return rewrite;
        }
    }
}
