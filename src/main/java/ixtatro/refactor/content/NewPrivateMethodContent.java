package ixtatro.refactor.content;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ixtatro.ast.utility.ASTParserUtility;
import ixtatro.ast.utility.MethodTypeUtility;
import ixtatro.astRewrite.refactorUnit.NewPrivateMethodInvocationRefactorUnit;
import ixtatro.astRewrite.refactorUnit.PreprocessRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnit.ReplaceFieldToVariableRefactorUnit;
import ixtatro.astRewrite.refactorUnitCollector.NewPrivateMethodInvocationRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.ReplaceFieldToVariableRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.SuperMethodInvocationRefactorUnitCollector;
import ixtatro.entity.TypeEntity;
import ixtatro.factory.TypeFactory;
import ixtatro.visitor.EffectivelyFinalVisitor;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.internal.core.ResolvedSourceField;

public class NewPrivateMethodContent {

	private MethodDeclaration originalNewMethodDeclaration;
	private MethodDeclaration replacingMethodDeclaration;
	private TypeEntity typeEntity;
	private Map<String, VariableDeclarationFragment> usedField;
	private AST ast;
	private static final String instanceName = "mockInstance";
	private Map<String, Expression> fieldToParameterExpressionMap;
	private boolean needMockInstanceInputParameter;
	private Set<String> visitedMethod;

	public NewPrivateMethodContent(MethodDeclaration originalNewMethodDeclaration,
			TypeEntity typeEntity) {
		this.originalNewMethodDeclaration = originalNewMethodDeclaration;
		ast = originalNewMethodDeclaration.getAST();
		this.typeEntity = typeEntity;
		// A TreeMap keeps field keys sorted. The parameters added from values() in
		// generateReplacingMethodDeclaration and the arguments added from keySet() in
		// getReplacingMethodInvocation therefore come out in the same order, so arguments line up
		// with parameters.
		usedField = new TreeMap<String, VariableDeclarationFragment>();
		fieldToParameterExpressionMap = new HashMap<String, Expression>();
		// The method's own key is seeded so a recursive call to itself is not expanded.
		visitedMethod = new HashSet<String>(Arrays
				.asList(originalNewMethodDeclaration.resolveBinding().getKey()));
		findUsedField();
		// Registered before the body is converted, so a callee that calls back finds it.
		typeEntity.addNewPrivateMethodContent(this);
		generateReplacingMethodDeclaration();
	}
	
	public MethodDeclaration getOriginalMethodDeclaration() {
		return originalNewMethodDeclaration;
	}

	public Map<String, VariableDeclarationFragment> getUsedField() {
		return usedField;
	}

	public MethodInvocation getReplacingMethodInvocation(MethodInvocation originalMethodInvocation, RefactorContent refactorContent) {
		MethodInvocation newInvocation = ast.newMethodInvocation();
		newInvocation.setName((SimpleName) ASTNode.copySubtree(ast, originalMethodInvocation.getName()));
		for(Object obj : originalMethodInvocation.arguments()) {
			newInvocation.arguments().add(ASTNode.copySubtree(ast, (ASTNode)obj));
		}
		//add the replacing field variable into the new method invocation
		for(String fieldBinding : usedField.keySet()) {
			// Every key of usedField must have an entry in the refactorContent map; a missing one
			// leaves pair null.
			FieldVariablePairContent pair = refactorContent.getFieldToVariableMapRelation().get(fieldBinding);
			newInvocation.arguments().add(ASTNode.copySubtree(ast, pair.getSimpleNameReplacingNode()));
		}
		//add a mockInstance parameter if the new private method has a super method invocation
		if(needMockInstanceInputParameter) {
			newInvocation.arguments().add(ast.newSimpleName(refactorContent.getMockInstanceName()));
		}
		return newInvocation;
	}
	public MethodInvocation getReplacingMethodInvocation(MethodInvocation originalMethodInvocation) {
		MethodInvocation newInvocation = ast.newMethodInvocation();
		newInvocation.setName((SimpleName) ASTNode.copySubtree(ast, originalMethodInvocation.getName()));
		for(Object obj : originalMethodInvocation.arguments()) {
			newInvocation.arguments().add(ASTNode.copySubtree(ast, (ASTNode)obj));
		}
		// The arguments are this method's own parameter expressions for the callee's fields.
		// Each one exists because findUsedField walked the callee's body too. A callee not yet
		// built is built here and registers itself; a call to this method itself finds this
		// content, registered before its body is converted.
		String invokedMethodKey = originalMethodInvocation.resolveMethodBinding().getMethodDeclaration().getKey();
		if(typeEntity.getNewPrivateMethodContent(invokedMethodKey) == null) {
			new NewPrivateMethodContent(typeEntity.newPrivateMethodBindingMap().get(invokedMethodKey), typeEntity);
		}
		for(String fieldBinding : typeEntity.getNewPrivateMethodContent(invokedMethodKey).getUsedField().keySet()) {
			newInvocation.arguments().add(ASTNode.copySubtree(ast, fieldToParameterExpressionMap.get(fieldBinding)));
		}
		//add a mockInstance parameter if the new private method has a super method invocation
		if(needMockInstanceInputParameter) {
			// This call is built for the body of a replacing method, so the name must match
			// instanceName, the parameter added in generateReplacingMethodDeclaration.
			newInvocation.arguments().add(ast.newSimpleName("mockInstance"));
		}
		return newInvocation;

	}

	public MethodDeclaration getReplacingNewMethodDeclaration() {
		return replacingMethodDeclaration;
	}

	public MethodDeclaration getReplacingNewMethodDeclaration(boolean isStatic) {
		if (!isStatic) {
			return getReplacingNewMethodDeclaration();
		}
		// A copy is returned, so the stored declaration keeps its own modifiers.
		MethodDeclaration res = (MethodDeclaration) ASTNode.copySubtree(ast, replacingMethodDeclaration);
		res.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));
		return res;
	}

	private void findUsedField() {
		ASTVisitor visitor = new ASTVisitor() {
			@Override
			public boolean visit(SimpleName simpleName) {
				// find the used field and put into usedField map
				if (simpleName.resolveBinding() instanceof IVariableBinding) {
					IVariableBinding variableBinding = (IVariableBinding) simpleName.resolveBinding();
					// Only fields declared in this very type, compared by binding key, become
					// parameters. getDeclaringClass is null for an array's length, hence the null
					// check.
					if(variableBinding.isField() && variableBinding.getDeclaringClass() != null &&
							variableBinding.getDeclaringClass().getKey().equals(typeEntity.typeDeclarationBinding().getKey())) {
						usedField.put(variableBinding.getKey(), (VariableDeclarationFragment) typeEntity.getCompilationUnit()
								.findDeclaringNode(variableBinding.getKey()));
					}
				}
				return true;
			}
			
			@Override
			public boolean visit(MethodInvocation invocation) {
				String invokedMethodKey = invocation.resolveMethodBinding().getMethodDeclaration().getKey();
				
				if(typeEntity.newPrivateMethodBindingMap().containsKey(invokedMethodKey)) {
					// add returns false for a method already reached, so each invoked new private
					// method is walked at most once, and call cycles end.
					if(visitedMethod.add(invokedMethodKey)) {
						// The callee's body is walked with this visitor, so this method also takes
						// the fields of every method it reaches, through a cycle too, and can
						// forward them when it calls the callee.
						typeEntity.newPrivateMethodBindingMap().get(invokedMethodKey).accept(this);
					}
				}
				return true;
			}
		};
		originalNewMethodDeclaration.accept(visitor);
	}
	

	private void generateReplacingMethodDeclaration() {
		replacingMethodDeclaration = ast.newMethodDeclaration();
		// create name and modifiers
		replacingMethodDeclaration
				.setName((SimpleName) ASTNode.copySubtree(ast, originalNewMethodDeclaration.getName()));
		for (Object modifier : originalNewMethodDeclaration.modifiers()) {
			replacingMethodDeclaration.modifiers().add(ASTNode.copySubtree(ast, (ASTNode) modifier));
		}
		// A method in a static type is made static as well, unless it already is.
		if((typeEntity.typeDeclarationBinding().getModifiers() & Modifier.STATIC) != 0 && 
				(replacingMethodDeclaration.getModifiers() & Modifier.STATIC) == 0) {
			replacingMethodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));
		}
		// copy thrown exception types
		for (Object type : originalNewMethodDeclaration.thrownExceptionTypes()) {
			replacingMethodDeclaration.thrownExceptionTypes()
					.add(ASTNode.copySubtree(ast, (ASTNode) type));
		}
		// create parameter list
		for (Object parameter : originalNewMethodDeclaration.parameters()) {
			replacingMethodDeclaration.parameters().add(ASTNode.copySubtree(ast, (ASTNode) parameter));
		}

		replacingMethodDeclaration
				.setReturnType2((Type) ASTNode.copySubtree(ast, originalNewMethodDeclaration.getReturnType2()));

		// add used field as parameters
		for (VariableDeclarationFragment field : usedField.values()) {
			SingleVariableDeclaration variable = transferFieldsToParameter(field);
			replacingMethodDeclaration.parameters().add(variable);
		}

		// create method body, body is the final node to do copy/paste, need to do
		// variable name conversions
		replacingMethodDeclaration.setBody((Block) ASTNode.copySubtree(ast, convertMethodBody()));
		
		// if needMockInstanceInputParameter, the body has a super method invocation that is replaced at refactoring.
		// So we need to add a mockInstance input parameter
		if(needMockInstanceInputParameter) {
			SingleVariableDeclaration mockInstanceVariable = ast.newSingleVariableDeclaration();
			mockInstanceVariable.setType(TypeFactory.buildType(typeEntity.superProductionClass(), ast, new HashMap<>(), true));
			mockInstanceVariable.setName(ast.newSimpleName(instanceName));
			replacingMethodDeclaration.parameters().add(mockInstanceVariable);
		}
	}

	/**
	 * transfer field to parameter, do the variable name conversion and add <variable
	 * name, expression> pair record
	 */
	private SingleVariableDeclaration transferFieldsToParameter(VariableDeclarationFragment field) {
		EffectivelyFinalVisitor visitor = new EffectivelyFinalVisitor(typeEntity, field);
		SingleVariableDeclaration variable = ast.newSingleVariableDeclaration();
		variable.setName((SimpleName) ASTNode.copySubtree(ast, field.getName()));
		// A field that may be reassigned becomes a one-element array parameter, so writes in the
		// body reach the caller. For example, a non-final field int count becomes the parameter
		// int[] count, and each use turns into count[0].
		if (visitor.isEffectivelyFinalNaiveCheck()) {
			variable.setType(TypeFactory.buildType(field.resolveBinding().getType(), ast));
			// Keyed by the field binding key, the same key used in usedField and looked up in
			// convertMethodBody.
			fieldToParameterExpressionMap.put(field.resolveBinding().getKey(), ast.newSimpleName(field.getName().toString()));
		} else {
			variable.setType(ast.newArrayType(TypeFactory.buildType(field.resolveBinding().getType(), ast)));
			ArrayAccess arrayAccess = ast.newArrayAccess();
			arrayAccess.setArray(ast.newSimpleName(field.getName().toString()));
			arrayAccess.setIndex(ast.newNumberLiteral("0"));
			fieldToParameterExpressionMap.put(field.resolveBinding().getKey(), arrayAccess);
		}
		return variable;
	}

	/**
	 * do variable name conversion in the method body, convert each use of field to
	 * a parameter use
	 */
	@SuppressWarnings("restriction")
	private Block convertMethodBody() {
		MethodDeclaration clonedMethodDeclaration = ASTParserUtility
				.clone(originalNewMethodDeclaration);

		PreprocessRefactorUnitCollector centerController = new PreprocessRefactorUnitCollector(clonedMethodDeclaration,
				ASTRewrite.create(clonedMethodDeclaration.getAST()), typeEntity);

		ReplaceFieldToVariableRefactorUnitCollector fieldToVariableCollector = 
			new ReplaceFieldToVariableRefactorUnitCollector(centerController, clonedMethodDeclaration) {
			@Override
			public boolean visit(SimpleName simpleName) {
				if (!(simpleName.resolveBinding() instanceof IVariableBinding))
					return true;

				IVariableBinding variableBinding = (IVariableBinding) simpleName.resolveBinding();
				if (!(variableBinding.getJavaElement() instanceof ResolvedSourceField)) {
					// fields like location.radius have no declared node that can be found
					return true;
				}

				ResolvedSourceField field = (ResolvedSourceField) variableBinding.getJavaElement();
				FieldDeclaration fieldDeclaration = (FieldDeclaration) field
						.findNode((CompilationUnit) simpleName.getRoot());

				if(fieldDeclaration == null)
					return true;
				for (Object obj : fieldDeclaration.fragments()) {
					VariableDeclarationFragment originalFieldDeclarationfragment = (VariableDeclarationFragment) obj;
					String key = originalFieldDeclarationfragment.resolveBinding().getKey();
					// Only the fragment that declares this name, in a declaration such as int a, b;
					if (fieldToParameterExpressionMap.containsKey(key) && key.equals(variableBinding.getVariableDeclaration().getKey())) {
						ASTNode replacingVariableASTNode = fieldToParameterExpressionMap.get(key);
						ReplaceFieldToVariableRefactorUnit unit = new ReplaceFieldToVariableRefactorUnit(simpleName,
								replacingVariableASTNode, collector.getASTRewrite());
						collector.addPreProcessRefactorUnit(unit);
					}
				}
				return true;
			}
		};
		
		// All three collectors record into the shared centerController, in this order: field uses,
		// then super calls, then new private method calls.
		fieldToVariableCollector.collect();
		
		SuperMethodInvocationRefactorUnitCollector superMethodInvocationRefactorCollector = new SuperMethodInvocationRefactorUnitCollector(
				centerController, clonedMethodDeclaration, typeEntity, instanceName) {
			@Override
			public void collect() {
				// Units are counted before and after visiting. Any added unit means a super call
				// in the body was replaced, so the replacing method needs the mockInstance
				// parameter.
				int unitSize = this.preprocessRefactorUnitCollector.getPreprocessRefactorUnits().size();
				originalMethodDeclaration.accept(this);
				if (this.preprocessRefactorUnitCollector.getPreprocessRefactorUnits().size() != unitSize) {
					needMockInstanceInputParameter = true;
				}
			}
		};
		superMethodInvocationRefactorCollector.collect();
		
		NewPrivateMethodInvocationRefactorUnitCollector privateMethodInvocationRefactorCollector = 
				new NewPrivateMethodInvocationRefactorUnitCollector(centerController, clonedMethodDeclaration, typeEntity) {
			@Override
			public boolean visit(MethodInvocation methodInvocation) {
				if (!MethodTypeUtility.isNewPrivateMethod(methodInvocation.resolveMethodBinding(), typeEntity))
					return true;
				
				MethodInvocation replacingInvocation = NewPrivateMethodContent.this.getReplacingMethodInvocation(methodInvocation);
				// A unit is added only when the rewritten call differs in text, so calls that need
				// no extra arguments are left unchanged.
				if (!methodInvocation.toString().equals(replacingInvocation.toString())) {
					NewPrivateMethodInvocationRefactorUnit unit = new NewPrivateMethodInvocationRefactorUnit(
							methodInvocation, replacingInvocation, collector.getASTRewrite());
					collector.addPreProcessRefactorUnit(unit);
				}
				return true;
			}
		};
		privateMethodInvocationRefactorCollector.collect();
		MethodDeclaration revisedMethodDeclaration = centerController.getRevisedMethodDeclaration();
		return revisedMethodDeclaration.getBody();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((originalNewMethodDeclaration == null) ? 0 : originalNewMethodDeclaration.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NewPrivateMethodContent other = (NewPrivateMethodContent) obj;
		if (originalNewMethodDeclaration == null) {
			if (other.originalNewMethodDeclaration != null)
				return false;
		} else if (!originalNewMethodDeclaration.equals(other.originalNewMethodDeclaration))
			return false;
		return true;
	}
}
