/*
 * Finds where instances of a class are created and turns each creation into rewrite units. The
 * public collectors ask the Eclipse call hierarchy for the callers of the type's constructors, or
 * of the anonymous class element. Each caller member is resolved to the method or type declaration
 * that encloses it in its compilation unit, and that node is walked for creations of the type.
 * Method-level and type-level units take their ASTRewrite from the shared controller, which is
 * also handed to every auxiliary unit. A separate count per compilation unit is exposed through
 * getAndIncrement, and the collectors never touch it.
 */
package ixtatro.astRewrite;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ixtatro.ast.utility.MethodCallHierarchy;
import ixtatro.astRewrite.services.ASTRewriteControl;
import ixtatro.entity.AnonymousClassEntity;
import ixtatro.entity.ChildClassEntity;
import ixtatro.entity.TypeEntity;
import ixtatro.visitor.MethodVisitor;
import ixtatro.visitor.NodeLocator;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.core.Initializer;
import org.eclipse.jdt.internal.core.LambdaMethod;
import org.eclipse.jdt.internal.core.ResolvedSourceField;
import org.eclipse.jdt.internal.core.ResolvedSourceMethod;
import org.eclipse.jdt.internal.core.SourceField;
import org.eclipse.jdt.internal.core.SourceMethod;
import org.eclipse.jdt.internal.corext.callhierarchy.CallHierarchy;
import org.eclipse.jdt.internal.corext.callhierarchy.MethodWrapper;

public class CollectRewriteUnits {
	/**
	 * Shared source of ASTRewrite instances, asked once per parent node and passed on to each
	 * auxiliary unit.
	 */
	ASTRewriteControl controller;
	/**
	 * Running count per compilation unit key; a unit with no entry counts as zero.
	 */
	Map<CompilationUnit, Integer> mockMethodCounter;

	public CollectRewriteUnits(ASTRewriteControl controller) {
		this.controller = controller;
		this.mockMethodCounter = new HashMap<CompilationUnit, Integer>();
	}

	public ASTRewriteControl getController() {
		return controller;
	}

	/**
	 * Stores the incremented count and returns the new value, so the first call for a unit returns
	 * 1 and the second returns 2; pre holds the value from before the put, and null means the unit
	 * had no entry yet.
	 */
	public int getAndIncrement(CompilationUnit compilationUnit) {
		Integer pre = mockMethodCounter.put(compilationUnit,
				mockMethodCounter.getOrDefault(compilationUnit, 0) + 1);
		return pre == null ? 1 : pre + 1;
	}

	public Set<ASTRewriteUnit> collectASTRewriteUnits(TypeEntity typeEntity)
			throws Exception {

		typeEntity.convertPrivateMethodDeclaration();
		// A TreeSet with no comparator orders and deduplicates units by ASTRewriteUnit's natural
		// ordering, so compareTo decides which units from different callers count as the same.
		Set<ASTRewriteUnit> units = new TreeSet<ASTRewriteUnit>();
		Set<IMember> constructorCreationLocations = collectConstructorCreationLocations(
				typeEntity);
		// The JDT element class of each caller decides how its enclosing node is found; the
		// resolved and lambda classes are tested before SourceMethod and SourceField, which they
		// extend, so the generic branches do not catch them first.
		for (IMember member : constructorCreationLocations) {
			CompilationUnit cu = MethodCallHierarchy.getCompilationUnit(
					typeEntity.typeRoot().getJavaProject(), member);
			if (member instanceof ResolvedSourceMethod) {
				MethodDeclaration parentMethodDeclarationNode = (MethodDeclaration) cu
						.findDeclaringNode(((ResolvedSourceMethod) member)
								.getKey());
				// When lookup by binding key finds no declaring node in this tree, NodeLocator
				// searches the tree for the same key instead.
				if (parentMethodDeclarationNode == null) {
					parentMethodDeclarationNode = (MethodDeclaration) new NodeLocator<>(
							cu).findNode(((ResolvedSourceMethod) member)
									.getKey());
				}
				units.addAll(collectASTRewriteUnits(typeEntity, cu,
						parentMethodDeclarationNode));
			} else if (member instanceof LambdaMethod) {
				LambdaMethod lambdaMethod = (LambdaMethod) member;
				LambdaExpression lambdaExpression = (LambdaExpression) lambdaMethod
						.findNode(cu);
				ASTNode parentNode = MethodCallHierarchy
						.findParentNode(lambdaExpression);
				units.addAll(collectASTRewriteUnits(typeEntity, cu,
						parentNode));
			} else if (member instanceof ResolvedSourceField) {
				ResolvedSourceField field = (ResolvedSourceField) member;
				FieldDeclaration fieldDeclaration = (FieldDeclaration) field
						.findNode(cu);
				ASTNode parentNode = MethodCallHierarchy
						.findParentNode(fieldDeclaration);
				units.addAll(collectASTRewriteUnits(typeEntity, cu,
						parentNode));
			} else if (member instanceof Initializer) {
				Initializer initializer = (Initializer) member;
				ASTNode parentNode = MethodCallHierarchy
						.findParentNode(initializer.findNode(cu));
				units.addAll(collectASTRewriteUnits(typeEntity, cu,
						parentNode));
			} else if (member instanceof SourceMethod) {
				SourceMethod sourceMethod = (SourceMethod) member;
				ASTNode parentNode = MethodCallHierarchy
						.findParentNode(sourceMethod.findNode(cu));
				units.addAll(collectASTRewriteUnits(typeEntity, cu,
						parentNode));
			} else if (member instanceof SourceField) {
				SourceField sourceField = (SourceField) member;
				ASTNode parentNode = MethodCallHierarchy
						.findParentNode(sourceField.findNode(cu));
				units.addAll(collectASTRewriteUnits(typeEntity, cu,
						parentNode));
			} else {
				// Any other kind of caller stops the whole collection, with the member's class and
				// the member itself in the message.
				throw new Exception(
						new StringBuilder("Cannot solve member type: ")
								.append(member.getClass()).append(", \n")
								.append(member).toString());
			}
		}
		return units;

	}

	/**
	 * Produces one auxiliary unit for the compilation unit that declares the type and one for each
	 * compilation unit that holds a caller of its constructors; the HashSet merges these only as
	 * far as AuxiliaryRewriteUnit's equals and hashCode allow.
	 */
	public Set<AuxiliaryRewriteUnit> collectAuxiliaryRewriteUnits(
			TypeEntity childClassEntity) throws Exception {
		Set<AuxiliaryRewriteUnit> units = new HashSet<AuxiliaryRewriteUnit>();
		Set<IMember> constructorCreationLocations = collectConstructorCreationLocations(
				childClassEntity);
		// The declaring unit comes from the Java element behind the type's binding, so it is added
		// even when nothing calls the constructors.
		units.add(new AuxiliaryRewriteUnit(childClassEntity,
				MethodCallHierarchy.getCompilationUnit(
						childClassEntity.typeRoot().getJavaProject(),
						(IMember) (childClassEntity.typeDeclarationBinding()
								.getJavaElement())),
				controller));
		for (IMember member : constructorCreationLocations) {
			CompilationUnit cu = MethodCallHierarchy.getCompilationUnit(
					childClassEntity.typeRoot().getJavaProject(), member);
			AuxiliaryRewriteUnit unit = new AuxiliaryRewriteUnit(
					childClassEntity, cu, controller);
			units.add(unit);
		}
		return units;

	}

	/**
	 * Walks node with a MethodVisitor built from the type's binding and returns the creations it
	 * gathered; callers treat each returned creation as one of this type.
	 */
	private List<ClassInstanceCreation> getConstructorCreations(
			TypeEntity typeEntity, ASTNode node) {
		MethodVisitor visitor = new MethodVisitor(
				typeEntity.typeDeclarationBinding());
		node.accept(visitor);
		return visitor.creations();
	}

	/**
	 * Builds one auxiliary unit per creation found under parentNode, each tied to the compilation
	 * unit at the root of that creation's tree.
	 */
	private Set<AuxiliaryRewriteUnit> collectAuxiliaryRewriteUnits(
			TypeEntity childClassEntity, CompilationUnit compilationUnit,
			ASTNode parentNode) throws Exception {
		Set<AuxiliaryRewriteUnit> units = new HashSet<>();
		for (ClassInstanceCreation creation : getConstructorCreations(
				childClassEntity, parentNode)) {
			units.add(new AuxiliaryRewriteUnit(childClassEntity,
					(CompilationUnit) creation.getRoot(), controller));
		}
		return units;
	}

	/**
	 * Creates one rewrite unit per creation found under parentNode and picks the unit class from
	 * the parent's node type.
	 */
	private Set<ASTRewriteUnit> collectASTRewriteUnits(TypeEntity typeEntity,
			CompilationUnit compilationUnit, ASTNode parentNode)
			throws Exception {
		Set<ASTRewriteUnit> units = new HashSet<>();
		for (ClassInstanceCreation creation : getConstructorCreations(
				typeEntity, parentNode)) {
			// The parent type is checked inside the loop, so an unsupported parent throws only
			// when it contains a creation; with no creations the result is simply empty.
			switch (parentNode.getNodeType()) {
			case ASTNode.METHOD_DECLARATION:
				// Every unit under the same parent node gets its ASTRewrite from the controller
				// for that node.
				MethodASTRewriteUnit methodUnit = new MethodASTRewriteUnit(
						typeEntity, compilationUnit, creation,
						(MethodDeclaration) parentNode,
						controller.getASTRewrite(parentNode));
				units.add(methodUnit);
				break;
			case ASTNode.TYPE_DECLARATION:
				TypeDeclaration typeDeclaration = (TypeDeclaration) parentNode;
				units.add(new TypeASTRewriteUnit(typeEntity, compilationUnit,
						creation, (TypeDeclaration) parentNode,
						controller.getASTRewrite(typeDeclaration)));
				break;
			default:
				throw new Exception(
						new StringBuilder("Cannot solve parent creation type: ")
								.append(parentNode.getClass())
								.append(parentNode).toString());
			}
		}
		return units;
	}

	/**
	 * Gathers each member that calls one of the type's constructors; the HashSet keeps a caller
	 * reached through several constructors only once.
	 */
	private Set<IMember> collectConstructorCreationLocations(
			TypeEntity childClassEntity) {
		Set<IMember> creationLocations = new HashSet<>();
		CallHierarchy callHierarchy = CallHierarchy.getDefault();
		IMember[] members = null;
		// Named classes use their constructor methods as call targets; any other entity is cast to
		// AnonymousClassEntity and uses the anonymous class's own Java element, so a different
		// TypeEntity subtype fails with a ClassCastException.
		if (childClassEntity instanceof ChildClassEntity) {
			members = MethodCallHierarchy.getConstructorMethods(
					((ChildClassEntity) childClassEntity).typeDeclaration());
		} else {
			members = new IMember[] { (IMember) ((AnonymousClassEntity) childClassEntity)
					.anonymousClassDeclaration().resolveBinding()
					.getJavaElement() };
		}
		// Calls for each root are computed with a NullProgressMonitor, so the search reports no
		// progress and cannot be cancelled.
		for (MethodWrapper methodWrapper : callHierarchy
				.getCallerRoots(members)) {
			Set<IMember> callers = MethodCallHierarchy
					.getCallers(methodWrapper.getCalls(new NullProgressMonitor()));
			creationLocations.addAll(callers);
		}
		return creationLocations;
	}

}
