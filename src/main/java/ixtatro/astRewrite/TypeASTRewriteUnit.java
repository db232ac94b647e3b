/*
 * Holds one creation of the target type whose enclosing node is a type declaration, along with its
 * compilation unit, the AST of that tree and the ASTRewrite requested for that type.
 * CollectRewriteUnits builds it when the node enclosing a caller is a type declaration rather than
 * a method, and puts it in sets, so equals and hashCode decide which units merge.
 */
package ixtatro.astRewrite;

import ixtatro.entity.TypeEntity;

import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class TypeASTRewriteUnit extends ASTRewriteUnit {

	/**
	 * In CollectRewriteUnits this is the same node the rewriter was requested for.
	 */
	private TypeDeclaration parentTypeDeclarationNode;

	public TypeASTRewriteUnit(TypeEntity typeEntity,
			CompilationUnit compilationUnit,
			ClassInstanceCreation childTestClassCreation,
			TypeDeclaration parentTypeDeclarationNode, ASTRewrite rewriter) {
		this.typeEntity = typeEntity;
		this.compilationUnit = compilationUnit;
		this.childTestClassCreation = childTestClassCreation;
		this.parentTypeDeclarationNode = parentTypeDeclarationNode;
		// The AST comes from the root of the type's tree, so nodes made through it belong to the
		// tree that holds the creation; a null type declaration fails here.
		this.ast = parentTypeDeclarationNode.getRoot().getAST();
		this.rewriter = rewriter;
	}

	public TypeDeclaration getParentTypeDeclaration() {
		return parentTypeDeclarationNode;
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
		result = prime * result + ((parentTypeDeclarationNode == null) ? 0
				: parentTypeDeclarationNode.hashCode());
		result = prime * result + ((rewriter == null) ? 0 : rewriter.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison keeps this unit from ever equalling a MethodASTRewriteUnit with
		// the same shared fields.
		if (getClass() != obj.getClass())
			return false;
		TypeASTRewriteUnit other = (TypeASTRewriteUnit) obj;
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
		// JDT nodes compare by identity, so two units match only when they hold the same type
		// declaration object.
		if (parentTypeDeclarationNode == null) {
			if (other.parentTypeDeclarationNode != null)
				return false;
		} else if (!parentTypeDeclarationNode
				.equals(other.parentTypeDeclarationNode))
			return false;
		if (rewriter == null) {
			if (other.rewriter != null)
				return false;
		} else if (!rewriter.equals(other.rewriter))
			return false;
		return true;
	}

}
