/*
 * Matches type arguments to the test child class by binding key; collect walks the unit's
 * compilation unit afresh and returns the matches in source order.
 */
package ixtatro.visitor;

import java.util.ArrayList;
import java.util.List;

import ixtatro.astRewrite.AuxiliaryRewriteUnit;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;

/**
 * Finds the type arguments in the unit's compilation unit that name the test child class, such as
 * the `Child` of `List<Child>`.
 */
public class AuxiliaryTypeRefactorVisitor extends ASTVisitor {
	private AuxiliaryRewriteUnit auxiliaryRewriteUnit;
	private String testChildClassTypeKey;
	private List<Type> types = new ArrayList<>();

	public AuxiliaryTypeRefactorVisitor(AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
		this.auxiliaryRewriteUnit = auxiliaryRewriteUnit;
		this.testChildClassTypeKey = auxiliaryRewriteUnit.getTypeEntity().typeDeclarationBinding().getKey();
	}

	@Override
	public boolean visit(ParameterizedType parameterizedType) {
		for (Object object : parameterizedType.typeArguments()) {
			Type type = (Type) object;
			ITypeBinding binding = type.resolveBinding();
			// An argument without a binding is skipped.
			if (binding != null && binding.getTypeDeclaration().getKey().equals(testChildClassTypeKey)) {
				types.add(type);
			}
		}
		// Returning true reaches nested arguments, so the Child in Map<String, List<Child>> is
		// found too.
		return true;
	}

	public List<Type> collect() {
		// Clearing lets collect run again; the returned list is the visitor's own and is emptied
		// by the next call.
		types.clear();
		auxiliaryRewriteUnit.getCompilationUnit().accept(this);
		return types;
	}
}
