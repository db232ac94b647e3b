/*
 * Gathers the declarations of one child test class's compilation unit, plus caller-side
 * declarations that need editing alongside it, and then applies the recorded rewrites. The
 * constructor collects types, methods, fields, initializers and enums first. It then finds callers
 * of methods that return the child type and records one declaration node per caller rewriter, and
 * lastly collects variable declaration statements. Rewriters come from the shared
 * ASTRewriteControl rather than being created here. applyRewrite writes the main unit before the
 * caller units.
 */
package ixtatro.astRewrite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixtatro.ast.utility.MethodCallHierarchy;
import ixtatro.astRewrite.actions.RewriteAction;
import ixtatro.astRewrite.services.ASTRewriteControl;
import ixtatro.entity.TypeEntity;
import ixtatro.visitor.ASTNodeCollector;
import ixtatro.visitor.VariableDeclarationCreatedByMethodVisitor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.internal.core.ResolvedSourceMethod;
import org.eclipse.jdt.internal.corext.callhierarchy.CallHierarchy;
import org.eclipse.jdt.internal.corext.callhierarchy.MethodWrapper;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

/**
 * Class AuxiliaryRewriteUnit rewrite declaration of test class or anonymous
 * class. This include field declarations, variable declarations, and method
 * calls on child anonymous class.
 */
public class AuxiliaryRewriteUnit {
	private TypeEntity childClassEntity;
	private CompilationUnit compilationUnit;
	private AST ast;
	private ASTRewrite rewriter;

	/*
	 * There is no listener to these elements but this class instead provide
	 * getters.
	 */
	private List<TypeDeclaration> types;
	private List<MethodDeclaration> methods;
	private List<FieldDeclaration> fields;
	private List<Initializer> initializers;
	private Set<VariableDeclarationStatement> variableDeclarationExpressions;
	/**
	 * Keyed by rewriter, so declarations that get the same rewriter collapse to a single entry;
	 * the node is only used to reach its compilation unit root when the rewrite is applied.
	 */
	private Map<ASTRewrite, ASTNode> nestUnits;
	private List<EnumDeclaration> enums;
	private ASTRewriteControl controller;

	public AuxiliaryRewriteUnit(TypeEntity childClassEntity, CompilationUnit compilationUnit,
			ASTRewriteControl controller) {
		this.childClassEntity = childClassEntity;
		this.compilationUnit = compilationUnit;
		this.ast = compilationUnit.getAST();
		this.controller = controller;
		// The rewriter comes from the controller rather than ASTRewrite.create, so it is whatever
		// the controller supplies for this unit.
		this.rewriter = controller.getASTRewrite(compilationUnit);

		this.types = new ArrayList<TypeDeclaration>();
		this.methods = new ArrayList<MethodDeclaration>();
		this.fields = new ArrayList<>();
		this.nestUnits = new HashMap<>();
		this.initializers = new ArrayList<>();
		this.variableDeclarationExpressions = new HashSet<VariableDeclarationStatement>();
		this.enums = new ArrayList<>();
		
		// Order matters: buildNestedUnits iterates the methods list that buildComponents fills, so
		// running it first would find no methods.
		this.buildComponents();
		this.buildNestedUnits();
		// Replaces the empty set created above with the collector's result.
		this.buildVariableDeclarations();
	}
	
	public List<FieldDeclaration> getFieldDeclarations(){
		return fields;
	}

	/**
	 * For each non-constructor method whose return type has the same binding key as the child
	 * class, asks the JDT call hierarchy for its callers. It parses each caller's unit and scans
	 * the caller method with a visitor that records variable declarations created by that method,
	 * then maps each recorded node from its rewriter.
	 */
	private void buildNestedUnits() {

		CallHierarchy callHierarchy = CallHierarchy.getDefault();

		for (MethodDeclaration methodDeclaration : this.methods) {
			// Constructors have no return type to compare, so they are skipped before the return
			// type is read.
			if (methodDeclaration.isConstructor()) {
				continue;
			}

			// Key equality means only an exact return of the child type qualifies; a supertype or
			// subtype return does not.
			if (methodDeclaration.getReturnType2().resolveBinding().getKey()
					.equals(this.childClassEntity.typeDeclarationBinding().getKey())) {
				IMember[] members = new IMember[] {(IMember)methodDeclaration.resolveBinding().getJavaElement() };
				VariableDeclarationCreatedByMethodVisitor visitor = new VariableDeclarationCreatedByMethodVisitor(
						methodDeclaration);

				for (MethodWrapper methodWrapper : callHierarchy.getCallerRoots(members)) {
					for (IMember caller : MethodCallHierarchy.getCallers(methodWrapper.getCalls(new NullProgressMonitor()))) {

						CompilationUnit cu = MethodCallHierarchy.getCompilationUnit(
								this.childClassEntity.typeRoot().getJavaProject(), caller);
						// Only ResolvedSourceMethod callers are handled, because their key is
						// needed to find the caller's declaration node in the parsed unit; other
						// callers are passed over.
						if (caller instanceof ResolvedSourceMethod) {
							ResolvedSourceMethod resolvedSourceMethod = (ResolvedSourceMethod) caller;
							MethodDeclaration node = (MethodDeclaration) cu
									.findDeclaringNode(resolvedSourceMethod.getKey());
							node.accept(visitor);
						}
					}
				}

				// One visitor is shared across all callers of this method, so its declarations can
				// span several caller units; each node is passed to the controller to get its
				// rewriter.
				for (ASTNode node : visitor.declarations()) {
					ASTRewrite writer = controller.getASTRewrite(node);
					nestUnits.put(writer, node);
				}
			}
		}
	}

	public Map<ASTRewrite, ASTNode> getRewriteForVariableDeclaredByMethodReturnTestChildType() {
		return this.nestUnits;
	}

	private void buildVariableDeclarations() {
		ASTNodeCollector collector = new ASTNodeCollector();
		compilationUnit.accept(collector);

		this.variableDeclarationExpressions = collector.variableDeclarationFragment();
	}

	/**
	 * Recursive collector that accepts only class and interface declarations. Constructors are
	 * left out of methods, nested annotation types are skipped and nested types are walked. Any
	 * other member kind, or an enum or annotation type passed in, raises an exception.
	 */
	private void buildComponents(AbstractTypeDeclaration type) {
		if (type.getNodeType() == ASTNode.TYPE_DECLARATION) {
			this.types.add((TypeDeclaration) type);
			for (Object sub : type.bodyDeclarations()) {
				BodyDeclaration bodyDeclaration = (BodyDeclaration) sub;
				switch (bodyDeclaration.getNodeType()) {
				case ASTNode.METHOD_DECLARATION:
					MethodDeclaration methodDeclaration = (MethodDeclaration) bodyDeclaration;
					if (!methodDeclaration.isConstructor()) {
						this.methods.add((MethodDeclaration) bodyDeclaration);
					}
					break;
				case ASTNode.FIELD_DECLARATION:
					fields.add((FieldDeclaration) bodyDeclaration);
					break;
				case ASTNode.TYPE_DECLARATION:
					buildComponents((TypeDeclaration) sub);
					break;
				case ASTNode.ANNOTATION_TYPE_DECLARATION:
					// nested annotation types are skipped
					break;
				case ASTNode.ENUM_DECLARATION:
					enums.add((EnumDeclaration) bodyDeclaration);
					break;
				case ASTNode.INITIALIZER:
					initializers.add((Initializer) bodyDeclaration);
					break;
				default:
					throw new UnsupportedOperationException(
							"Unsupport type: " + bodyDeclaration.getClass() + ", " + bodyDeclaration.toString());
				}
			}
			return;
		}

		throw new IllegalArgumentException(
				"Cannot handle Enum type or Annotation type: " + type.getClass() + ", \n" + type);
	}

	/**
	 * Walks each top-level type with a visitor whose visit methods all return true, so nested,
	 * local and anonymous class bodies are descended into too. Unlike the recursive overload, this
	 * adds constructors to methods, and annotation types are walked without being recorded.
	 */
	private void buildComponents() {
		ASTVisitor visitor = new ASTVisitor() {

			@Override
			public boolean visit(TypeDeclaration type) {
				types.add(type);
				return true;
			}

			@Override
			public boolean visit(MethodDeclaration method) {
				methods.add(method);
				return true;
			}

			@Override
			public boolean visit(FieldDeclaration field) {
				fields.add(field);
				return true;
			}

			@Override
			public boolean visit(Initializer initializer) {
				initializers.add(initializer);
				return true;
			}

			@Override
			public boolean visit(EnumDeclaration declaration) {
				enums.add(declaration);
				return true;
			}

		};
		for (Object obj : compilationUnit.types()) {
			AbstractTypeDeclaration type = (AbstractTypeDeclaration) obj;
			type.accept(visitor);
		}
	}

	public Set<VariableDeclarationStatement> getVariableDeclarationStatements() {
		return variableDeclarationExpressions;
	}

	public TypeEntity getTypeEntity() {
		return childClassEntity;
	}

	public List<TypeDeclaration> getTypeDeclarations() {
		return types;
	}

	public List<MethodDeclaration> getMethodDeclarations() {
		return methods;
	}

	public CompilationUnit getCompilationUnit() {
		return compilationUnit;
	}

	public ASTRewrite getASTRewrite() {
		return rewriter;
	}

	public AST getAST() {
		return ast;
	}

	private void applyCoreRewrite() throws CoreException, MalformedTreeException, BadLocationException {
		RewriteAction.applyRewrite(this.getCompilationUnit(), rewriter);
	}

	/**
	 * Each caller rewrite is applied to the compilation unit at the root of its recorded node;
	 * because nestUnits is a HashMap, caller units are written in no fixed order.
	 */
	private void applyNestUnitsRewrite() throws CoreException, MalformedTreeException, BadLocationException {

		for (ASTRewrite writer : nestUnits.keySet()) {
			ASTNode node = nestUnits.get(writer);

			RewriteAction.applyRewrite((CompilationUnit) node.getRoot(), writer);
		}
	}

	/**
	 * The test class's own unit goes first, then the caller units. An exception stops the
	 * remaining files, and files already edited stay saved.
	 */
	public void applyRewrite() throws CoreException, MalformedTreeException, BadLocationException {
		this.applyCoreRewrite();
		this.applyNestUnitsRewrite();
	}

	/**
	 * Identity rests only on the AST, the compilation unit and the rewriter, matching equals; the
	 * entity, the controller and the collected lists are ignored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ast == null) ? 0 : ast.hashCode());
		result = prime * result + ((compilationUnit == null) ? 0 : compilationUnit.hashCode());
		result = prime * result + ((rewriter == null) ? 0 : rewriter.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AuxiliaryRewriteUnit other = (AuxiliaryRewriteUnit) obj;
		if (ast == null) {
			if (other.ast != null)
				return false;
		} else if (!ast.equals(other.ast))
			return false;
		if (compilationUnit == null) {
			if (other.compilationUnit != null)
				return false;
		} else if (!compilationUnit.equals(other.compilationUnit))
			return false;
		if (rewriter == null) {
			if (other.rewriter != null)
				return false;
		} else if (!rewriter.equals(other.rewriter))
			return false;
		return true;
	}

}
