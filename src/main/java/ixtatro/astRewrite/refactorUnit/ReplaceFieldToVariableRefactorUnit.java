package ixtatro.astRewrite.refactorUnit;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public class ReplaceFieldToVariableRefactorUnit extends PreprocessRefactorUnit {
	private SimpleName replacedFieldSimpleName; // simple name of field under replacement
	private ASTNode replacingVariableNode; // node replacing the field
	
	public ReplaceFieldToVariableRefactorUnit(SimpleName replacedFieldSimpleName, ASTNode replacingVariableNode, ASTRewrite astRewrite) {
		this.replacedFieldSimpleName = replacedFieldSimpleName;
		this.replacingVariableNode = replacingVariableNode;
		this.astRewrite = astRewrite;
	}

	/**
	 * The replacing node is copied into the original node's AST, so it may come from another AST
	 * or already have a parent; each call inserts a fresh copy.
	 */
	private void refactor(ASTNode originalNode, ASTNode replacingNode) {
		// when the name is part of a field access (e.g. this.field), replace the whole field access
		switch(originalNode.getParent().getNodeType()) {
		// For this.count, the whole FieldAccess is swapped, giving v rather than this.v.
		case ASTNode.FIELD_ACCESS: originalNode = originalNode.getParent(); break;
		default: break;
		}
		AST originalAST = originalNode.getAST();
		this.astRewrite.replace(originalNode, ASTNode.copySubtree(originalAST, replacingNode), null);
	}
	@Override
	public void applyRefactor() {
		refactor(this.replacedFieldSimpleName, this.replacingVariableNode);
	}

}
