/*
 * Static helpers for rewriting Java source through Eclipse JDT ASTs. Callers keep a map from
 * resource path to compilation unit: getCompilationUnit hands back the stored unit for a node's
 * file, or starts modification recording on the node's own unit, and syncCompilationUnit stores
 * it. getNode and getUpdatedAST use binding keys to find the matching declaration inside a chosen
 * unit. applyRewrite then turns each stored unit's recorded changes into text edits on its file
 * buffer.
 */
package ixtatro.refactor;

import java.util.Map;

import ixtatro.visitor.NodeFinder;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.TextEdit;

public class RefactorUtilities {
	/**
	 * For each stored unit this connects a file buffer at the unit's path and computes a TextEdit
	 * from the recorded changes against that buffer's document. It then applies the edit to the
	 * document.
	 */
	public static void applyRewrite(Map<IPath, CompilationUnit> recordedUnits)
			throws Exception {
		for (CompilationUnit compilationUnit : recordedUnits.values()) {
			LocationKind locationKind = LocationKind.NORMALIZE;
			ITextFileBufferManager manager = FileBuffers
					.getTextFileBufferManager();
			IPath path = compilationUnit.getJavaElement().getPath();

			try {
				manager.connect(path, locationKind, null);
				ITextFileBuffer buffer = manager.getTextFileBuffer(path,
						locationKind);
				IDocument document = buffer.getDocument();

				// Compute the recorded modifications as text edits and apply them to the document
				TextEdit edits = compilationUnit.rewrite(document, null);
				edits.apply(document);
			} finally {
				// Runs in finally so that every connect is balanced by a disconnect, even when
				// rewrite or apply throws.
				manager.disconnect(path, locationKind, null);
			}
		}
	}

	/**
	 * Takes no entry from the map unless one already exists for the node's file, and never stores
	 * one. The result may therefore be a different tree than the node's own root. Callers relocate
	 * nodes with getNode and store the unit with syncCompilationUnit.
	 */
	public static CompilationUnit getCompilationUnit(
			Map<IPath, CompilationUnit> recordedUnits, ASTNode node) {
		CompilationUnit compilationUnit = (CompilationUnit) node.getRoot();
		if (!recordedUnits.containsKey(compilationUnit.getJavaElement()
				.getPath())) {
			compilationUnit.recordModifications();
			return compilationUnit;
		} else {
			return recordedUnits.get(compilationUnit.getJavaElement().getPath());
		}
	}

	/**
	 * Climbs to the nearest enclosing Statement, so the node is expected to lie inside one. For a
	 * try statement it returns the first statement of the try body. A try with an empty body makes
	 * get(0) throw IndexOutOfBoundsException.
	 */
	public static ASTNode getParentStatement(ASTNode astNode) {
		while (astNode != null && !(astNode instanceof Statement))
			astNode = astNode.getParent();

		if (astNode.getNodeType() == ASTNode.TRY_STATEMENT) {
			TryStatement tryStatement = (TryStatement) astNode;
			return (ASTNode) tryStatement.getBody().statements().get(0);
		}
		return astNode;
	}

	/**
	 * Climbs from the node to the nearest method, variable fragment, type or single-variable
	 * declaration. It looks up that declaration in unit by its binding key and runs NodeFinder
	 * over it to return the counterpart of node. Example: a name inside a method body climbs to
	 * the MethodDeclaration, and the method's key locates the same method in unit. Bindings must
	 * resolve. If no such ancestor exists up to the root, the method throws.
	 */
	public static <T extends ASTNode> T getNode(final T node,
			CompilationUnit unit) {
		NodeFinder<T> nodeFinder = new NodeFinder<T>(node);
		ASTNode cur = node;
		while (cur != null) {
			switch (cur.getNodeType()) {
			case ASTNode.METHOD_DECLARATION:
				MethodDeclaration method = (MethodDeclaration) cur;
				unit.findDeclaringNode(method.resolveBinding().getKey()).accept(
						nodeFinder);
				return nodeFinder.getNode();
			case ASTNode.VARIABLE_DECLARATION_FRAGMENT:
				VariableDeclarationFragment fragment = (VariableDeclarationFragment) cur;
				unit.findDeclaringNode(fragment.resolveBinding().getKey())
						.accept(nodeFinder);
				return nodeFinder.getNode();

			case ASTNode.TYPE_DECLARATION:
				TypeDeclaration type = (TypeDeclaration) cur;

				unit.findDeclaringNode(type.resolveBinding().getKey()).accept(
						nodeFinder);
				return nodeFinder.getNode();
			case ASTNode.SINGLE_VARIABLE_DECLARATION:
				SingleVariableDeclaration var = (SingleVariableDeclaration) cur;
				unit.findDeclaringNode(var.resolveBinding().getKey()).accept(
						nodeFinder);
				return nodeFinder.getNode();
			default:
				cur = cur.getParent();
			}
		}

		throw new UnsupportedOperationException(
				"Cannot find corresponding node in the given compilation unit: "
						+ node);
	}

	/**
	 * Finds parent's declaration in compilationUnit by binding key and returns the AST that owns
	 * it. Lambdas use their method binding. Any other node kind throws
	 * UnsupportedOperationException.
	 */
	public static AST getUpdatedAST(ASTNode parent, CompilationUnit compilationUnit) {
		if (parent instanceof MethodDeclaration) {
			final ASTNode declaringNode = compilationUnit.findDeclaringNode(((MethodDeclaration) parent).resolveBinding().getKey());
			return declaringNode.getAST();
		} else if (parent instanceof LambdaExpression) {
			ASTNode declaringNode = compilationUnit.findDeclaringNode(((LambdaExpression) parent).resolveMethodBinding().getKey());
			return declaringNode.getAST();
		} else if (parent instanceof TypeDeclaration) {
			ASTNode declaringNode = compilationUnit.findDeclaringNode(((TypeDeclaration) parent).resolveBinding().getKey());
			return declaringNode.getAST();
		}
		throw new UnsupportedOperationException("Don't support for node: " + parent + ": "  + parent.getClass());
	}

	/**
	 * Reparses the statement's printed source as a statement sequence at the JLS14 level. The
	 * result is a fresh Block holding those statements, built in its own AST and not attached to
	 * any compilation unit.
	 */
	public static Block parseStatement(Statement statement) {
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		parser.setKind(ASTParser.K_STATEMENTS);
		parser.setResolveBindings(true);
		parser.setSource(statement.toString().toCharArray());
		return (Block) parser.createAST(null);
	}

	/**
	 * Replaces any earlier entry for the same file, so later getCompilationUnit and applyRewrite
	 * calls use this unit.
	 */
	public static void syncCompilationUnit(
			Map<IPath, CompilationUnit> recordedUnits,
			CompilationUnit updatedCompilationUnit) {
		recordedUnits.put(updatedCompilationUnit.getJavaElement().getPath(),
				updatedCompilationUnit);
	}
}
