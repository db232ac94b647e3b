/*
 * Collects the pieces for inlining the creation of a child test class. Given the `new` expression
 * and the constructor declaration it runs, it fills separate blocks with stub statements,
 * constructor statements and field-to-variable declarations, then assembles them into mainBlock
 * when finalizeContent is called. The constructor works out three things once: whether the created
 * instance is kept in a field or a local variable, the name the instance goes by, and which
 * variable names are already in use. extractSetterGetterMethodContent depends on the variable
 * fragment found during that step. Callers add statements through the add methods and call
 * finalizeContent last, because finalizeContent reads the stub block and may clear mainBlock.
 */
package ixtatro.refactor.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ixtatro.ast.utility.MethodCallHierarchy;
import ixtatro.ast.utility.MethodTypeUtility;
import ixtatro.entity.TypeEntity;
import ixtatro.visitor.ConvertConstructorBlockService;
import ixtatro.visitor.UsedVariableNameCollector;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class InlineRefactorContent extends RefactorContent {
	/**
	 * The `new` expression being inlined; its parent node decides both the extract place and the
	 * mock instance name.
	 */
	private ClassInstanceCreation childTestClassInstanceCreation;
	/**
	 * Set by callers and read back through the getter; finalization resets it to null when the
	 * reassignment path clears mainBlock.
	 */
	private ASTNode replacingChildTestClassInstanceCreation;
	/**
	 * Receives statements without copying them; on the reassignment path this block is handed to
	 * ConvertConstructorBlockService.
	 */
	private Block fieldToVariableDeclarationBlock;
	private FieldToVariableExtractionPlace extractPlace;
	/**
	 * Set only when the creation is the right side of an assignment; it stays null when the
	 * creation is a declaration initializer.
	 */
	private TypeDeclaration childTestClassDeclaredClass;
	/**
	 * Declaration of the variable that receives the instance. It is null when the creation is
	 * neither an initializer nor the right side of an assignment, and then
	 * extractSetterGetterMethodContent does nothing.
	 */
	private VariableDeclarationFragment childTestClassVariableDeclarationFragment;

	// Root key to a list of SetterGetterRefactorContent
	private Map<String, List<SetterGetterMethodContent>> setterGetterMethodMap;
	/**
	 * ExtractAsField is chosen when the receiving variable's binding is a field;
	 * ExtractAsLocalVariable is the default otherwise.
	 */
	public enum FieldToVariableExtractionPlace {
		ExtractAsField, ExtractAsLocalVariable
	}
	
	// This value is for avoiding extra mock instance changes in InlineRefactorContent added in the before() method
	// At this time we don't need to inject field to variable and constructor block
	private boolean injectedInBeforeMethod = false;;
	/**
	 * Order matters here. calculateVariableExtractPlace must run before
	 * extractSetterGetterMethodContent can find anything. calculateMockInstanceName overrides the
	 * default "mockInstance" only for a declaration or assignment parent. extractUsedVariableNames
	 * replaces the empty set created just above.
	 */
	public InlineRefactorContent(
			MethodDeclaration constructorMethodDeclaration,
			ClassInstanceCreation childTestClassInstanceCreation, TypeEntity typeEntity,
			AST ast) {
		this.constructorMethodDeclaration = constructorMethodDeclaration;
		this.typeEntity = typeEntity;
		this.childTestClassInstanceCreation = childTestClassInstanceCreation;
		this.ast = ast;
		this.mainBlock = this.ast.newBlock();
		this.constructorBlock = this.ast.newBlock();
		this.overriddenMethodStubsBlock = this.ast.newBlock();
		this.fieldToVariableDeclarationBlock = this.ast.newBlock();
		this.tryStatement = ast.newTryStatement();
		this.mockInstanceName = "mockInstance";
		this.usedVariableName = new HashSet<String>();
		this.setterGetterMethodMap = new HashMap<String, List<SetterGetterMethodContent>>();
		this.catchClause = ast.newCatchClause();
		generateDefaultCatchClause();
		calculateVariableExtractPlace();
		calculateMockInstanceName();
		extractUsedVariableNames();
	}
	
	/**
	 * Return all setter getter method refactor contents. I.e. any method invocation to the test class in the test case.
	 * @return
	 */
	public Collection<List<SetterGetterMethodContent>> getAllSetterGetterMethodRefactorContent() {
		// Values are grouped by the key of the setter or getter method declaration, so two calls
		// to the same method on the variable land in one list.
		return this.setterGetterMethodMap.values();
	}
	
	public void setInjectBeforeMethod() {
		this.injectedInBeforeMethod = true;
	}
	
	/**
	 * Extract values from test class field, and convert them to setter getter refactor content.
	 */
	public void extractSetterGetterMethodContent() {
		// Without a receiving variable there is no receiver to match calls against.
		if (this.childTestClassVariableDeclarationFragment == null) {
			return;
		}
		InlineRefactorContent content = this;
		ASTVisitor visitor = new ASTVisitor() {
			@Override
			public boolean visit(MethodInvocation invocation) {
				// Matches only calls on a bare name such as coffeeMaker.setPrice(5). Calls without
				// a receiver, and calls on a field access like this.coffeeMaker.setPrice(5), are
				// skipped.
				if (MethodTypeUtility.isSetterGetterMethod(invocation.resolveMethodBinding().getMethodDeclaration(), typeEntity)
						 && invocation.getExpression() != null
						&& invocation.getExpression().getNodeType() == ASTNode.SIMPLE_NAME) {
					SimpleName variableName = (SimpleName) invocation.getExpression();
					// Comparing binding keys ties the receiver to the variable that got the
					// instance, so another variable of the same type is not collected.
					if (variableName.resolveBinding().getKey().equals(childTestClassVariableDeclarationFragment.resolveBinding().getKey())) {
						// The declaring node is looked up in the type entity's compilation unit,
						// so it is found only when the method is declared there.
						setterGetterMethodMap.computeIfAbsent(invocation.resolveMethodBinding().getMethodDeclaration().getKey(), list -> new ArrayList<SetterGetterMethodContent>()).add(
								new SetterGetterMethodContent(
										content,
										(MethodDeclaration)typeEntity.getCompilationUnit().findDeclaringNode(invocation.resolveMethodBinding().getMethodDeclaration().getKey()),
										invocation));
					}
				}
				return true;
			}
		};
		// Visits the whole compilation unit that holds the creation, not only the enclosing
		// method, so calls on the same field from other test methods are collected too.
		childTestClassInstanceCreation.getRoot().accept(visitor);
	}
	
	private void extractUsedVariableNames() {
		ClassInstanceCreation node = this.childTestClassInstanceCreation;
		UsedVariableNameCollector collector = new UsedVariableNameCollector();
		this.usedVariableName = collector.collectUsedVariableNamesForInlineRefactor(node, this.constructorMethodDeclaration);
	}
	
	/**
	 * For `this.coffeeMaker = new CoffeeMaker()` the left side is a FieldAccess and the name
	 * becomes "coffeeMaker". When the creation is passed straight as an argument, the name stays
	 * "mockInstance".
	 */
	private void calculateMockInstanceName() {
		ASTNode creationParentNode = getClassInstanceCreation().getParent();
		switch(creationParentNode.getNodeType()) {
		case ASTNode.VARIABLE_DECLARATION_FRAGMENT:
			// Example: CoffeeMaker coffeeMaker = new CoffeeMaker(); in test case
			VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment)creationParentNode;
			setMockInstanceName(variableDeclarationFragment.getName().toString());
			break;
			
		case ASTNode.ASSIGNMENT:
			Assignment assignment = (Assignment)creationParentNode;
			// Example: coffeeMaker = new CoffeeMaker in test case
			Expression left = assignment.getLeftHandSide();
			setMockInstanceName(getName(left).getFullyQualifiedName());
			break;
		}
	}
	
	/**
	 * Handles only a simple name or a field access; any other left side, such as a qualified name
	 * or an array element, throws.
	 */
	private Name getName(Expression expression) {
		switch (expression.getNodeType()) {
		case ASTNode.SIMPLE_NAME:
			return (SimpleName)expression;
		case ASTNode.FIELD_ACCESS:
			return ((FieldAccess)expression).getName();
		}
		throw new UnsupportedOperationException("Cannot find name for the given node: " + expression + ", Type: " + expression.getClass());
	}
	
	public FieldToVariableExtractionPlace getFieldToVariableExtractPlace() {
		return this.extractPlace;
	}
	
	public TypeDeclaration getTestChildClassDeclaredTypeDeclaration() {
		return this.childTestClassDeclaredClass;
	}
	
	public void setReplacingChildTestClassCreation(ASTNode creationNode) {
		this.replacingChildTestClassInstanceCreation = creationNode;
	}
	public ASTNode getReplacingChildTestClassCreation() {
		return this.replacingChildTestClassInstanceCreation;
	}
	
	public VariableDeclarationFragment getTestChildClassInstanceCreatedVariableDeclarationFragment() {
		return this.childTestClassVariableDeclarationFragment;
	}
	
	/**
	 * Starts from ExtractAsLocalVariable and switches to ExtractAsField when the receiving binding
	 * is a field. Any other parent leaves both the fragment and the declared class null.
	 */
	private void calculateVariableExtractPlace() {
		extractPlace = FieldToVariableExtractionPlace.ExtractAsLocalVariable;
		ASTNode parentNode = childTestClassInstanceCreation.getParent();
		CompilationUnit compilationUnit = (CompilationUnit)parentNode.getRoot();
		// Mainly look into VariableDeclarationFragment and Assignment to find out whether should extract as local variable or field
		switch (parentNode.getNodeType()) {
		case ASTNode.VARIABLE_DECLARATION_FRAGMENT:
			VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment)parentNode;
			SimpleName variableDeclarationVariableName = variableDeclarationFragment.getName();
			IVariableBinding variableBinding = (IVariableBinding)variableDeclarationVariableName.resolveBinding();
			if (variableBinding.isField()) {
				extractPlace = FieldToVariableExtractionPlace.ExtractAsField;
			}
			// Looking up the declaration key finds the declaring fragment in this compilation
			// unit; for a variable declared in another unit the lookup gives null.
			this.childTestClassVariableDeclarationFragment = (VariableDeclarationFragment) compilationUnit.findDeclaringNode(variableBinding.getVariableDeclaration().getKey());
			break;
		case ASTNode.ASSIGNMENT:
			Assignment assignment = (Assignment)parentNode;
			IVariableBinding assignmentVariableBinding = null;
			switch (assignment.getLeftHandSide().getNodeType()) {
			case ASTNode.FIELD_ACCESS:
				assignmentVariableBinding = ((FieldAccess)assignment.getLeftHandSide()).resolveFieldBinding();
				break;
			case ASTNode.SIMPLE_NAME:
				assignmentVariableBinding = (IVariableBinding)((SimpleName)assignment.getLeftHandSide()).resolveBinding();
				break;
			default:
				throw new UnsupportedOperationException("Cannot handle left side of assignment with the type: " + assignment.getLeftHandSide().getClass() + ", " 
				+ assignment.getLeftHandSide());
			}
			if (assignmentVariableBinding.isField()) {
				extractPlace = FieldToVariableExtractionPlace.ExtractAsField;
			}
			// getDeclaringClass is null for a local variable, so the lookup falls back to the
			// variable's declared type. Example: `CoffeeMaker cm; cm = new CoffeeMaker()` looks up
			// CoffeeMaker's declaration in this unit.
			if (assignmentVariableBinding.getDeclaringClass() != null) {
				this.childTestClassDeclaredClass = (TypeDeclaration) compilationUnit.findDeclaringNode(assignmentVariableBinding.getDeclaringClass().getKey());
			} else {
				this.childTestClassDeclaredClass = (TypeDeclaration) compilationUnit.findDeclaringNode(assignmentVariableBinding.getType().getKey());
			}
			this.childTestClassVariableDeclarationFragment = (VariableDeclarationFragment) compilationUnit.findDeclaringNode(assignmentVariableBinding.getVariableDeclaration().getKey());
			break;
		}
		
	}
	
	public ClassInstanceCreation getClassInstanceCreation() {
		return this.childTestClassInstanceCreation;
	}
	
	/**
	 * Adds the node itself rather than a copy, so the statement must come from this AST and must
	 * not already have a parent; the two add methods below copy instead.
	 */
	public void addFieldToVariableDeclarationStatement(Statement statement) {
		
		this.fieldToVariableDeclarationBlock.statements().add(statement);
	}
	
	public void addConstructorStatement(Statement statement) {
		this.constructorBlock.statements().add(ASTNode.copySubtree(this.ast, statement));
	}
	
	public Block getFieldToVariableDeclarationBlock() {
		return this.fieldToVariableDeclarationBlock;
	}
	
	public void addStubMethodStatement(Statement statement) {
		this.overriddenMethodStubsBlock.statements().add(ASTNode.copySubtree(ast, statement));
	}
	
	@Override
	public AST getAST() {
		return this.ast;
	}
	
	/**
	 * With no stubs, nothing is added and mainBlock is left as it was.
	 */
	private void finalizeContentWithTryCatch() {
		if (this.overriddenMethodStubsBlock.statements().isEmpty()) {
			return;
		}
		// The stubs block itself becomes the try body, so any stub added to it after this call
		// also appears inside the try.
		this.tryStatement.setBody(this.overriddenMethodStubsBlock);
		this.tryStatement.catchClauses().add(this.catchClause);
		this.mainBlock.statements().add(this.tryStatement);
		
		// For a reassigned variable whose constructor does not call super, the assembled stubs are
		// dropped and the field-to-variable and constructor blocks are converted instead. This
		// check runs only when there were stubs.
		if (hasBeenAssignedToVariable() && !calledSuperConstructor()) {
			System.err.println("Warning: Clearing blocks in Inline Refactor Content, please make sure this is correct!");
			this.mainBlock.statements().clear();
			convertFieldToVariableDeclarationBlock();
			convertConstructorBlock();
			this.replacingChildTestClassInstanceCreation = null;	
		}
	}
	/**
	 * Main pointer for this class. Finalize the content of this class.
	 */
	public void finalizeContent() {
		// The first matching case wins. With no throwing method, a field assignment, or
		// creationInTestCaseOrMethodContainsException holding, the stubs go in unwrapped, and the
		// last two cases also set needThrow. Only in the remaining case are the stubs wrapped in
		// try/catch.
		ClassInstanceCreation creation = this.childTestClassInstanceCreation;
		if (!super.containsThrowMethod()) {
			finalizeContentWithoutTryCatch();
		} else if (isFieldAssignment(creation)) {
			finalizeContentWithoutTryCatch();
			this.needThrow = true;
		} else if (super.creationInTestCaseOrMethodContainsException(creation)) {
			this.needThrow = true;
			finalizeContentWithoutTryCatch();
		} else {
			finalizeContentWithTryCatch();
		}
	}
	/**
	 * Each stub is copied because a JDT node can have only one parent and the originals stay in
	 * the stubs block. The reassignment handling is the same as in finalizeContentWithTryCatch.
	 */
	private void finalizeContentWithoutTryCatch() {
		if (this.overriddenMethodStubsBlock.statements().isEmpty()) {
			return;
		}
		for (Object obj : this.overriddenMethodStubsBlock.statements()) {
			this.mainBlock.statements().add(ASTNode.copySubtree(this.ast, (ASTNode)obj));
		}
		if (hasBeenAssignedToVariable() && !calledSuperConstructor()) {
			System.err.println("Warning: Clearing blocks in Inline Refactor Content, please make sure this is correct!");
			this.mainBlock.statements().clear();
			convertFieldToVariableDeclarationBlock();
			convertConstructorBlock();
			this.replacingChildTestClassInstanceCreation = null;	
		}		
	}
	
	/**
	 * Returns true when, inside the method that encloses the creation, the child test class
	 * variable is declared with an initializer and is assigned again. Example: `CoffeeMaker cm =
	 * new CoffeeMaker(); cm = new CoffeeMaker();`. A creation found under a type declaration gives
	 * false, and any other parent throws.
	 */
	public boolean assignedToVariableCreatedMultipleTimes() {
		ASTNode creationParentNode = MethodCallHierarchy.findParentNode(this.childTestClassInstanceCreation);
		// A one-element array lets the anonymous visitor write the result.
		boolean[] createdMultipleTimes = new boolean[1];
		ASTVisitor visitor = new ASTVisitor() {
			private ClassInstanceCreation creation = childTestClassInstanceCreation;
			public boolean visit(Assignment assignment) {
				if (assignment.getLeftHandSide().getNodeType() == ASTNode.SIMPLE_NAME) {
					SimpleName name = (SimpleName)assignment.getLeftHandSide();
					ASTNode declaration = ((CompilationUnit)creation.getRoot()).findDeclaringNode(name.resolveBinding().getKey());
					// An inherited field or a parameter has no fragment here, and neither is the
					// child test class variable.
					if (!(declaration instanceof VariableDeclarationFragment) || childTestClassVariableDeclarationFragment == null) {
						return true;
					}
					VariableDeclarationFragment fragment = (VariableDeclarationFragment) declaration;
					// ASTNode.equals compares identity, so this excludes only the very node that
					// is the initializer.
					if (fragment.getInitializer() != null) {
						if (fragment.resolveBinding().getKey().equals(childTestClassVariableDeclarationFragment.resolveBinding().getKey())
						&& !fragment.getInitializer().equals(assignment.getRightHandSide())) {
							createdMultipleTimes[0] = true;
						}
					}
				}
				return true;
			}
		};
		
		switch (creationParentNode.getNodeType()) {

		case ASTNode.METHOD_DECLARATION:
			MethodDeclaration methodDeclaration = (MethodDeclaration)creationParentNode;
			methodDeclaration.accept(visitor);
			break;
			
		case ASTNode.TYPE_DECLARATION:
			
			break;
		default:
			throw new IllegalArgumentException("Cannot handle creation parent node type: " + creationParentNode.getClass() + ", " + creationParentNode);
		}
		
		return createdMultipleTimes[0];
	}
	private void convertFieldToVariableDeclarationBlock() {
		ConvertConstructorBlockService service = new ConvertConstructorBlockService(this.fieldToVariableDeclarationBlock);
		service.convertFieldToVariableDeclarationBlock();
	}
	private void convertConstructorBlock() {
		ConvertConstructorBlockService service = new ConvertConstructorBlockService(this.constructorBlock);
		service.convertConstructorBlock();
	}
	private boolean calledSuperConstructor() {
		boolean[] called = new boolean[1];
		ASTVisitor visitor = new ASTVisitor() {
			public boolean visit(SuperConstructorInvocation invocation) {
				called[0] = true;
				return true;
			}
		};
		// Without a constructor declaration there is nothing to scan, so no super call is assumed.
		if (this.constructorMethodDeclaration == null) {
			return false;
		}
		this.constructorMethodDeclaration.accept(visitor);
		return called[0];
		
	}
	/**
	 * Returns true only for an assignment to a simple name whose declaring fragment in this unit
	 * has an initializer other than the assigned expression. A declaration initializer, whether
	 * local or field, and a field access on the left side give false. Example: in `CoffeeMaker cm
	 * = new CoffeeMaker(); cm = new CoffeeMaker();` the second creation gives true.
	 */
	private boolean hasBeenAssignedToVariable() {
		ClassInstanceCreation creation = getClassInstanceCreation();
		ASTNode parentNode = creation.getParent();
		if (parentNode.getNodeType() == ASTNode.VARIABLE_DECLARATION_FRAGMENT) {
			VariableDeclarationFragment fragment = (VariableDeclarationFragment)parentNode;
			if (fragment.getParent().getNodeType() == ASTNode.FIELD_DECLARATION) {
				return false;
			}
		} else if (parentNode.getNodeType() == ASTNode.ASSIGNMENT) {
			Assignment assignment = (Assignment)parentNode;
			if (assignment.getLeftHandSide().getNodeType() == ASTNode.SIMPLE_NAME) {
				SimpleName name = (SimpleName)assignment.getLeftHandSide();
				ASTNode declaration = ((CompilationUnit)creation.getRoot()).findDeclaringNode(name.resolveBinding().getKey());
				// An inherited field or a parameter has no initializer in this unit.
				if (!(declaration instanceof VariableDeclarationFragment)) {
					return false;
				}
				VariableDeclarationFragment fragment = (VariableDeclarationFragment) declaration;
				if (fragment.getInitializer() == null) {
					return false;
				}
				return !fragment.getInitializer().equals(assignment.getRightHandSide());
			}
		}
		return false;
	}

	public Block mainBlock() {
		return this.mainBlock;
	}
	
	public Block getConstructorBlock() {
		return this.constructorBlock;
	}
	
	/**
	 * Prints only the assembled mainBlock, not the other blocks.
	 */
	@Override
	public String toString() {
		return this.mainBlock.toString();
	}
	
	@Override
	public int refactorContentType() {
		return INLINE_REFACTOR_CONTENT;
	}
}
