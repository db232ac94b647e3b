/*
 * Holds one creation of the target type found inside a method declaration, along with its
 * compilation unit, the AST of that tree and the ASTRewrite requested for the method.
 * CollectRewriteUnits builds it when the node enclosing a caller is a method declaration and
 * gathers such units in sets, so equals and hashCode decide which units merge.
 */
package ixtatro.astRewrite;

import ixtatro.entity.TypeEntity;

import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class MethodASTRewriteUnit extends ASTRewriteUnit {


	/**
	 * In CollectRewriteUnits this is the same node the rewriter was requested for.
	 */
	private MethodDeclaration parentMethodDeclarationNode;

	public MethodASTRewriteUnit(TypeEntity childClassEntity,
			CompilationUnit compilationUnit, ClassInstanceCreation creationNode,
			MethodDeclaration parentMethodDeclarationNode, ASTRewrite rewriter) {
		this.typeEntity = childClassEntity;
		this.compilationUnit = compilationUnit;
		this.childTestClassCreation = creationNode;
		this.parentMethodDeclarationNode = parentMethodDeclarationNode;
		// The AST is taken from the root of the method's tree, so nodes made through it belong to
		// the tree that holds the creation; a null method fails here.
		this.ast = parentMethodDeclarationNode.getRoot().getAST();
		this.rewriter = rewriter;
	}

	public MethodDeclaration getMethodDeclaration() {
		return parentMethodDeclarationNode;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ast == null) ? 0 : ast.hashCode());
		result = prime * result
				+ ((typeEntity == null) ? 0 : typeEntity.hashCode());
		result = prime * result
				+ ((compilationUnit == null) ? 0 : compilationUnit.hashCode());
		result = prime * result
				+ ((childTestClassCreation == null) ? 0
						: childTestClassCreation.hashCode());
		result = prime * result + ((parentMethodDeclarationNode == null) ? 0
				: parentMethodDeclarationNode.hashCode());
		result = prime * result + ((rewriter == null) ? 0 : rewriter.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a unit never equals a TypeASTRewriteUnit, even when the
		// shared fields match.
		if (getClass() != obj.getClass())
			return false;
		MethodASTRewriteUnit other = (MethodASTRewriteUnit) obj;
		if (ast == null) {
			if (other.ast != null)
				return false;
		} else if (!ast.equals(other.ast))
			return false;
		if (typeEntity == null) {
			if (other.typeEntity != null)
				return false;
		} else if (!typeEntity.equals(other.typeEntity))
			return false;
		if (compilationUnit == null) {
			if (other.compilationUnit != null)
				return false;
		} else if (!compilationUnit.equals(other.compilationUnit))
			return false;
		if (childTestClassCreation == null) {
			if (other.childTestClassCreation != null)
				return false;
		} else if (!childTestClassCreation.equals(other.childTestClassCreation))
			return false;
		// JDT nodes compare by identity, so two units match only when they hold the same method
		// declaration object.
		if (parentMethodDeclarationNode == null) {
			if (other.parentMethodDeclarationNode != null)
				return false;
		} else if (!parentMethodDeclarationNode
				.equals(other.parentMethodDeclarationNode))
			return false;
		if (rewriter == null) {
			if (other.rewriter != null)
				return false;
		} else if (!rewriter.equals(other.rewriter))
			return false;
		return true;
	}

}
