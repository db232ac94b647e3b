/*
 * Decides whether a boolean field is used only as a flag that one method of the refactored type
 * sets to true, and that code outside the type reads only as an argument to a JUnit assertion. The
 * constructor gathers the field's callers once through FieldCheckerUtil. isCheckerField then runs
 * three checks in order and stops at the first failure: the field's type, its use inside the type,
 * then its reads from outside. The in-type check stores the method it inspected in
 * checkedMethodDeclaration, so getFieldContent should be called only after isCheckerField has
 * returned true; before any check runs it passes a null method.
 */
package ixtatro.visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ixtatro.ast.utility.MethodCallHierarchy;
import ixtatro.refactor.content.CheckerFieldContent;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;
import org.eclipse.jdt.internal.core.ResolvedSourceMethod;

public class CheckerFieldChecker extends ASTVisitor {
    /**
     * Binding keys of org.junit.Assert.assertEquals(long, long), assertFalse(boolean) and
     * assertTrue(boolean), written as JVM descriptors (J is long, Z is boolean, V is void).
     */
    private static final Set<String> JunitAssertionKeys=new HashSet<>(Arrays.asList
            ("Lorg/junit/Assert;.assertEquals(JJ)V","Lorg/junit/Assert;.assertFalse(Z)V","Lorg/junit/Assert;.assertTrue(Z)V"));
    private VariableDeclarationFragment fieldVariableDeclarationFragment;
    private RefactorContent refactorContent;
    /**
     * Set on each call to validUsedInFirstLayer; when isCheckerField returns true it holds the one
     * method of the type that uses the field.
     */
    private MethodDeclaration checkedMethodDeclaration;
    /**
     * Both caller checks expect every element to be a ResolvedSourceMethod and throw
     * UnsupportedOperationException for any other kind.
     */
    private Set<IMember> callers;
    public CheckerFieldChecker(VariableDeclarationFragment fieldVariableDeclarationFragment, RefactorContent refactorContent) {
        this.fieldVariableDeclarationFragment = fieldVariableDeclarationFragment;
        this.refactorContent = refactorContent;
        initializeCallers();
    }
    private void initializeCallers(){
        callers= FieldCheckerUtil.initializeCallers(fieldVariableDeclarationFragment);
    }

    public CheckerFieldContent getFieldContent(){
        return new CheckerFieldContent(refactorContent,fieldVariableDeclarationFragment,checkedMethodDeclaration);
    }
    public boolean isCheckerField(){
        if(!checkFieldType())
            return false;
        if(!checkInvolvedMethods()){
            return false;
        }
        if(!checkInvokedMethod()){
            return  false;
        }
        return true;
    }
    private boolean checkFieldType(){
        // Only the primitive type passes; a java.lang.Boolean field has a different qualified name
        // and is rejected.
        return fieldVariableDeclarationFragment.resolveBinding().getType().getQualifiedName().equals("boolean");
    }

    /**
     * Counts only callers whose declaring class has the same binding key as the refactored type
     * and requires exactly one of them; callers in other types are left to checkInvokedMethod. An
     * invalid use returns false at once, and a second in-type caller makes the count 2, so the
     * result is false even if both uses are valid.
     */
    private boolean checkInvolvedMethods(){
        int involvedMethods=0;
        for (IMember caller:callers) {
            CompilationUnit cu = MethodCallHierarchy.getCompilationUnit(
                    refactorContent.getTypeEntity().typeRoot().getJavaProject(), caller);
            if (caller instanceof ResolvedSourceMethod){
                ResolvedSourceMethod resolvedSourceMethod=(ResolvedSourceMethod)caller;
                MethodDeclaration node = (MethodDeclaration) cu.findDeclaringNode(resolvedSourceMethod.getKey());
                if(node.resolveBinding().getDeclaringClass().getKey().equals(refactorContent.getTypeEntity().typeDeclarationBinding().getKey())){
                    involvedMethods++;

                    if(!validUsedInFirstLayer(node)){
                        return false;
                    }
                }
            }else {
                throw new UnsupportedOperationException("Cannot handle caller that is not ResolvedSourceMethod type: " + caller.getClass() + ", " + caller);
            }
        }
        if(involvedMethods==1)
            return true;
        else
            return false;
    }
    /**
     * Scans the method for simple names bound to the field, without entering the statements
     * excluded below, so uses inside them are neither counted nor judged. Exactly one visible use
     * is allowed. A use whose parent is an assignment is valid only as flag = true; compound
     * operators, other right-hand sides, or the field on the right side all fail. For example,
     * flag = true; work(); passes, a lone flag = false fails, two flag = true statements give a
     * count of 2, and an if (c) flag = true alone gives 0.
     */
    private boolean validUsedInFirstLayer(MethodDeclaration involvedMethodDeclaration){
        checkedMethodDeclaration=involvedMethodDeclaration;
        // One-element arrays let the anonymous visitor update these values, because locals it
        // captures must be effectively final.
        final int[] counter=new int[1];
        final boolean[] validUsage={true};
        ASTVisitor visitor=new ASTVisitor() {
            @Override
            public boolean visit(SimpleName simpleName) {
                // A label name has no binding.
                if(simpleName.resolveBinding()!=null&&simpleName.resolveBinding().isEqualTo(fieldVariableDeclarationFragment.resolveBinding())){
                    switch (simpleName.getParent().getNodeType()){
                        case ASTNode.ASSIGNMENT:
                            Assignment assignment=(Assignment)simpleName.getParent();
                            if(assignment.getOperator().equals(Assignment.Operator.ASSIGN)&&assignment.getRightHandSide()!=null&&assignment.getRightHandSide().getNodeType()==ASTNode.BOOLEAN_LITERAL){
                                BooleanLiteral booleanLiteral=(BooleanLiteral) assignment.getRightHandSide();
                                if(!booleanLiteral.booleanValue()){
                                    validUsage[0] =false;
                                }
                                break;
                            }else{
                                validUsage[0] =false;
                                break;
                            }
                    }
                    // Every matching name is counted, whatever its parent; a name under a field
                    // access such as this.flag = true is counted without the assignment test.
                    counter[0]++;
                }
                return true;
            }
            // Returning false here and in the overrides below keeps the visitor out of these
            // constructs, limiting the check to code outside catch clauses, loops, lambdas, if and
            // switch statements.
            @Override
            public boolean visit(CatchClause catchClause){
                return false;
            }
            @Override
            public boolean visit(DoStatement doStmt){
                return false;
            }
            @Override
            public boolean visit(EnhancedForStatement enhancedForStmt){
                return false;
            }
            @Override
            public boolean visit(ForStatement forStmt){
                return  false;
            }
            @Override
            public boolean visit(LambdaExpression lambdaExpression){
                return false;
            }
            @Override
            public boolean visit(IfStatement ifStmt){
                return  false;
            }
            @Override
            public boolean visit(SwitchStatement switchStmt){
                return  false;
            }
            @Override
            public boolean visit(WhileStatement whileStmt){
                return false;
            }
        };
        involvedMethodDeclaration.accept(visitor);
        if(counter[0]==1&&validUsage[0]==true){
            return true;
        }else{
            return false;
        }
    }
    /**
     * From callers declared outside the refactored type, collects qualified references whose
     * variable binding key matches the field, then requires each one's parent to be one of the
     * listed assertion calls. For example, assertTrue(Holder.flag) passes, while boolean b =
     * Holder.flag fails because its parent is a variable declaration fragment. If no reference is
     * found the result is true, and references by simple name are not collected.
     */
    private boolean checkInvokedMethod(){
        List<QualifiedName> usedVariableQualifiedName=new ArrayList<>();
        ASTVisitor visitor=new ASTVisitor() {
            @Override
            public boolean visit(QualifiedName qualifiedName) {
                if(qualifiedName.resolveBinding()instanceof IVariableBinding){
                    IVariableBinding variableBinding=(IVariableBinding)qualifiedName.resolveBinding();
                    if(variableBinding.getKey().equals(fieldVariableDeclarationFragment.resolveBinding().getKey())){
                        usedVariableQualifiedName.add(qualifiedName);
                    }
                }
                return true;
            }
        };
        for (IMember caller:callers) {
            CompilationUnit cu = MethodCallHierarchy.getCompilationUnit(
                    refactorContent.getTypeEntity().typeRoot().getJavaProject(), caller);
            if (caller instanceof ResolvedSourceMethod){
                ResolvedSourceMethod resolvedSourceMethod=(ResolvedSourceMethod)caller;
                MethodDeclaration node = (MethodDeclaration) cu.findDeclaringNode(resolvedSourceMethod.getKey());
                if(!node.resolveBinding().getDeclaringClass().getKey().equals(refactorContent.getTypeEntity().typeDeclarationBinding().getKey())){
                    node.accept(visitor);
                }
            }else {
                throw new UnsupportedOperationException("Cannot handle caller that is not ResolvedSourceMethod type: " + caller.getClass() + ", " + caller);
            }
        }
        for (QualifiedName qualifiedName:usedVariableQualifiedName){
            if(qualifiedName.getParent().getNodeType()!=ASTNode.METHOD_INVOCATION)
                return false;
            MethodInvocation methodInvocation=(MethodInvocation) qualifiedName.getParent();
            // The resolved binding key is compared, so an assertion of the same name from another
            // class or with other parameter types fails.
            if(!JunitAssertionKeys.contains(methodInvocation.resolveMethodBinding().getKey())){
                return false;
            }
        }
        return true;
    }
}
