/*
 * Builds the Mockito nodes that replace a list-typed field with an ArgumentCaptor on the method
 * that receives it. There are three: a captor declaration, a verify call that captures the chosen
 * parameter and matches the others with generic matchers, and a getAllValues() call that reads
 * what was captured. All three are built once in the constructor from the same captor name. That
 * name is generated from the field fragment and the owning refactor content, and the verify
 * receiver is that content's mock instance name.
 */
package ixtatro.refactor.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ixtatro.astRewrite.services.GenerateNewNameService;
import ixtatro.factory.MockitoArgumentFactory;
import ixtatro.factory.TypeFactory;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * This class represents a field with list type.
 */
public class ListFieldContent extends FieldContent {
	
	/**
	 * The method which uses the field, and then the field is used as a
	 * parameter in the method.
	 */
	private MethodDeclaration involvedMethod;
	
	/**
	 * The argument captor
	 * Ex: argumentCaptor = ArgumentCaptor.forClass(T.class)
	 */
	private VariableDeclarationFragment argumentCaptorVariable;

	/**
	 * Ex: ArgumentCaptor<T> argumentCaptor = ArgumentCaptor.forClass(T.class);
	 */
	private VariableDeclarationStatement variableDeclarationStatement;
	
	/**
	 * Ex: argumentCaptor.getAllValues()
	 */
	private MethodInvocation replacingInvocation;
	
	/**
	 * AST instance.
	 */
	private AST ast;
	
	/**
	 * Used both as the ArgumentCaptor type argument and as the class literal passed to forClass,
	 * so the two always match.
	 */
	private ITypeBinding listType;
	
	/**
	 * Zero-based position of the parameter that gets captor.capture(). An index outside the
	 * parameter list yields only matchers and no capture.
	 */
	private int parameterIndex;
	
	// verify(instance).list(captor.capture(), any());
	private MethodInvocation verifyMethodInvocation;

	private static final String ArgumentCaptorTypeName = "ArgumentCaptor";
	private static final String InitializerMethodName = "forClass";

	/**
	 * The captor name must be set first, because all three construct steps copy it.
	 * refactorContent must also be set before constructVerifyInvocation reads its mock instance
	 * name.
	 */
	public ListFieldContent(AST ast, RefactorContent refactorContent, 
			VariableDeclarationFragment fieldVariableDeclarationFragment,
			MethodDeclaration involvedMethod, ITypeBinding listType,
			int parameterIndex) {
		super();
		this.fieldVariableDeclarationFragment = fieldVariableDeclarationFragment;
		this.involvedMethod = involvedMethod;
		this.refactorContent = refactorContent;
		this.ast = ast;
		this.listType = listType;
		this.parameterIndex = parameterIndex;
		this.argumentCaptorVariable = ast.newVariableDeclarationFragment();
		argumentCaptorVariable.setName(ast.newSimpleName(GenerateNewNameService.getArgumentCaptorVariableName(fieldVariableDeclarationFragment, refactorContent)));
		constructArgumentCaptor();
		constructVerifyInvocation();
		constructReplacingInvocation();
	}
	
	public MethodInvocation getReplacingInvocation() {
		return this.replacingInvocation;
	}
	
	private void constructReplacingInvocation() {
		replacingInvocation = ast.newMethodInvocation();
		// Copies the name because a node can have only one parent, and the name already belongs to
		// the captor fragment.
		replacingInvocation.setExpression((Expression)ASTNode.copySubtree(ast, this.argumentCaptorVariable.getName()));
		replacingInvocation.setName(ast.newSimpleName("getAllValues"));
	}
	
	public Statement getVerifyInvocationStatement() {
		// A copy of the verify invocation is wrapped on every call, so each statement can be
		// inserted.
		return this.ast.newExpressionStatement((Expression) ASTNode.copySubtree(this.ast, this.verifyMethodInvocation));
	}
	
	/**
	 * Returns the same node on every call, so unlike the verify statement it can be inserted only
	 * once.
	 */
	public VariableDeclarationStatement getVariableDeclarationStatement() {
		return this.variableDeclarationStatement;
	}

	public MethodInvocation getCaptorArgument() {
		// Builds a fresh captor.capture() node on each call, so each result can be placed in a
		// different tree.
		MethodInvocation captureInvocation = ast.newMethodInvocation();
		captureInvocation.setName(ast.newSimpleName("capture"));
		captureInvocation.setExpression((Expression)ASTNode.copySubtree(ast, this.argumentCaptorVariable.getName()));
		return captureInvocation;
	}
	
	@SuppressWarnings("unchecked")
	public List getAllArguments() {
		// Rebuilds the verify argument list with fresh nodes on each call. Example: for add(String
		// key, List<String> values) with parameterIndex 1, the list is the genericAny matcher for
		// String followed by captor.capture().
		List arguments = new ArrayList();
		for (int i = 0; i < this.involvedMethod.parameters().size(); i++) {
			if (i != this.parameterIndex) {
				SingleVariableDeclaration parameter = (SingleVariableDeclaration)this.involvedMethod.parameters().get(i);
				arguments.add(MockitoArgumentFactory.genericAny(parameter.resolveBinding().getType(), this.ast));
			} else {
				MethodInvocation captureInvocation = ast.newMethodInvocation();
				captureInvocation.setName(ast.newSimpleName("capture"));
				captureInvocation.setExpression((Expression)ASTNode.copySubtree(ast, this.argumentCaptorVariable.getName()));
				arguments.add(captureInvocation);
			}
		}
		return arguments;

	}
	
	/**
	 * Construct the following structure by abstract syntax tree:
	 * verify(instance).list(captor.capture(), any());
	 */
	@SuppressWarnings("unchecked")
	private void constructVerifyInvocation() {
		// verify(instance).list(captor.capture(), any());
		this.verifyMethodInvocation = ast.newMethodInvocation();
		verifyMethodInvocation.setName((SimpleName)ASTNode.copySubtree(ast, involvedMethod.getName()));
		// Traverse all parameters of the involved method
		// Construct the arguments for the method 
		List arguments = verifyMethodInvocation.arguments();
		// Positions other than parameterIndex get a matcher built from the parameter's resolved
		// type, so the argument count equals the involved method's parameter count.
		for (int i = 0; i < this.involvedMethod.parameters().size(); i++) {
			if (i != this.parameterIndex) {
				SingleVariableDeclaration parameter = (SingleVariableDeclaration)this.involvedMethod.parameters().get(i);
				arguments.add(MockitoArgumentFactory.genericAny(parameter.resolveBinding().getType(), this.ast));
			} else {
				MethodInvocation captureInvocation = ast.newMethodInvocation();
				captureInvocation.setName(ast.newSimpleName("capture"));
				captureInvocation.setExpression((Expression)ASTNode.copySubtree(ast, this.argumentCaptorVariable.getName()));
				arguments.add(captureInvocation);
			}
		}
		
		// The receiver is attached last as verify(name), which gives verify(name).method(...).
		MethodInvocation verifyInvocation = ast.newMethodInvocation();
		verifyInvocation.setName(ast.newSimpleName("verify"));
		verifyInvocation.arguments().add(ast.newSimpleName(this.refactorContent.getMockInstanceName()));
		verifyMethodInvocation.setExpression(verifyInvocation);
	}

	/**
	 * Construct the following structure by using abstract syntax tree generation:
	 * ArgumentCaptor<String> capturer = ArgumentCaptor.forClass(String.class);
	 */
	private void constructArgumentCaptor() {
		// Construct the first part: ArgumentCaptor<String>
		this.variableDeclarationStatement = ast.newVariableDeclarationStatement(argumentCaptorVariable);
		ParameterizedType type = ast.newParameterizedType(ast.newSimpleType(ast.newName(ArgumentCaptorTypeName)));
		type.typeArguments().add(TypeFactory.buildType(this.listType, ast, new HashMap(), true));
		this.variableDeclarationStatement.setType(type);
		// Construct the second part: ArgumentCaptor.forClass(String.class)
		MethodInvocation initializer = ast.newMethodInvocation();
		initializer.setExpression(ast.newName(ArgumentCaptorTypeName));
		initializer.setName(ast.newSimpleName(InitializerMethodName));
		initializer.arguments().add(TypeFactory.createTypeLiteral(this.listType, ast));
		// The initializer goes on the same fragment held by the declaration statement, so the
		// statement now carries the full `= ArgumentCaptor.forClass(...)` part.
		this.argumentCaptorVariable.setInitializer(initializer);
	}

	public MethodDeclaration getInvolvedMethod() {
		return this.involvedMethod;
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.ListField;
	}

}
