/*
 * Records a constructor's parameter names with their positions and, when the visitor is run over
 * code, the super constructor call it meets.
 */
package ixtatro.visitor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;


public class ConstructorVisitor extends ASTVisitor {
private SuperConstructorInvocation superConstructorInvocation;
/**
 * Zero-based position by parameter name; for (int a, String b) it holds a→0 and b→1.
 */
private Map<String, Integer> parameterMap;
private Map<SingleVariableDeclaration,Expression> argumentMap;

public ConstructorVisitor(MethodDeclaration constructorMethodDeclaration){
    parameterMap = new HashMap<String, Integer>();
    int index =0;
    for (Object obj : constructorMethodDeclaration.parameters()){
        SingleVariableDeclaration singleVariableDeclaration = (SingleVariableDeclaration) obj;
        parameterMap.put(singleVariableDeclaration.getName().toString(), index++);
    }
}

public Map<SingleVariableDeclaration,Expression> getArgumentMap() {
    return argumentMap;
}

public Map<String, Integer> constructorParameters() {
    return parameterMap;
}

public SuperConstructorInvocation superConstructorInvocation() {
    return superConstructorInvocation;
}

/**
 * If several calls are visited the last one is kept, and the field stays null when none is met;
 * children are still visited.
 */
@Override public boolean visit(SuperConstructorInvocation superConstructorInvocation) {
    this.superConstructorInvocation = superConstructorInvocation;
    return true;
}
}
