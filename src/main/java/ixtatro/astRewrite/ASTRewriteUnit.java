package ixtatro.astRewrite;

import java.util.List;

import ixtatro.ast.utility.MethodTypeUtility;
import ixtatro.astRewrite.actions.RewriteAction;
import ixtatro.entity.ConstructorEntity;
import ixtatro.entity.RefactorType;
import ixtatro.entity.TypeEntity;
import ixtatro.refactor.content.MockMethodRefactorContent;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

/**
 * Class ASTRewriteUnit keep the state of the same type used in updating code to
 * eclipse's JDT's ASTRewriter. One should provide necessary information and
 * invoke {@code applyRewrite} to let the core JDT component handle resources
 * that it had allocated.
 */
public abstract class ASTRewriteUnit implements Comparable<ASTRewriteUnit> {
	/**
	 * The type create expression of childTestClass type
	 */
	protected ClassInstanceCreation childTestClassCreation;

	protected AST ast;
	protected TypeEntity typeEntity;
	protected CompilationUnit compilationUnit;

	protected ASTRewrite rewriter;

	protected RefactorContent refactorContent;

	public ClassInstanceCreation getCreation() {
		return childTestClassCreation;
	}

	public AST getAST() {
		return ast;
	}

	public RefactorType getRefactorType() {
		return typeEntity.getRefactorType(childTestClassCreation);
	}

	public TypeEntity getTypeEntity() {
		return typeEntity;
	}

	public CompilationUnit getCompilationUnit() {
		return compilationUnit;
	}

	public ASTRewrite getASTRewrite() {
		return rewriter;
	}

	public RefactorContent getRefactorContent() {
		return refactorContent;
	}

	/**
	 * Returns the first constructor whose parameter count equals the argument count and whose
	 * every parameter type takes its argument by cast compatibility, equal key or supertype. It
	 * searches typeEntity, then each parent via getParentChildClassEntity. It returns null for a
	 * creation with no arguments or when nothing matches.
	 */
	private MethodDeclaration getAnonymousClassConstructor(ClassInstanceCreation creation) {
		if (creation.arguments().size() == 0) {
			return null;
		}

		List creationArgs = creation.arguments();
		MethodDeclaration constructor = null;
		for (TypeEntity cur = typeEntity; cur != null && constructor == null; cur = cur.getParentChildClassEntity()) {
			for (ConstructorEntity ce : cur.constructors()) {
				List currentArgs = ce.sourceMethodDeclaration().parameters();
				boolean isIdentity = true;
				if (currentArgs.size() != creationArgs.size()) {
					continue;
				}

				for (int i = 0; i < currentArgs.size(); i++) {
					final SingleVariableDeclaration param = (SingleVariableDeclaration) currentArgs.get(i);
					final Expression inputArg = (Expression) creationArgs.get(i);
					/*
					 * The super classes or interfaces implemented by parent
					 * class should be insensitive: Inheritance happen.
					 */
					if (!param.resolveBinding().getType().isCastCompatible(inputArg.resolveTypeBinding())
							&& !param.resolveBinding().getType().getKey().equals(inputArg.resolveTypeBinding().getKey())
							&& !MethodTypeUtility.isSuperType(param.resolveBinding().getType(),
									inputArg.resolveTypeBinding())) {
						isIdentity = false;
						break;
					}
				}
				if (isIdentity) {
					return ce.sourceMethodDeclaration();
				}
			}
		}

		return null;
	}

	/**
	 * An anonymous class cannot declare a constructor, so one is matched by arguments. Otherwise
	 * the generic declaration's key is looked up, which gives null if that constructor is not
	 * declared in typeEntity's compilation unit.
	 */
	public MethodDeclaration getConstructor() {
		if (typeEntity.getEntityType() == TypeEntity.ANONYMOUS_CLASS_ENTITY) {
			return getAnonymousClassConstructor(childTestClassCreation);
		}

		return (MethodDeclaration) typeEntity.getCompilationUnit()
				.findDeclaringNode(childTestClassCreation.resolveConstructorBinding().getMethodDeclaration().getKey());
	}

	public void setRefactorContent(RefactorContent refactorContent) {
		this.refactorContent = refactorContent;
	}

	/**
	 * Edits go into the shared text buffer's document for this unit's path, which is then saved. rewriteAST() without
	 * arguments needs an AST parsed from a Java element. Its offsets assume the buffer still
	 * matches that parsed source.
	 */
	public void applyRewrite() throws CoreException, MalformedTreeException, BadLocationException {
		RewriteAction.applyRewrite(this.getCompilationUnit(), rewriter);
	}

	public MethodInvocation getMockMethodInvocation() {
		if (typeEntity.getRefactorType(getCreation()) == RefactorType.inlineRefactor) {
			throw new UnsupportedOperationException("This method is designed for Mock Method Refactor");
		}

		// Any refactor type other than inlineRefactor must carry a MockMethodRefactorContent, or
		// this cast fails.
		MockMethodRefactorContent mockMethodContent = (MockMethodRefactorContent) this.refactorContent;

		MethodInvocation invocation = ast.newMethodInvocation();

		// A static mock method is qualified with the injection type's name. An instance one is
		// left unqualified, so the call only resolves where that method is in scope.
		if ((mockMethodContent.getMockMethod().getModifiers() & Modifier.STATIC) != 0) {
			invocation.setExpression((Expression) ASTNode.copySubtree(ast,
					mockMethodContent.getInjectionTypeDeclaration().getName()));
		}

		invocation.setName(ast.newSimpleName(mockMethodContent.getMockMethod().getName().toString()));
		if (childTestClassCreation != null) {
			for (Object obj : childTestClassCreation.arguments()) {
				Expression expression = (Expression) obj;
				// Copied because a node can have only one parent and must belong to the target
				// AST.
				invocation.arguments().add(ASTNode.copySubtree(ast, expression));
			}
		}

		/*
		 * If mocked is removed from the inner body of original method, then the
		 * refactored class might loss access to the external fields. Here it
		 * passes these external fields as additional arguments required by
		 * Mocked Method.
		 */
		if (mockMethodContent.getTypeEntity().getEntityType() == TypeEntity.ANONYMOUS_CLASS_ENTITY
				|| mockMethodContent.getTypeEntity().typeDeclarationBinding().isLocal()) {

			// Appended after the creation arguments, in the order getExtraConstructorArguments()
			// lists them.
			for (SingleVariableDeclaration variable : mockMethodContent.getExtraConstructorArguments()) {
				invocation.arguments().add(ASTNode.copySubtree(ast, variable.getName()));
			}
		}

		return invocation;
	}

	@Override
	public int compareTo(ASTRewriteUnit o) {
		// Orders by source offset. Subtraction cannot overflow because offsets are non-negative.
		// The order only means something for units in the same file.
		return this.childTestClassCreation.getStartPosition() - o.childTestClassCreation.getStartPosition();
	}
	
}
