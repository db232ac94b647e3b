/*
 * Base class for method-like entities. It holds a method declaration, its owning TypeEntity, and
 * lists of invocations and return statements. Both lists start empty and grow only through the add
 * methods. solveMethodProperties hands this entity to a MethodPropertyVisitor that walks the
 * declaration. Subclasses override the isConstructor, isNewMethod and isOverrideMethod flags, all
 * of which are false here.
 */
package ixtatro.entity;

import java.util.ArrayList;
import java.util.List;

import ixtatro.visitor.MethodPropertyVisitor;

import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ReturnStatement;

public abstract class MethodEntity implements FileAttribute {
	private MethodDeclaration sourceMethodDeclaration;
	private TypeEntity childClassEntity;
	private List<MethodInvocationEntity> invocations;
	private List<ReturnStatement> returnStatements;

	public MethodEntity(TypeEntity childClassEntity, MethodDeclaration sourceConstructorMethodDeclaration) {
		this.childClassEntity = childClassEntity;
		this.sourceMethodDeclaration = sourceConstructorMethodDeclaration;
		this.invocations = new ArrayList<MethodInvocationEntity>();
		this.returnStatements = new ArrayList<ReturnStatement>();
	}

	public MethodDeclaration sourceMethodDeclaration() {
		return sourceMethodDeclaration;
	}

	public void solveMethodProperties() {
		MethodPropertyVisitor methodPropertyVisitor = new MethodPropertyVisitor(this);
		// Each call walks the declaration again, and nothing here clears earlier entries in the
		// lists.
		this.sourceMethodDeclaration.accept(methodPropertyVisitor);
	}

	/**
	 * Returns the live list, not a copy, so callers' changes affect this entity. The same holds
	 * for invocations.
	 */
	public List<ReturnStatement> returnStatements() {
		return returnStatements;
	}

	public void addReturnStatements(ReturnStatement returnStatement) {
		this.returnStatements.add(returnStatement);
	}

	public void addMethodInvocationEntity(MethodInvocationEntity methodInvocationEntity) {
		this.invocations.add(methodInvocationEntity);
	}

	public List<MethodInvocationEntity> invocations() {
		return invocations;
	}

	public TypeEntity classEntity() {
		return childClassEntity;
	}

	/**
	 * Returns the same declaration as sourceMethodDeclaration.
	 */
	public MethodDeclaration methodDeclaration() {
		return sourceMethodDeclaration;
	}

	public boolean isConstructor() {
		return false;
	}

	public boolean isNewMethod() {
		return false;
	}

	public boolean isOverrideMethod() {
		return false;
	}

	@Override
	public boolean isTest() {
		// Classifies by the path of the declaring class's Java element. A declaring class not
		// built from source counts as neither test nor production. Every check needs a declaration
		// parsed with bindings resolved.
		if (isFromSource())
			return FileUtility.isTest(
					sourceMethodDeclaration.resolveBinding().getDeclaringClass().getJavaElement().getPath());
		return false;
	}

	@Override
	public boolean isProduction() {
		if (isFromSource())
			return FileUtility.isProduction(
					sourceMethodDeclaration.resolveBinding().getDeclaringClass().getJavaElement().getPath());
		return false;
	}

	@Override
	public boolean isFromSource() {
		return sourceMethodDeclaration.resolveBinding().getDeclaringClass().isFromSource();
	}
}
