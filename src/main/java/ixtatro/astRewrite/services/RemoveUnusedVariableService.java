/*
 * Removes from a block the local variables that are set from a call named getArgument and never
 * mentioned again. The visit methods count every simple name in the block and record which
 * declarations take a getArgument() initializer. getRefactoredBody runs that pass over the stored
 * block, then builds a new block from copied statements, leaving out those unused declarations.
 * The counts live in the instance and are never reset.
 */
package ixtatro.astRewrite.services;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Removes the variables of the given block that are initialized with
 * "getArgument()" but never used afterwards.
 * */
public class RemoveUnusedVariableService extends ASTVisitor {

	/**
	 * Names of variables whose initializer is a getArgument() call; these are the candidates for
	 * removal.
	 */
	private Set<String> usedVariableName = new HashSet<String>();
	/**
	 * Occurrences of each simple name across the whole block, the declaring name included, so a
	 * count of 1 means the variable is only declared.
	 */
	private Map<String, Integer> VariableUsedTime = new HashMap<String, Integer>();

	private Block originalLambdaBody;
	private RefactorContent refactorContent;

	private AST ast;

	public RemoveUnusedVariableService(RefactorContent refactorContent, Block originalLambdaBody) {
		this.originalLambdaBody = originalLambdaBody;
		this.refactorContent = refactorContent;
		this.ast = this.refactorContent.getAST();
	}

	public boolean visit(SimpleName simpleName) {
		VariableUsedTime.put(simpleName.getFullyQualifiedName(),
				VariableUsedTime.getOrDefault(simpleName.getFullyQualifiedName(), 0) + 1);
		return true;
	}

	/**
	 * Only the called method's name is checked, so both inv.getArgument(0) and a bare
	 * getArgument(0) match.
	 */
	public boolean visit(VariableDeclarationFragment variableDeclarationFragment) {
		if (variableDeclarationFragment.getInitializer() instanceof MethodInvocation) {
			MethodInvocation methodInvocation = (MethodInvocation) variableDeclarationFragment.getInitializer();
			if (methodInvocation.getName().getFullyQualifiedName().equals("getArgument")) {
				usedVariableName.add(variableDeclarationFragment.getName().getFullyQualifiedName());
			}
		}
		return true;
	}

	/**
	 * Get a copy of the body without the unused "getArgument()" variables
	 */
	public Block getRefactoredBody() {
		// The visit must run first so that both maps are filled before the unused set is computed.
		originalLambdaBody.accept(this);
		Set<String> redundantVariable = getUnusedVariables();

		Block newBlock = ast.newBlock();

		// Copy and build the new statement list that is stripped off the
		// redundant variable
		for (Statement statement : (List<Statement>) originalLambdaBody.statements()) {
			switch (statement.getNodeType()) {
			case ASTNode.VARIABLE_DECLARATION_STATEMENT:
				VariableDeclarationStatement variableDeclarationStatement = (VariableDeclarationStatement) statement;
				// A declaration with several fragments skips the break below and falls through to
				// default, so it is copied whole even if one of its names is unused.
				if (variableDeclarationStatement.fragments().size() == 1) {
					VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) variableDeclarationStatement
							.fragments().get(0);
					if (!redundantVariable.contains(variableDeclarationFragment.getName().getFullyQualifiedName())) {
						// Statements are copied with copySubtree because a node that already has a
						// parent in the original block cannot be added to the new one.
						newBlock.statements().add(ASTNode.copySubtree(ast, statement));
					}
					break;
				}
			default:
				newBlock.statements().add(ASTNode.copySubtree(ast, statement));
				break;
			}
		}

		return newBlock;

	}

	/**
	 * Get the names of the variables that were initialized with the
	 * "getArgument()" function but never used again
	 */
	private Set<String> getUnusedVariables() {
		Set<String> redundantVariableName = new HashSet<String>();

		// Example: for Object a = inv.getArgument(0); with no later use, "a" is counted once and
		// dropped; a later a.toString() raises the count to 2 and keeps it.
		for (String VariableName : usedVariableName) {
			if (VariableUsedTime.get(VariableName) == 1) {
				redundantVariableName.add(VariableName);
			}
		}

		return redundantVariableName;
	}

}
