/*
 * Walks one method declaration and queues rewrite units for calls into the super class hierarchy
 * of the type entity. Plain or this-qualified calls to methods declared in the super production
 * class, its ancestors, the entity's own type, or any type the entity is compatible with get an
 * OmitSuperMethodInvocationRefactorUnit built with the mock instance name. Each super.m(...) call
 * gets a SuperSelfMethodInvocationRefactorUnit when it forwards the enclosing method's own
 * parameters unchanged, and a SuperOtherMethodInvocationRefactorUnit otherwise. The constructor
 * fills the super type key set before collect starts the walk, and all units go to the shared
 * PreprocessRefactorUnitCollector with its ASTRewrite.
 */
package ixtatro.astRewrite.refactorUnitCollector;

import java.util.HashSet;
import java.util.Set;

import ixtatro.ast.utility.MethodTypeUtility;
import ixtatro.astRewrite.refactorUnit.OmitSuperMethodInvocationRefactorUnit;
import ixtatro.astRewrite.refactorUnit.PreprocessRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnit.SuperOtherMethodInvocationRefactorUnit;
import ixtatro.astRewrite.refactorUnit.SuperSelfMethodInvocationRefactorUnit;
import ixtatro.entity.NewMethodEntity;
import ixtatro.entity.TypeEntity;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;

public class SuperMethodInvocationRefactorUnitCollector extends ASTVisitor implements PreprocessCollector {
	protected MethodDeclaration originalMethodDeclaration;
	private AST ast;
	private TypeEntity typeEntity;
	private RefactorContent refactorContent;
	protected PreprocessRefactorUnitCollector preprocessRefactorUnitCollector;
	/**
	 * Binding keys of the entity's new methods: the first constructor keeps only those classified
	 * as new private methods, while the second keeps all of them.
	 */
	private Set<String> newMethodBindingSet=new HashSet<>();
	private String instanceName;
	//keys of the super production class and all of its super types
	private Set<String>superClassesKeySet=new HashSet<>();
	public SuperMethodInvocationRefactorUnitCollector(PreprocessRefactorUnitCollector collector,MethodDeclaration originalMethodDeclaration,RefactorContent refactorContent) {
		this.originalMethodDeclaration=originalMethodDeclaration;
		// This constructor takes the AST from the refactor content, whereas the other constructor
		// uses the method's own AST.
		this.ast=refactorContent.getAST();
		this.typeEntity=refactorContent.getTypeEntity();
		this.refactorContent=refactorContent;
		this.preprocessRefactorUnitCollector=collector;
		this.instanceName=refactorContent.getMockInstanceName();
		for(NewMethodEntity method:refactorContent.getTypeEntity().newMethods())
		{
			if(MethodTypeUtility.isNewPrivateMethod(method.methodDeclaration(), typeEntity))
			{
				newMethodBindingSet.add(method.methodDeclaration().resolveBinding().getKey());
			}
		}
		// Filled once here, because visit(MethodInvocation) reads the complete set during collect.
		this.getSuperClassesKeySet(this.typeEntity.superProductionClass());
		
	}
	
	public SuperMethodInvocationRefactorUnitCollector(PreprocessRefactorUnitCollector collector,MethodDeclaration originalMethodDeclaration,TypeEntity typeEntity,String instanceName) {
		this.originalMethodDeclaration=originalMethodDeclaration;
		this.ast=originalMethodDeclaration.getAST();
		this.typeEntity=typeEntity;
		this.preprocessRefactorUnitCollector=collector;
		this.instanceName=instanceName;
		for(NewMethodEntity method:typeEntity.newMethods())
		{
			newMethodBindingSet.add(method.methodDeclaration().resolveBinding().getKey());
		}
		this.getSuperClassesKeySet(this.typeEntity.superProductionClass());
	}
	
	//will traverse all the super classes and interfaces
	private void getSuperClassesKeySet(ITypeBinding typeBinding)
	{
		// Storing the declaration's key folds parameterized forms of a generic super type into one
		// entry per generic type.
		this.superClassesKeySet.add(typeBinding.getTypeDeclaration().getKey());
		
		// Recursion ends at a type with no superclass, such as Object or an interface; a type
		// reached twice through different paths is simply re-added to the set.
		if(typeBinding.getSuperclass()!=null)
		{
			getSuperClassesKeySet(typeBinding.getSuperclass());
		}
		
		for(ITypeBinding superTypeBinding:typeBinding.getInterfaces())
		{
			getSuperClassesKeySet(superTypeBinding);
		}
	}
	
	
	
	
	public boolean visit(MethodInvocation methodInvocation) {
		//self added private methods and setters/getters are skipped
		if(MethodTypeUtility.isNewPrivateMethod(methodInvocation.resolveMethodBinding(), typeEntity))
			return true;
		if(MethodTypeUtility.isSetterGetterMethod(methodInvocation.resolveMethodBinding(), typeEntity))
			return true;
		
		// A call qualifies if its declaring class is among the collected super type keys, is a
		// type the entity is subtype-compatible with, or is the entity's own type; for example,
		// helper() declared in the super production class qualifies.
		if(this.superClassesKeySet.contains(methodInvocation.resolveMethodBinding().getDeclaringClass().getKey())||typeEntity.typeDeclarationBinding().isSubTypeCompatible(methodInvocation.resolveMethodBinding().getDeclaringClass())||methodInvocation.resolveMethodBinding().getDeclaringClass().isEqualTo(typeEntity.typeDeclarationBinding()))
		{
			//only unqualified or this-qualified invocations are rewritten
			if(methodInvocation.getExpression()!=null&&methodInvocation.getExpression().getNodeType()!=ASTNode.THIS_EXPRESSION)
			{
				return true;
			}
			// Both foo() and this.foo() reach this point, since other.foo() has already returned
			// above.
			OmitSuperMethodInvocationRefactorUnit unit=new OmitSuperMethodInvocationRefactorUnit(ast,methodInvocation,instanceName,preprocessRefactorUnitCollector.getASTRewrite());
			preprocessRefactorUnitCollector.addPreProcessRefactorUnit(unit);
			return true;
		}		
		
		return true;
	}
	
	
	public boolean visit(SuperMethodInvocation superMethodInvocation) {
		// Names are compared as text first, and the argument check below then separates forwarding
		// calls from other calls with the same name.
		if(originalMethodDeclaration.getName().toString().equals(superMethodInvocation.getName().toString()))
		{
			//need to further check the arguments to avoid same name overloading methods
			boolean argumentsMatch=true;
			if(originalMethodDeclaration.parameters().size()!=superMethodInvocation.arguments().size())
				argumentsMatch=false;
			else
			{
				// The loop has no early exit, but once argumentsMatch is false it stays false.
				for(int i=0;i<originalMethodDeclaration.parameters().size();i++)
				{
					SingleVariableDeclaration singleVariableDeclaration=(SingleVariableDeclaration)originalMethodDeclaration.parameters().get(i);
					Expression expression=(Expression)superMethodInvocation.arguments().get(i);
					// A match needs every argument to be a bare name equal to the parameter at the
					// same position: in run(int a, String b), super.run(a, b) matches, while
					// super.run(b, a) and super.run(a + 1, b) do not.
					if(expression.getNodeType()!=ASTNode.SIMPLE_NAME||!singleVariableDeclaration.getName().toString().equals(((SimpleName)expression).getFullyQualifiedName()))
						argumentsMatch=false;
				}
			}
			
			if(argumentsMatch)
			{
				SuperSelfMethodInvocationRefactorUnit unit=new SuperSelfMethodInvocationRefactorUnit(ast,superMethodInvocation,preprocessRefactorUnitCollector.getASTRewrite());
				preprocessRefactorUnitCollector.addPreProcessRefactorUnit(unit);
			}
			else
			{
				SuperOtherMethodInvocationRefactorUnit unit=new SuperOtherMethodInvocationRefactorUnit(ast,superMethodInvocation,instanceName,preprocessRefactorUnitCollector.getASTRewrite());
				preprocessRefactorUnitCollector.addPreProcessRefactorUnit(unit);
			}
		}
		else
		{
			// Calls to any other super method get the same unit type as non-forwarding calls,
			// built with the mock instance name.
			SuperOtherMethodInvocationRefactorUnit unit=new SuperOtherMethodInvocationRefactorUnit(ast,superMethodInvocation,instanceName,preprocessRefactorUnitCollector.getASTRewrite());
			preprocessRefactorUnitCollector.addPreProcessRefactorUnit(unit);
		}
		return true;
	}
	

	@Override
	public void collect() {
		// Visiting only the method declaration limits units to calls written inside this method,
		// including calls in local or anonymous classes nested in it.
		this.originalMethodDeclaration.accept(this);
	}
	

}
