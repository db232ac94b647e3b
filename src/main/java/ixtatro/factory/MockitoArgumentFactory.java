/*
 * Builds Mockito argument-matcher calls as JDT AST nodes. Primitive types map to anyInt-style
 * names, and other types become any(X.class) with a type literal built by TypeFactory. genericAny
 * leaves out the class argument. The invocations get no receiver, so the names must resolve
 * unqualified in the generated source.
 */
package ixtatro.factory;

import java.util.HashMap;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeLiteral;

public class MockitoArgumentFactory {

	public static MethodInvocation any(ITypeBinding argumentType, AST ast) {

		MethodInvocation invocation = ast.newMethodInvocation();

		if (argumentType.isPrimitive()) {
			invocation.setName(primitiveAnyExpression(argumentType, ast));
		} else if(argumentType.isTypeVariable()) {
			invocation.setName(ast.newSimpleName("any"));
			TypeLiteral classType = ast.newTypeLiteral();
			// this place need type compatible
			classType.setType(TypeFactory.buildType(argumentType.getSuperclass(), ast, new HashMap<>(), true));
			invocation.arguments().add(classType);
		}
		else {
			invocation.setName(ast.newSimpleName("any"));
			// this place need type compatible
			TypeLiteral classType = ast.newTypeLiteral();
			classType.setType(TypeFactory.buildType(argumentType, ast, new HashMap<>(), true));
			invocation.arguments().add(classType);
		}
		return invocation;
	}
	/**
	 * Same primitive mapping as any, but a reference type yields a bare any() with no class
	 * literal.
	 */
	public static MethodInvocation genericAny(ITypeBinding argumentType, AST ast) {

		MethodInvocation invocation = ast.newMethodInvocation();

		if (argumentType.isPrimitive()) {
			invocation.setName(primitiveAnyExpression(argumentType, ast));
		} else {
			invocation.setName(ast.newSimpleName("any"));
		}
		return invocation;
	}

	private static SimpleName primitiveAnyExpression(ITypeBinding argumentType, AST ast) {
		// Matches the binding's simple name and returns null for any name not listed, such as
		// void.
		switch (argumentType.getName()) {
		case "double":
			return ast.newSimpleName("anyDouble");
		case "int":
			return ast.newSimpleName("anyInt");
		case "long":
			return ast.newSimpleName("anyLong");
		case "char":
			return ast.newSimpleName("anyChar");
		case "float":
			return ast.newSimpleName("anyFloat");
		case "boolean":
			return ast.newSimpleName("anyBoolean");
		case "byte":
			return ast.newSimpleName("anyByte");
		case "short":
			return ast.newSimpleName("anyShort");
		default:
			return null;
		}
	}
}
