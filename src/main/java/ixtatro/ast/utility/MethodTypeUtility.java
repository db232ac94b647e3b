/*
 * Static checks over JDT bindings and declarations that classify methods of a child class entity:
 * whether a method is a one-statement getter or setter added by that entity, whether it is a new
 * private helper, whether one type lies above another in the hierarchy, and whether two methods
 * share a parameter signature. Both private-method checks call isSetterGetterMethod, and methods
 * are matched to the entity's newMethods list by binding key.
 */
package ixtatro.ast.utility;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import ixtatro.entity.NewMethodEntity;
import ixtatro.entity.TypeEntity;
import ixtatro.opportunities.detector.FixedReturnDetector;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;

public class MethodTypeUtility {
	public static boolean isSetterGetterMethod(IMethodBinding methodBinding, TypeEntity childClassEntity) {
		StringBuilder sb = new StringBuilder();
		boolean containsKeyWord = false;
		for (char c : methodBinding.getName().toCharArray()) {
			if (Character.isUpperCase(c)) {
				if (FixedReturnDetector.setGetMethodKeywords.contains(sb.toString())) {
					containsKeyWord = true;
				}
				sb = new StringBuilder();
			}
			sb.append(Character.toLowerCase(c));
		}

		boolean isNewMethod = false;
		boolean isSingleStatementMethod = false;
		// If several new methods share the binding key, the last one found decides the statement
		// count.
		for (NewMethodEntity newMethod : childClassEntity.newMethods()) {
			if (newMethod.methodDeclaration().resolveBinding().getKey().equals(methodBinding.getKey())) {
				isNewMethod = true;
				isSingleStatementMethod = newMethod.methodDeclaration().getBody().statements().size() == 1;
			}
		}

		if (isSingleStatementMethod && isNewMethod) {
			if (FixedReturnDetector.setGetMethodKeywords.contains(sb.toString()) || containsKeyWord) {
				return true;
			}
		}

		return false;
	}

	public static boolean isNewPrivateMethod(MethodDeclaration methodDeclaration, TypeEntity childClassEntity) {
		if ((methodDeclaration.resolveBinding().getModifiers() & Modifier.PRIVATE) != 0
				&& !isSetterGetterMethod(methodDeclaration.resolveBinding(), childClassEntity)
				&& !methodDeclaration.isConstructor()) {
			return true;
		}

		return false;
	}

	public static boolean isNewPrivateMethod(IMethodBinding methodBinding, TypeEntity childClassEntity) {
		boolean isNewMethod = false;
		for (NewMethodEntity newMethod : childClassEntity.newMethods()) {
			if (newMethod.methodDeclaration().resolveBinding().getKey().equals(methodBinding.getKey())) {
				isNewMethod = true;
			}
		}

		if ((methodBinding.getModifiers() & Modifier.PRIVATE) != 0
				&& !isSetterGetterMethod(methodBinding, childClassEntity) && !methodBinding.isConstructor()) {
			return isNewMethod;
		}

		return false;
	}

	/**
	 * Walks breadth-first from child over superclasses and interfaces, comparing generic
	 * declarations, so a parameterized use matches its generic type. The visited set stops repeat
	 * work when an interface is reached along several paths. Returns true when child is parent
	 * itself.
	 */
	public static boolean isSuperType(ITypeBinding parent, ITypeBinding child) {
		parent = parent.getTypeDeclaration();
		Queue<ITypeBinding> superBindings = new ArrayDeque<>();
		superBindings.add(child.getTypeDeclaration());
		Set<ITypeBinding> visited = new HashSet<>();

		while (!superBindings.isEmpty()) {
			ITypeBinding cur = superBindings.poll();
			if (!visited.add(cur)) {
				continue;
			}

			if (cur.isEqualTo(parent)) {
				return true;
			}

			if (cur.getSuperclass() != null) {
				superBindings.add(cur.getSuperclass().getTypeDeclaration());
			}

			for (ITypeBinding iface : cur.getInterfaces()) {
				superBindings.add(iface.getTypeDeclaration());
			}
		}

		return false;
	}

	/**
	 * Compares only the optional name, the parameter count and the parameter type keys in order;
	 * return types, modifiers and thrown exceptions are not compared.
	 */
	public static boolean isIdentity(MethodDeclaration method1, MethodDeclaration method2, boolean checkName) {
		if (checkName && !method1.resolveBinding().getName().equals(method2.resolveBinding().getName())) {
			return false;
		}

		if (method1.parameters().size() != method2.parameters().size()) {
			return false;
		}

		IMethodBinding binding1 = method1.resolveBinding();
		IMethodBinding binding2 = method2.resolveBinding();
		for (int i = 0; i < binding1.getParameterTypes().length; i++) {
			if (!binding1.getParameterTypes()[i].getKey().equals(binding2.getParameterTypes()[i].getKey())) {
				return false;
			}
		}

		return true;
	}
}
