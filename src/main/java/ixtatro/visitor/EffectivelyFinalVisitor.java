/*
 * Scans the AST around a field of a TypeEntity's class to decide whether that field is written at
 * most once. assignedCount scores each write: 1 for the initializer or a simple or this-qualified
 * write inside a constructor, and 2 for ++/--, a qualified write or a write inside any other
 * method. isEffectivelyFinal accepts a total of at most 1. Separately, the effectivelyFinal flag
 * read by isEffectivelyFinalNaiveCheck is cleared by writes outside constructors, by reassigning
 * an initialized field and by returning the field. Both results accumulate in instance state, so
 * one instance answers one query.
 */
package ixtatro.visitor;

import ixtatro.ast.utility.MethodTypeUtility;
import ixtatro.entity.AnonymousClassEntity;
import ixtatro.entity.ChildClassEntity;
import ixtatro.entity.TypeEntity;
import ixtatro.refactor.content.InlineRefactorContent;
import ixtatro.refactor.content.MockMethodRefactorContent;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class EffectivelyFinalVisitor extends ASTVisitor{
	
	private RefactorContent refactorContent;
	private TypeEntity typeEntity;
	private VariableDeclarationFragment field;
	private boolean effectivelyFinal = true;
	/**
	 * True when the declaration has an initializer, which turns any later assignment into a
	 * reassignment.
	 */
	private boolean assigned;
	private int assignedCount = 0;
	/**
	 * Generic declaration binding of the one constructor that is followed; when null, every
	 * constructor is visited.
	 */
	private IMethodBinding constructorMethodDeclaration;
	
	public EffectivelyFinalVisitor(RefactorContent refactorContent, VariableDeclarationFragment field) {
		this.refactorContent = refactorContent;
		this.typeEntity = this.refactorContent.getTypeEntity();
		this.field = field;
		this.assigned = this.field.getInitializer() != null;
		// The initializer counts as the first write, so an initialized field is already at the
		// limit of 1 before any visit.
		this.assignedCount = this.field.getInitializer() != null ? 1 : 0;
		this.constructorMethodDeclaration = null;
		// content type 0 denotes inline refactor content
		if (this.refactorContent.refactorContentType() == RefactorContent.INLINE_REFACTOR_CONTENT) {
			// getMethodDeclaration maps a parameterized constructor binding to its generic
			// declaration, so its key can match those compared in visit(MethodDeclaration).
			this.constructorMethodDeclaration = ((InlineRefactorContent) this.refactorContent).getClassInstanceCreation().resolveConstructorBinding().getMethodDeclaration();
		}
		else {
			// Any content that is not inline is cast to MockMethodRefactorContent; a missing
			// constructor leaves every constructor eligible.
			MethodDeclaration constructor = ((MockMethodRefactorContent)this.refactorContent).getConstructor();
			if (constructor != null) {
				this.constructorMethodDeclaration = constructor.resolveBinding().getMethodDeclaration();				
			}
		}
	}

	/**
	 * Leaves refactorContent and constructorMethodDeclaration null, so all constructors are
	 * visited; isEffectivelyFinal reads refactorContent and needs the other constructor.
	 */
	public EffectivelyFinalVisitor(TypeEntity typeEntity, VariableDeclarationFragment field) {
		this.typeEntity = typeEntity;
		this.field = field;
		this.assigned = this.field.getInitializer() != null;
		this.assignedCount = this.field.getInitializer() != null ? 1 : 0;
	}
	
	
	@Override
	public boolean visit(ConstructorInvocation invocation) {
		// A this(...) call is followed into the delegated constructor's body, found in this
		// entity's compilation unit. The body is visited directly, bypassing the filter in
		// visit(MethodDeclaration), and its writes still score as constructor writes.
		MethodDeclaration method = (MethodDeclaration) this.typeEntity.getCompilationUnit().findDeclaringNode(invocation.resolveConstructorBinding().getKey());
		method.getBody().accept(this);				
		return true; 
	}
	
	@Override
	public boolean visit(MethodDeclaration methodDeclaration) {
		// Example: with constructor A(int) chosen, the declaration of A() is pruned and its writes
		// never score.
		if (methodDeclaration.resolveBinding().isConstructor() && this.constructorMethodDeclaration != null
				&& !this.constructorMethodDeclaration.getKey().equals(methodDeclaration.resolveBinding().getMethodDeclaration().getKey())) {
			return false;
		}
		// Methods that MethodTypeUtility.isNewPrivateMethod reports for this type are skipped
		// together with their bodies.
		if (MethodTypeUtility.isNewPrivateMethod(methodDeclaration, this.typeEntity)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean visit(ReturnStatement returnStmt) {
		// Returning the field by simple name clears only the naive flag; assignedCount is
		// untouched.
		if (returnStmt.getExpression() instanceof SimpleName) {
			SimpleName name = (SimpleName) returnStmt.getExpression();
			if (name.resolveBinding().equals(this.field.getName().resolveBinding())) {
				this.effectivelyFinal = false;
			}
		}		
		return true;
	}
	
	@Override
	public boolean visit(PostfixExpression postfixExpression) {
		if (postfixExpression.getOperand() instanceof SimpleName) {
			SimpleName name = (SimpleName) postfixExpression.getOperand();
			if (name.resolveBinding() instanceof IVariableBinding) {
				IVariableBinding binding = (IVariableBinding) name.resolveBinding();
				// Comparing declarations lets a reference through a parameterized type match the
				// field; both x++ and x-- score 2 wherever they occur, even in a constructor.
				if (binding.getVariableDeclaration().equals(this.field.getName().resolveBinding())) {
					this.effectivelyFinal = false;
					this.assignedCount += 2;
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean visit(SingleVariableDeclaration variableDeclaration) {
		
		return true;
	}
	
	@Override
	public boolean visit(PrefixExpression prefixExpression) {
		// Only ++ and -- write; -x, +x, !x and ~x read.
		if (prefixExpression.getOperand() instanceof SimpleName
				&& (prefixExpression.getOperator() == PrefixExpression.Operator.INCREMENT
						|| prefixExpression.getOperator() == PrefixExpression.Operator.DECREMENT)) {
			SimpleName name = (SimpleName) prefixExpression.getOperand();
			if (name.resolveBinding().equals(this.field.getName().resolveBinding())) {
				this.effectivelyFinal = false;
				this.assignedCount += 2;
			}
		}
		return true;
	}
	
	@Override
	public boolean visit(FieldAccess fieldAccess) {
		return true;
	}		
				
	private ASTNode findNode (String bindingKey, CompilationUnit compilationUnit) {
		return compilationUnit.findDeclaringNode(bindingKey);
	}
	
	private ASTNode findNode (String bindingKey) {
		// Searches this entity's compilation unit, then those of its parent entities, stopping at
		// the first that declares the key; null when none does.
		TypeEntity cur = this.typeEntity;
		ASTNode res = null;
		while (cur != null && res == null) {
			res = cur.getCompilationUnit().findDeclaringNode(bindingKey);
			cur = cur.getParentChildClassEntity();
		}
		return res;
	}
			
			
	@Override
	public boolean visit(Assignment assignment) {
		// Compound operators such as += are handled like plain =; only the shape of the left-hand
		// side selects the case.
		switch (assignment.getLeftHandSide().getNodeType()) {
			
		case ASTNode.FIELD_ACCESS:
			FieldAccess fieldAccess = (FieldAccess) assignment.getLeftHandSide();
			MethodDeclaration fieldAccessOuterMethod = this.getOuterMethodDeclaration(fieldAccess);
			IVariableBinding binding1 = (IVariableBinding) this.field.getName().resolveBinding();
			IVariableBinding binding2 = (IVariableBinding) fieldAccess.getName().resolveBinding();
			if (binding1.getVariableDeclaration().equals(binding2.getVariableDeclaration())) {
				// A this.x write inside a constructor scores 1 and one in any other method 2; a
				// write with no enclosing method declaration adds nothing.
				if (fieldAccessOuterMethod != null && fieldAccessOuterMethod.isConstructor()) {
					this.assignedCount++;
				}
				else if (fieldAccessOuterMethod != null && !fieldAccessOuterMethod.isConstructor()) {
					this.assignedCount += 2;
				}
			}
			
			
			// As for a simple name, a write in a constructor keeps the flag.
			if (binding1.getVariableDeclaration().equals(binding2.getVariableDeclaration()) && fieldAccessOuterMethod != null
					&& !fieldAccessOuterMethod.isConstructor()) {
				this.effectivelyFinal = false;
			}

			if (binding1.getVariableDeclaration().equals(binding2.getVariableDeclaration()) && this.assigned) {
				// a field with an initializer that is assigned again is not final
				this.effectivelyFinal = false;
			}


			break;
		case ASTNode.QUALIFIED_NAME:
			QualifiedName qualifiedName = (QualifiedName) assignment.getLeftHandSide();
			if (qualifiedName.resolveBinding() instanceof IVariableBinding) {
				IVariableBinding variableBinding = (IVariableBinding) qualifiedName.resolveBinding();
				// Writes like other.x = v score 2 wherever they are and leave the naive flag
				// alone.
				if (this.field.resolveBinding().getKey().equals(variableBinding.getKey())) {
					this.assignedCount += 2;
				}
			}			
			break;
		case ASTNode.SIMPLE_NAME:

			SimpleName name = (SimpleName) assignment.getLeftHandSide();

			// The declaring node is looked up along the type entity chain, then in the
			// assignment's own compilation unit; a name found nowhere, or a parameter, ends the
			// case.
			ASTNode resolvedNode = findNode(((IVariableBinding) name.resolveBinding()).getVariableDeclaration().getKey());
			if (resolvedNode == null) {
				resolvedNode = findNode(((IVariableBinding) name.resolveBinding()).getVariableDeclaration().getKey(), (CompilationUnit) assignment.getRoot());
			}

			if (resolvedNode == null) {
				break;
			}
			if (resolvedNode.getNodeType() == ASTNode.SINGLE_VARIABLE_DECLARATION) {
				break;
			}
			VariableDeclarationFragment fragment = (VariableDeclarationFragment) resolvedNode;

			MethodDeclaration simpleNameOuterMethod = this.getOuterMethodDeclaration(name);
			
			// Example: without an initializer, count = 0 in the followed constructor gives 1 and
			// still passes isEffectivelyFinal; a further count = 1 in a setter adds 2, giving 3.
			if (this.field.resolveBinding().getKey().equals(fragment.resolveBinding().getKey())) {
				if (simpleNameOuterMethod != null && simpleNameOuterMethod.isConstructor()) {
					this.assignedCount++;
				}
				else if (simpleNameOuterMethod != null && !simpleNameOuterMethod.isConstructor()) {
					this.assignedCount += 2;
				}
				
			}
			// The flag compares the declaring node with the field itself rather than its key.
			if (fragment.equals(this.field) && simpleNameOuterMethod!=null && (!simpleNameOuterMethod.isConstructor()||this.assigned)) {
				this.effectivelyFinal = false;
			}
			if (fragment.equals(this.field) && this.assigned) {
				// a field with an initializer that is assigned again is not final
				this.effectivelyFinal = false;
			}
			break;
		}
		return true;
	}

	private MethodDeclaration getOuterMethodDeclaration (ASTNode node) {
		
		// Climbs to the nearest enclosing MethodDeclaration; for code inside an anonymous class
		// body that is the anonymous class's method.
		while (node != null && !node.equals(node.getParent()) && node.getNodeType() != ASTNode.METHOD_DECLARATION) {
			node = node.getParent();
		}
		if (node != null && node.getNodeType() == ASTNode.METHOD_DECLARATION) {
			return (MethodDeclaration) node;
		}
		return null;
	}
	
	public int assignedCount () {
		return this.assignedCount;
	}
	/**
	 * For inline content, the method holding the instance creation is visited too, so writes
	 * around the creation site also score.
	 */
	private void visitCallerMethod () {
		if (this.refactorContent.refactorContentType() == RefactorContent.INLINE_REFACTOR_CONTENT) {
			ClassInstanceCreation creation = ((InlineRefactorContent) this.refactorContent).getClassInstanceCreation(); 
			MethodDeclaration outerMethod = getOuterMethodDeclaration(creation);
			if (outerMethod != null) {
				outerMethod.accept(this);
			}
		}
	}
	
	public boolean isEffectivelyFinal () {
		// When assignedToVariableCreatedMultipleTimes reports true, the field is rejected before
		// any visiting.
		if (this.refactorContent instanceof InlineRefactorContent) {
			if (((InlineRefactorContent) this.refactorContent).assignedToVariableCreatedMultipleTimes()) {
				return false;
			}
		}
		this.visitCallerMethod();
		TypeEntity typeEntity = this.refactorContent.getTypeEntity();
		// Walks outward through parent entities, visiting each type's declaration; for an
		// anonymous class, the content's constructor, if any, is visited too.
		while (typeEntity != null) {
			if (typeEntity instanceof ChildClassEntity) {
				ChildClassEntity childClassEntity = (ChildClassEntity) typeEntity;
				childClassEntity.typeDeclaration().accept(this);
				
			}
			else {
				AnonymousClassEntity anonymousClassEntity = (AnonymousClassEntity) typeEntity;
				anonymousClassEntity.anonymousClassDeclaration().accept(this);
				if (refactorContent.getConstructor() != null) {
					refactorContent.getConstructor().accept(this);
				}
			}
			typeEntity = typeEntity.getParentChildClassEntity();
		}
		// Example: an initializer plus one constructor write totals 2 and returns false, while a
		// single constructor write totals 1 and returns true.
		if (this.assignedCount <=1) {
			return true;
		}
		return false;
	}
	
	public boolean isEffectivelyFinalNaiveCheck () {
		// Visits only this entity's own declaration, not its parents, and reports the flag rather
		// than the count.
		TypeEntity typeEntity = this.typeEntity;
		if (typeEntity instanceof ChildClassEntity) {
			ChildClassEntity childClassEntity = (ChildClassEntity) typeEntity;
			childClassEntity.typeDeclaration().accept(this);
		}
		else {
			AnonymousClassEntity anonymousClassEntity = (AnonymousClassEntity) typeEntity;
			anonymousClassEntity.anonymousClassDeclaration().accept(this);
		}
		return this.effectivelyFinal;
	}
}
