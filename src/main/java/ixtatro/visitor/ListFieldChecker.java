/*
 * Decides whether a List-typed field of the type under inline refactoring can be treated as an
 * argument-captor case, and if so records it on the RefactorContent. isListField runs the checks
 * in order. The content must be inline content and the field must be declared as java.util.List.
 * Exactly one method of the target type may touch the field, and only through a single add of one
 * of its parameters. Every outside caller must be Test-annotated, and the creation-method caller
 * must read the field once through a read-only call. The first-layer check fills
 * involvedMethodDeclaration, listType and index, which getFieldContent hands to ListFieldContent.
 */
package ixtatro.visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ixtatro.ast.utility.MethodCallHierarchy;
import ixtatro.refactor.content.InlineRefactorContent;
import ixtatro.refactor.content.ListFieldContent;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;
import org.eclipse.jdt.internal.core.ResolvedSourceMethod;

public class ListFieldChecker extends ASTVisitor {
	/**
	 * Read-only List methods; an outside caller may use the field as the receiver of one of these.
	 */
	private static final Set<String> allowedExternalMethods = new HashSet<>(Arrays.asList("contains", "containsAll", 
			"equals", "get", "hashCode", "indexOf", "isEmpty", "iterator", "lastIndexOf", "listIterator", "size", "subList", "toArray"));
	private static final String listTypeQualifiedName = "java.util.List";
	/**
	 * The only call the involved method may make with the field, as in items.add(param).
	 */
	private static final String allowedInternalMethod = "add";
	private VariableDeclarationFragment fieldVariableDeclarationFragment;
	private RefactorContent refactorContent;
	private MethodDeclaration involvedMethodDeclaration;
	private Set<IMember> callers;
	private ListFieldContent fieldContent;
	private ITypeBinding listType;
	/**
	 * Position of the added parameter in the involved method's parameter list, set during the
	 * first-layer check.
	 */
	private int index;
	public ListFieldChecker(VariableDeclarationFragment fieldVariableDeclarationFragment, RefactorContent refactorContent) {
		this.fieldVariableDeclarationFragment = fieldVariableDeclarationFragment;
		this.refactorContent = refactorContent;
		this.callers = FieldCheckerUtil.initializeCallers(fieldVariableDeclarationFragment);
	}
     
    /**
     * Built once and cached, so it keeps the involvedMethodDeclaration, listType and index present
     * at the first call; call it only after the checks have set them, as isListField does.
     */
    public ListFieldContent getFieldContent(AST ast) {
    	if (fieldContent == null) {
    		fieldContent = new ListFieldContent(ast, refactorContent, fieldVariableDeclarationFragment, involvedMethodDeclaration, listType, index);
    	}
    	
    	return fieldContent;
    }
    
	public boolean isListField() {
		// Later steps cast refactorContent to InlineRefactorContent, so this guard must come
		// first.
		if (refactorContent.refactorContentType() != RefactorContent.INLINE_REFACTOR_CONTENT){
			return false;
		}
		
    	if (!checkFieldType()) {
    		return false;
    	}
    	
    	if (!checkInvolvedMethods()) {
    		return false;
    	}

    	if(!checkInvokedMethod()) {
        	return false;
        }
    	
    	// Reached only when every check passes; registers the field content under the binding of
    	// the one method that adds to the list.
    	refactorContent.addArgumentCaptorMethodKey(involvedMethodDeclaration.resolveBinding(), getFieldContent(refactorContent.getAST()));
    	
    	return true;
	}

	private boolean checkFieldType(){
		// getTypeDeclaration drops type arguments, so List<String> and List<Foo> both match, while
		// a declared ArrayList does not.
		return fieldVariableDeclarationFragment
        	.resolveBinding()
        	.getType()
        	.getTypeDeclaration()
        	.getQualifiedName()
        	.equals(listTypeQualifiedName);
	}
	
	private boolean checkInvolvedMethods() {
		int involvedMethods = 0;
		// Callers declared outside the target type are skipped here and judged in
		// checkInvokedMethod.
		for(IMember caller : callers) {
			CompilationUnit cu = MethodCallHierarchy.getCompilationUnit(refactorContent.getTypeEntity().typeRoot().getJavaProject(), caller);
            
        	ResolvedSourceMethod resolvedSourceMethod;

        	// Only source methods can be mapped to a declaration node; any other caller aborts the
        	// whole check with an exception.
        	if(caller instanceof ResolvedSourceMethod) {
                resolvedSourceMethod = (ResolvedSourceMethod) caller;
        	}else {
        		throw new UnsupportedOperationException("Cannot handle caller that is not ResolvedSourceMethod type: " + caller.getClass() + ", " + caller);
        	}
        	
        	MethodDeclaration involvedMethodDeclaration = (MethodDeclaration) cu.findDeclaringNode(resolvedSourceMethod.getKey());
        	
            if(involvedMethodDeclaration.resolveBinding().getDeclaringClass().getKey().equals(refactorContent.getTypeEntity().typeDeclarationBinding().getKey())) {
            	involvedMethods++;
            	
            	// One bad method rejects the field at once, without looking at the remaining
            	// callers.
            	if (!validUsedInFirstLayer(involvedMethodDeclaration)) {
            		return false;
            	}
            }
		}

		// Zero methods of the target type touching the field, or several, both reject it.
		if (involvedMethods == 1) {
			return true;
		}else {
			return false;
		}
	}
	
	private boolean validUsedInFirstLayer(MethodDeclaration involvedMethodDeclaration) {
		// Read later by getFieldContent and isListField; since checkInvolvedMethods fails unless
		// exactly one method qualifies, a successful run leaves this on that method.
		this.involvedMethodDeclaration = involvedMethodDeclaration;
		// One-element arrays let the anonymous visitor update results, since it can only capture
		// effectively final locals.
		int[] counter = new int[1];
		boolean[] validUsage = new boolean[] {true};
		ASTVisitor visitor = new ASTVisitor() {
			@Override
			public boolean visit(SimpleName simpleName) {
				// Counts every reachable reference to the field whatever its parent; only
				// assignment and call parents can mark it invalid.
				if(simpleName.resolveBinding().isEqualTo(fieldVariableDeclarationFragment.resolveBinding())) {
					switch (simpleName.getParent().getNodeType()) {
					case ASTNode.ASSIGNMENT:
						validUsage[0] = false;
						break;
					case ASTNode.METHOD_INVOCATION:
						MethodInvocation methodInvocation = (MethodInvocation) simpleName.getParent();
						// The field as receiver or argument of any call other than add is a
						// rejected use.
						if (!methodInvocation.resolveMethodBinding().getName().equals(allowedInternalMethod)) {
							validUsage[0] = false;							
						}else {
							// The add argument must be a plain name bound to a parameter;
							// literals, new objects or locals reject it.
							Expression argument = (Expression) methodInvocation.arguments().get(0);
							if (argument.getNodeType() != ASTNode.SIMPLE_NAME) {
								validUsage[0] = false;
							}else {
								SimpleName name = (SimpleName) argument;
								if (!(name.resolveBinding() instanceof IVariableBinding)) {
									validUsage[0] = false;
								}else {
									IVariableBinding variable = (IVariableBinding)name.resolveBinding();
									if (!variable.isParameter()) {
										validUsage[0] = false;
									} else {
										// For items.add(p) where p is the third parameter,
										// listType becomes p's type and index becomes 2.
										listType = variable.getType();
										for (int i = 0; i < involvedMethodDeclaration.parameters().size(); i++) {
											SingleVariableDeclaration parameter = (SingleVariableDeclaration) involvedMethodDeclaration.parameters().get(i);
											if (parameter.resolveBinding().equals(variable)) {
												index = i;
											}
										}
									}
								}
							}
						}
						break;
					default:
						break;
					}
					counter[0]++;
				}
				
				return true;
			}
			
			// Returning false here and in the visits below skips loop, switch, lambda and catch
			// bodies, so references there are neither counted nor checked.
			@Override
			public boolean visit(WhileStatement whileStmt) {
				return false;
			}
			
			@Override
			public boolean visit(SwitchStatement switchStmt) {
				return false;
			}
			
			@Override
			public boolean visit(LambdaExpression lambdaExpression) {
				return false;
			}
			
			@Override
			public boolean visit(ForStatement forStmt) {
				return false;
			}
			
			@Override
			public boolean visit(EnhancedForStatement enhancedForStmt) {
				return false;
			}
			
			@Override
			public boolean visit(DoStatement doStmt) {
				return false;
			}
			
			@Override
			public boolean visit(CatchClause catchClause) {
				return false;
			}
			
		};
		
		involvedMethodDeclaration.accept(visitor);
		
		// Needs exactly one reachable reference and no invalid use; two add calls make the counter
		// 2 and fail.
		if (counter[0] == 1 && validUsage[0]) {
			return true;
		}
		
		return false;
		
	}
	
	private boolean methodContainsTestAnnotation(MethodDeclaration method) {
		// Matches by simple name only, so any annotation named Test counts whatever its package.
		for (IAnnotationBinding annotation : method.resolveBinding().getAnnotations()) {
			if(annotation.getName().equals("Test")) {
				return true;
			}
		}
		return false;
	}
	
	private boolean takesAsList(MethodInvocation invocation, Expression argument) {
		// getMethodDeclaration gives the declared parameter types rather than those substituted at
		// this call.
		ITypeBinding[] parameterTypes = invocation.resolveMethodBinding().getMethodDeclaration().getParameterTypes();
		// A varargs parameter takes the arguments past the last parameter.
		int index = Math.min(invocation.arguments().indexOf(argument), parameterTypes.length - 1);
		// For m(String, Object...) called with four arguments, argument 3 maps to index min(3, 1)
		// = 1, the varargs array, which is not a List.
		return parameterTypes[index].getErasure().getQualifiedName().equals(listTypeQualifiedName);
	}

	private boolean checkInvokedMethod() {
		// Effectively final, so the visitor below can add to it.
		List<QualifiedName> usedVariableQualifiedName = new ArrayList<>();
		boolean referredByTestCase = true;
		int usedTime = 0;

		ASTVisitor visitor = new ASTVisitor() {
			@Override
			public boolean visit(QualifiedName qualifiedName) {
				// Only qualified references such as holder.items are collected, matched to the
				// field by binding key.
				if(qualifiedName.resolveBinding() instanceof IVariableBinding) {
					IVariableBinding variableBinding = (IVariableBinding) qualifiedName.resolveBinding();
					if(variableBinding.getKey().equals(fieldVariableDeclarationFragment.resolveBinding().getKey())) {
						usedVariableQualifiedName.add(qualifiedName);
					}
				}
				return true;
			}
		};		
		
		for(IMember caller : callers) {
			CompilationUnit cu = MethodCallHierarchy.getCompilationUnit(refactorContent.getTypeEntity().typeRoot().getJavaProject(), caller);
            
        	ResolvedSourceMethod resolvedSourceMethod;

        	if(caller instanceof ResolvedSourceMethod) {
                resolvedSourceMethod = (ResolvedSourceMethod) caller;
        	}else {
        		throw new UnsupportedOperationException("Cannot handle caller that is not ResolvedSourceMethod type: " + caller.getClass() + ", " + caller);
        	}
        	
        	MethodDeclaration method = (MethodDeclaration) cu.findDeclaringNode(resolvedSourceMethod.getKey());
        	        	
            // Only callers outside the target type are examined here; the cast below relies on
            // isListField having confirmed inline content.
            if(!method.resolveBinding().getDeclaringClass().getKey().equals(refactorContent.getTypeEntity().typeDeclarationBinding().getKey())) {
            	// References are collected only in the outside caller that is the creation method
            	// of the inlined class instance creation.
            	if(refactorContent.getCreationMethod(((InlineRefactorContent)refactorContent).getClassInstanceCreation()).resolveBinding().getKey().equals(method.resolveBinding().getKey())) {
            		method.accept(visitor);
            	}
            	// Any outside caller without a Test annotation rejects the field, whether or not
            	// it is the creation method.
            	if (!methodContainsTestAnnotation(method)) {
            		referredByTestCase = false;
            	}
            }
		}
		
		for (QualifiedName qualifiedName : usedVariableQualifiedName) {
			// A reference anywhere but directly inside a call, such as in an assignment, rejects
			// the field.
			if (qualifiedName.getParent().getNodeType() != ASTNode.METHOD_INVOCATION) {
				return false;
			}
			
			MethodInvocation invocation = ((MethodInvocation) qualifiedName.getParent());
			// An unqualified call, such as assertEquals, may take the field as an argument unless
			// its parameter is a List, through which the call may change the list.
			if (invocation.getExpression() == null && !takesAsList(invocation, qualifiedName)) {
				usedTime++;
				continue;
			} else if (!qualifiedName.equals(invocation.getExpression())) {
				return false;
			} else if (allowedExternalMethods.contains(invocation.getName().toString())){ // allowed methods
				usedTime++;
				continue;
			}
			else {
				return false;
			}
		}
		
		// With no outside caller, referredByTestCase stays true but usedTime is 0, so the field is
		// rejected.
		if(referredByTestCase && usedTime == 1) {
			return true;
		}
		
		return false;
	}
	
}
