/*
 * Decides whether the class held in the shared typeEntity, a named class or an anonymous class,
 * qualifies, and records on it the reason why or why not. checkQualification runs a fixed chain of
 * checks. Each check may clear qualification and write a FixedReturnUnqualifiedReason, and most
 * checks run only while the class is still qualified. The checks find callers through the JDT call
 * hierarchy and walk ASTs with visitors. Creation and field-usage checks fill
 * constructorCreationMethods, testChildClassInstanceCreation and newFieldsUsage, which
 * classifyEachRefactorType reads later. Direct subtypes are queued with the reason reached so far,
 * setParentReason lets a caller pass a parent's reason down, and clean resets per-run state so one
 * instance can be reused.
 */
package ixtatro.opportunities.detector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import ixtatro.ast.utility.MethodCallHierarchy;
import ixtatro.entity.AnonymousClassEntity;
import ixtatro.entity.ChildClassEntity;
import ixtatro.entity.ConstructorEntity;
import ixtatro.entity.MethodEntity;
import ixtatro.entity.MethodInvocationEntity;
import ixtatro.entity.NewMethodEntity;
import ixtatro.entity.OverriddenMethodEntity;
import ixtatro.entity.TypeEntity;
import ixtatro.ui.utility.ASTNodeUtility;
import ixtatro.ui.utility.CompilationUnitParser;
import ixtatro.ui.utility.Pair;
import ixtatro.visitor.IterableCreationVisitor;
import ixtatro.visitor.MethodVisitor;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.internal.core.Initializer;
import org.eclipse.jdt.internal.core.LambdaMethod;
import org.eclipse.jdt.internal.core.ResolvedSourceField;
import org.eclipse.jdt.internal.core.ResolvedSourceMethod;
import org.eclipse.jdt.internal.core.ResolvedSourceType;
import org.eclipse.jdt.internal.core.SourceField;
import org.eclipse.jdt.internal.core.SourceMethod;
import org.eclipse.jdt.internal.core.SourceType;
import org.eclipse.jdt.internal.corext.callhierarchy.CallHierarchy;
import org.eclipse.jdt.internal.corext.callhierarchy.MethodWrapper;

public class FixedReturnDetector extends AbstractDetector {
	/**
	 * Lower-case words. A new method referenced from another class whose camel-case name contains
	 * any of these words skips the final caller search in testClassContainsNewFunctionalMethods.
	 */
	public static final Set<String> setGetMethodKeywords = new HashSet<>(
			Arrays.asList("get", "set", "is", "add", "remove", "reset"));
	private static final Set<String> nonFunctionalParameterAnnotations = new HashSet<>(
			Arrays.asList("nullable", "deprecated", "suppresswarnings"));
	/**
	 * Starts true, and any failing check sets it false; checkQualification returns its final
	 * value.
	 */
	private boolean qualification;
	/**
	 * Set by variableDetector when an overridden method's body names one of its parameters; read
	 * through usedParameter.
	 */
	private boolean useParameter;
	/**
	 * The constructor does not assign this; clean and setParentReason do, and each check
	 * overwrites it when it fails.
	 */
	private FixedReturnUnqualifiedReason reason;
	/**
	 * Members that call the class's constructors. testCreatedInsideOfTestClass and
	 * noTestClassCreation both add to this one set, so a caller found by both is held once.
	 */
	private Set<IMember> constructorCreationMethods;
	/**
	 * Fully qualified annotation types that testMethodContainsAnnotations accepts on methods and
	 * constructors; any other annotation type disqualifies.
	 */
	private static final Set<String> qualifiedAnnotations = new HashSet<>(Arrays.asList("java.lang.Override",
			"java.lang.Deprecated", "java.lang.SuppressWarnings"));
	/**
	 * Pairs of each direct subtype's declaration node with the reason held when
	 * containSubchildClasses ran.
	 */
	private Queue<Pair<ASTNode, FixedReturnUnqualifiedReason>> subclasses = new ArrayDeque<>();
	private FixedReturnUnqualifiedReason parentReason = FixedReturnUnqualifiedReason.fixedBehaviorClass;
	/**
	 * Set to true when a field of the class is referenced from a member outside the class and its
	 * enclosing child-class entities.
	 */
	private boolean newFieldsUsedOutsideOfTestClass;
	/**
	 * Set when noTestClassCreation counts more than one member that creates the class.
	 */
	private boolean testClassIsCreatedMultipleTimes;
	/**
	 * Replaced by the MethodVisitor's creation list in noTestClassCreation, then handed to
	 * ComputeClassInstanceCreationProperty.
	 */
	private List<ClassInstanceCreation> testChildClassInstanceCreation;
	/**
	 * Maps each field fragment declared by the class to the AST nodes of the fields, methods and
	 * lambdas that reference it.
	 */
	private Map<VariableDeclarationFragment, Set<ASTNode>> newFieldsUsage;

	/**
	 * Starts qualified with empty collections; parentReason gets its value from its initializer.
	 */
	public FixedReturnDetector() {
		qualification = true;
		constructorCreationMethods = new HashSet<>();
		testChildClassInstanceCreation = new ArrayList<>();
		newFieldsUsage = new HashMap<>();
	}

	/**
	 * Returns the live queue. clean swaps in a new queue rather than emptying this one.
	 */
	public Queue<Pair<ASTNode, FixedReturnUnqualifiedReason>> subclasses() {
		return subclasses;
	}

	public boolean usedParameter() {
		return useParameter;
	}

	/**
	 * noClassCreation, testClassIsAbstract and testClassCreatedAsFinal are not passed down. Any
	 * other reason is copied into both parentReason and reason. Any reason other than
	 * fixedBehaviorClass disqualifies: passing overrideProtectedMethods makes checkQualification
	 * skip every guarded check and report that reason.
	 */
	public void setParentReason(FixedReturnUnqualifiedReason reason) {
		if (reason == FixedReturnUnqualifiedReason.noClassCreation
				|| reason == FixedReturnUnqualifiedReason.testClassIsAbstract
				|| reason == FixedReturnUnqualifiedReason.testClassCreatedAsFinal) {
			return;
		}
		parentReason = reason;
		this.reason = reason;
		if (parentReason != FixedReturnUnqualifiedReason.fixedBehaviorClass) {
			qualification = false;
		}
	}

	public FixedReturnUnqualifiedReason reason() {
		return reason;
	}

	/**
	 * The guards mean the first failing check usually decides the reason. containSubchildClasses
	 * and variableDetector run even after a failure. The first queues subtypes with whatever
	 * reason stands. The second can itself disqualify and overwrite an earlier reason.
	 * classifyEachRefactorType reads the collections that noTestClassCreation and the field-usage
	 * check build, so it must stay after them.
	 */
	@Override
	public boolean checkQualification() {
		try {
			inheritSingleClass();
			if (qualification) {
				testCreatedInsideOfTestClass();
			}
			if (qualification) {
				testClassContainsAnnotations();
			}
			if (qualification) {
				parameterContainsAnnotations();
			}
			if (qualification) {
				overrideEqualsHashCodeMethods();
			}
			if (qualification) {
				testClassExtendsItselfAsGenericType();
			}
			if (qualification) {
				testClassFieldsContainsAnnotations();
			}
			if (qualification) {
				overrideNonPublicMethods();
			}
			if (qualification) {
				testClassContainsNewMethodsAndUsedInDifferentMethodsRatherThanCreation();
			}
			if (qualification) {
				testClassContainsNewFieldsAndCreatedInIterableClasses();
			}
			if (qualification) {
				testClassContainsNewFieldsAndUsedInDifferentMethodsRatherThanCreation();
			}
			if (qualification) {
				testClassOverridesFinalMethods();
			}
			if (qualification) {
				testMethodContainsAnnotations();
			}

			if (qualification) {
				// Needed before classifyEachRefactorType, because this check supplies
				// testChildClassInstanceCreation.
				noTestClassCreation();
			}
			if (qualification) {
				testClassContainsNewFunctionalMethods();
			}
			// Not guarded: subtypes are queued, and parameter use is recorded, even for a class
			// already disqualified.
			containSubchildClasses();
			variableDetector();

			if (qualification) {
				classifyEachRefactorType();
			}
			
			if (qualification) {
				// Runs only while still qualified. It changes only the label, so the two checks
				// after it can still disqualify.
				notContainOverriddenMethods();
			}

			if (qualification) {
				testClassContainsInnerClasses();
			}

			if (qualification) {
				testClassIsAbstract();
			}
			// The reason is attached to the entity so it can be read after the run, whether the
			// class qualified or not.
			typeEntity.setQualifier(reason());
		} catch (Exception e1) {
			e1.printStackTrace();
			// A check that failed leaves the class unqualified, with the reason it had reached.
			qualification = false;
			// Only the two reasons a passing run can hold are replaced by detectionFailed. A
			// reason already written by an earlier failing check is kept.
			if (reason == FixedReturnUnqualifiedReason.fixedBehaviorClass || reason == FixedReturnUnqualifiedReason.dummyClass) {
				reason = FixedReturnUnqualifiedReason.detectionFailed;
			}
			typeEntity.setQualifier(reason());
		}
		return qualification;
	}

	/**
	 * Builds one creation property for each creation the visitor found, combined with the recorded
	 * field usage, and stores each property on the entity under its creation node. The service's
	 * static-field finding then disqualifies.
	 */
	private void classifyEachRefactorType() {
		ComputeClassInstanceCreationProperty service = new ComputeClassInstanceCreationProperty(
				testChildClassInstanceCreation, newFieldsUsage, typeEntity);
		for (ClassInstanceCreationProperty property : service.getCreationPropertyList()) {
			typeEntity.setClassInstanceCreationProperty(property.getCreation(), property);
		}

		if (service.staticFieldUsedOutsideOfTestClass()) {
			this.qualification = false;
			this.reason = FixedReturnUnqualifiedReason.newFiledsUsedOutsideOfCreation;
		}

	}

	private void testClassDefinesAsMethodInnerClassUsesLocalVariable() {
		ASTVisitor visitor = new ASTVisitor() {
			@Override
			public boolean visit(final SimpleName name) {
				if (name.resolveBinding().getKind() == IBinding.VARIABLE) {
					IVariableBinding variable = (IVariableBinding) name.resolveBinding();
					if (variable.isField() || variable.isParameter()) {
						return true;
					}
					// local variables, need to check where does it come from
					if (!variable.getDeclaringMethod().getMethodDeclaration().getDeclaringClass().getKey()
							.equals(typeEntity.typeDeclarationBinding().getKey())) {
						reason = FixedReturnUnqualifiedReason.testClassUsesLocalVariables;
						qualification = false;
					}
				}
				return true;
			}
		};

		if (typeEntity.getEntityType() == TypeEntity.ANONYMOUS_CLASS_ENTITY && typeEntity.typeDeclarationBinding().isNested()
				&& ((AnonymousClassEntity) typeEntity).anonymousClassDeclaration().getParent().getParent()
						.getNodeType() == ASTNode.ASSIGNMENT) {
			((AnonymousClassEntity) typeEntity).anonymousClassDeclaration().accept(visitor);
		} else if (typeEntity.getEntityType() == TypeEntity.CHILD_CLASS_ENTITY && typeEntity.typeDeclarationBinding().isNested()
				&& ((ChildClassEntity) typeEntity).typeDeclaration().getParent().getParent()
						.getNodeType() == ASTNode.BLOCK) {
			((ChildClassEntity) typeEntity).typeDeclaration().accept(visitor);
		}
	}

	/**
	 * Two cases disqualify: a member type with neither a superclass nor interfaces, and a member
	 * type whose generic declaration key differs from this class's key. The loop does not stop
	 * early, and both cases write the same reason.
	 */
	private void testClassContainsInnerClasses() {
		if (typeEntity.typeDeclarationBinding().getDeclaredTypes().length == 0) {
			return;
		}
		for (ITypeBinding subClass : typeEntity.typeDeclarationBinding().getDeclaredTypes()) {
			if (subClass.getSuperclass() == null && subClass.getInterfaces().length == 0) {
				qualification = false;
				reason = FixedReturnUnqualifiedReason.testClassContainsInnerClass;
			}

			if (!subClass.getTypeDeclaration().getKey().equals(typeEntity.typeDeclarationBinding().getKey())) {
				qualification = false;
				reason = FixedReturnUnqualifiedReason.testClassContainsInnerClass;
			}
		}
	}

	private void testClassFieldsContainsAnnotations() {
		for (VariableDeclarationFragment variableDeclarationFragment : typeEntity.fieldDeclarations()) {
			if (!(variableDeclarationFragment.getParent() instanceof FieldDeclaration)) {
				continue;
			}
			FieldDeclaration fieldDeclaration = (FieldDeclaration) variableDeclarationFragment.getParent();
			if (fieldDeclaration.modifiers().isEmpty()) {
				continue;
			}
			for (Object modifier : fieldDeclaration.modifiers()) {
				if (modifier instanceof NormalAnnotation) {
					qualification = false;
					reason = FixedReturnUnqualifiedReason.newFieldsContainAnnotations;
					return;
				}
				if (modifier instanceof SingleMemberAnnotation) {
					qualification = false;
					reason = FixedReturnUnqualifiedReason.newFieldsContainAnnotations;
					return;
				}
			}
		}
	}

	/**
	 * Named classes only. The class is disqualified when it appears as a type argument of its
	 * superclass or of any interface, for example class Node extends Base<Node> or implements
	 * Comparable<Node>. Matching is by binding key, so the same type is found however it is
	 * written.
	 */
	private void testClassExtendsItselfAsGenericType() {
		if (typeEntity instanceof AnonymousClassEntity) {
			return;
		}
		TypeDeclaration typeDeclaration = ((ChildClassEntity) typeEntity).typeDeclaration();
		if (typeDeclaration.getSuperclassType() != null) {
			for (ITypeBinding type : typeDeclaration.getSuperclassType().resolveBinding().getTypeArguments()) {
				if (type.getKey().equals(typeDeclaration.resolveBinding().getKey())) {
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testClassExtendsGenericTypeOfItself;
				}
			}

		}
		for (Object interfaceType : typeDeclaration.superInterfaceTypes()) {
			for (ITypeBinding type : ((Type) interfaceType).resolveBinding().getTypeArguments()) {
				if (type.getKey().equals(typeDeclaration.resolveBinding().getKey())) {
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testClassExtendsGenericTypeOfItself;
				}
			}

		}
	}

	/**
	 * Private methods count as internal at once. Otherwise each call-hierarchy caller that is a
	 * ResolvedSourceMethod is mapped to its enclosing TypeDeclaration, and a class other than the
	 * method's own gives true. Field callers and other member kinds are not examined in that loop.
	 * After it, the entity's own invocation records are checked the same way.
	 */
	private boolean functionHasReferredExternally(MethodEntity method) {
		if ((method.methodDeclaration().resolveBinding().getModifiers() & Modifier.PRIVATE) != 0) {
			return false;
		}
		CallHierarchy callHierarchy = CallHierarchy.getDefault();
		IMember[] members = { (IMember) method.methodDeclaration().resolveBinding().getJavaElement() };
		// Search the callers of the method (also constructors!)
		for (MethodWrapper methodWrapper : callHierarchy.getCallerRoots(members)) {
			Set<IMember> callers = MethodCallHierarchy.getCallers(methodWrapper.getCalls(new NullProgressMonitor()));
			for (IMember member : callers) {
				if (member instanceof IField) {
					continue;
				} else if (member instanceof ResolvedSourceMethod) {
					ResolvedSourceMethod sourceMethod = (ResolvedSourceMethod) member;
					// The caller's declaration is looked up by key in the compilation unit of its
					// own project, so callers in other files resolve as well.
					MethodDeclaration methodDeclaration = (MethodDeclaration) MethodCallHierarchy
							.getCompilationUnit(sourceMethod.getJavaProject(), sourceMethod)
							.findDeclaringNode(sourceMethod.getKey());
					if (!method.classEntity().typeDeclarationBinding().equals(
					((TypeDeclaration) ASTNodeUtility.getParentNode(methodDeclaration, ASTNode.TYPE_DECLARATION))
							.resolveBinding())) {
						return true;
					}
				}
			}
		}

		for (MethodInvocationEntity invocation : method.invocations()) {
			if (!invocation.from().classEntity().typeDeclarationBinding()
					.equals(method.classEntity().typeDeclarationBinding())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only new methods referenced from another class are judged. Such a method fails if its body
	 * has more than one statement, or if it has a single control-flow statement. Otherwise a name
	 * with a get/set-style word passes, and any other name fails if the call hierarchy reports any
	 * caller at all.
	 */
	private void testClassContainsNewFunctionalMethods() {
		CallHierarchy callHierarchy = CallHierarchy.getDefault();
		for (MethodEntity method : typeEntity.newMethods()) {
			// First check whether this method has been invoked by other classes
			if (!functionHasReferredExternally(method)) {
				continue;
			}
			// Split the method name into lower-case words to compare with get, set, add, is, ...
			Set<String> words = new HashSet<>();
			String name = method.methodDeclaration().getName().toString();
			StringBuilder sb = new StringBuilder();
			// Each upper-case letter closes the current word and starts a new lower-case one, so
			// getUserName gives get, user and name, and getURL gives get, u, r and l. isready
			// stays one word, isready, and matches no keyword.
			for (char c : name.toCharArray()) {
				if (Character.isUpperCase(c)) {
					words.add(sb.toString());
					sb = new StringBuilder();
					sb.append(Character.toLowerCase(c));
				} else {
					sb.append(c);
				}
			}
			// Keeps the final word, which no later upper-case letter would close.
			if (sb.length() != 0) {
				words.add(sb.toString());
			}

			// There should be only one statement
			if (method.methodDeclaration().getBody().statements().size() > 1) {
				qualification = false;
				reason = FixedReturnUnqualifiedReason.testClassContainsNewFunctionalMethods;
				return;
			}

			// Only methods referenced from another class reach this point. A multi-statement body,
			// or a single for, if, switch, synchronized or try statement, disqualifies even a
			// get/set-like name, because the keyword test comes later.
			// An empty body has no statement to inspect and goes on to the name test.
			List<?> statements = method.methodDeclaration().getBody().statements();
			switch (statements.isEmpty() ? ASTNode.EMPTY_STATEMENT : ((Statement) statements.get(0)).getNodeType()) {
				case ASTNode.FOR_STATEMENT:
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testClassContainsNewFunctionalMethods;
					return;
				case ASTNode.IF_STATEMENT:
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testClassContainsNewFunctionalMethods;
					return;
				case ASTNode.SWITCH_STATEMENT:
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testClassContainsNewFunctionalMethods;
					return;
				case ASTNode.SYNCHRONIZED_STATEMENT:
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testClassContainsNewFunctionalMethods;
					return;
				case ASTNode.TRY_STATEMENT:
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testClassContainsNewFunctionalMethods;
					return;
				default:
					break;
			}

			// A single keyword word is enough: setupAll gives setup and all, which do not match,
			// while addAll gives add and matches.
			if (overlap(words, setGetMethodKeywords)) {
				continue;
			}
			// A method gets here only with a non-keyword name and a body of at most one statement.
			// It passes only when the hierarchy search finds no callers of any kind.
			IMember[] members = { (IMember) (method.methodDeclaration().resolveBinding().getJavaElement()) };

			// Search the callers of the method (also constructors!)
			for (MethodWrapper methodWrapper : callHierarchy.getCallerRoots(members)) {
				Set<IMember> callers = MethodCallHierarchy
						.getCallers(methodWrapper.getCalls(new NullProgressMonitor()));
				if (!callers.isEmpty()) {
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testClassContainsNewFunctionalMethods;
					return;
				}
			}
		}
	}

	/**
	 * True as soon as any element of set1 is in set2; an empty set1 gives false.
	 */
	private boolean overlap(Set<String> set1, Set<String> set2) {
		for (String str : set1) {
			if (set2.contains(str)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	private String findParentTypeDeclarationQualifiedName(IMember member) {
		SourceType iType = (SourceType) member.getAncestor(IJavaElement.TYPE);
		return iType.getFullyQualifiedName();
	}

	/**
	 * Collects the qualified names of the entity and of each parent child-class entity above it.
	 * The member's enclosing source type name, with $ turned into a dot, then matches if it
	 * contains any of those names. For example, p.Outer$Inner becomes p.Outer.Inner, which
	 * contains p.Outer.
	 */
	private boolean classEntityIsSubType(IMember member) {
		SourceType iType = (SourceType) member.getAncestor(IJavaElement.TYPE);
		String localName = iType.getFullyQualifiedName().replace("$", ".");
		Set<String> names = new HashSet<>();

		TypeEntity cur = typeEntity;
		while (cur != null) {
			names.add(cur.typeDeclarationBinding().getQualifiedName());
			cur = cur.getParentChildClassEntity();
		}

		for (String name : names) {
			if (localName.contains(name)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * For each field the class declares, every method that references it is visited by one shared
	 * IterableCreationVisitor. When the visitor reports that the class is created in an iterable
	 * class, the class is disqualified and the loops continue.
	 */
	private void testClassContainsNewFieldsAndCreatedInIterableClasses() {
		CallHierarchy callHierarchy = CallHierarchy.getDefault();
		IterableCreationVisitor visitor = new IterableCreationVisitor(typeEntity.typeDeclarationBinding());
		for (VariableDeclarationFragment variableDeclarationFragment : typeEntity.fieldDeclarations()) {
			// check whether declaring class is the test class, otherwise just skip
			if (!variableDeclarationFragment.resolveBinding().getDeclaringClass().getKey()
					.equals(typeEntity.typeDeclarationBinding().getKey())) {
				continue;
			}

			IMember[] members = { (IMember) variableDeclarationFragment.resolveBinding().getJavaElement() };

			for (MethodWrapper methodWrapper : callHierarchy.getCallerRoots(members)) {
				for (IMember member : MethodCallHierarchy
						.getCallers(methodWrapper.getCalls(new NullProgressMonitor()))) {
					CompilationUnit compilationUnit = CompilationUnitParser.parse(member);
					if (member instanceof ResolvedSourceMethod) {
						ResolvedSourceMethod resolvedSourceMethod = (ResolvedSourceMethod) member;
						resolvedSourceMethod.findNode(compilationUnit).accept(visitor);
						if (visitor.isChildClassCreatedInIterableClass()) {
							qualification = false;
							reason = FixedReturnUnqualifiedReason.newFieldsUsedInBatchProcedure;
						}
					}
				}
			}
		}
		return;
	}

	/**
	 * For each field the class declares, each referencing member is checked in turn. It is first
	 * tested against the class and its enclosing entities, and a static field used outside them
	 * disqualifies. The member's AST node is then recorded in newFieldsUsage. Finally the member
	 * is checked according to its kind: field initializer, method or lambda.
	 */
	private void testClassContainsNewFieldsAndUsedInDifferentMethodsRatherThanCreation() {
		CallHierarchy callHierarchy = CallHierarchy.getDefault();

		for (VariableDeclarationFragment variableDeclarationFragment : typeEntity.fieldDeclarations()) {
			// check whether declaring class is the test class, otherwise just skip
			if (!variableDeclarationFragment.resolveBinding().getDeclaringClass().getKey()
					.equals(typeEntity.typeDeclarationBinding().getKey())) {
				continue;
			}

			IMember[] members = { (IMember) variableDeclarationFragment.resolveBinding().getJavaElement() };
			// Search the callers of the method (also constructors!)
			for (MethodWrapper methodWrapper : callHierarchy.getCallerRoots(members)) {
				for (IMember member : MethodCallHierarchy
						.getCallers(methodWrapper.getCalls(new NullProgressMonitor()))) {
					// The unit parsed here belongs to the caller, and it is the unit in which the
					// caller's node is looked up.
					CompilationUnit compilationUnit = CompilationUnitParser.parse(member);

					// Check whether the caller is the test class's subtype
					if (!classEntityIsSubType(member)) {
						newFieldsUsedOutsideOfTestClass = true;
						// A static field used outside of the test class disqualifies it
						if ((variableDeclarationFragment.resolveBinding().getModifiers() & Modifier.STATIC) != 0) {
							qualification = false;
							reason = FixedReturnUnqualifiedReason.newFiledsUsedOutsideOfCreation;
						}
					}
					if (member instanceof IField) {
						IField field = (IField) member;
						// A field caller whose declaration cannot be found in its own unit aborts
						// detection; checkQualification catches this and marks the run failed.
						if (compilationUnit.findDeclaringNode(field.getKey()) == null) {
							throw new IllegalArgumentException("Cannot find field declaration");
						}
						newFieldsUsage.computeIfAbsent(variableDeclarationFragment, set -> new HashSet<>())
								.add(compilationUnit.findDeclaringNode(field.getKey()));
						continue;
					}
					if (member instanceof ResolvedSourceMethod) {
						newFieldsUsage.computeIfAbsent(variableDeclarationFragment, set -> new HashSet<>())
								.add(((ResolvedSourceMethod) member).findNode(compilationUnit));
						// Is this field used outside of the creation method? If yes, return
						if (!MethodCallHierarchy.checkVariableCreatedInMethod((ResolvedSourceMethod) member,
								variableDeclarationFragment, typeEntity.typeDeclarationBinding())) {
							qualification = false;
							reason = FixedReturnUnqualifiedReason.newFiledsUsedOutsideOfCreation;
							return;
						}
					} else if (member instanceof LambdaMethod) {
						newFieldsUsage.computeIfAbsent(variableDeclarationFragment, set -> new HashSet<>())
								.add(((LambdaMethod) member).findNode(compilationUnit));
						LambdaMethod lambdaMethod = (LambdaMethod) member;
						// Lambda callers are matched by key text. The class key has its trailing
						// semicolon cut, so Lp/Foo; gives Lp/Foo. A declaring-type key Lp/Foo$Bar;
						// splits to Lp/Foo and matches. Lp/Other$Bar; does not match, and a key
						// with no $ at all, such as Lp/Foo;, disqualifies directly.
						if (!lambdaMethod.getDeclaringType().getKey().contains("$")) {
							qualification = false;
							reason = FixedReturnUnqualifiedReason.newFiledsUsedOutsideOfCreation;
						} else {
							String lambdaMethodName = lambdaMethod.getDeclaringType().getKey().split("\\$")[0];
							String typeEntityName = typeEntity.typeDeclarationBinding().getKey().substring(0,
									typeEntity.typeDeclarationBinding().getKey().length() - 1);
							if (!lambdaMethodName.equals(typeEntityName)) {
								qualification = false;
								reason = FixedReturnUnqualifiedReason.newFiledsUsedOutsideOfCreation;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Every caller of each new method that is a source method or a lambda must pass
	 * checkVariableCreatedInMethod. Field callers and other member kinds are not checked. A
	 * failure disqualifies, but the loops keep going.
	 */
	private void testClassContainsNewMethodsAndUsedInDifferentMethodsRatherThanCreation() {
		CallHierarchy callHierarchy = CallHierarchy.getDefault();

		for (NewMethodEntity method : typeEntity.newMethods()) {
			IMember[] members = { (IMember) method.methodDeclaration().resolveBinding().getJavaElement() };
			// Search the callers of the method (also constructors!)
			for (MethodWrapper methodWrapper : callHierarchy.getCallerRoots(members)) {
				for (IMember member : MethodCallHierarchy
						.getCallers(methodWrapper.getCalls(new NullProgressMonitor()))) {

					// Field callers are skipped
					if (member instanceof IField) {
						continue;
					}
					// Is this method used outside of the creation method?
					if (member instanceof ResolvedSourceMethod) {
						if (!MethodCallHierarchy.checkVariableCreatedInMethod((ResolvedSourceMethod) member,
								method.methodDeclaration(), typeEntity.typeDeclarationBinding())) {
							qualification = false;
							reason = FixedReturnUnqualifiedReason.newMethodsUsedOutsideOfCreation;
						}
					} else if (member instanceof LambdaMethod) {
						if (!MethodCallHierarchy.checkVariableCreatedInMethod((LambdaMethod) member,
								method.methodDeclaration(), typeEntity.typeDeclarationBinding())) {
							qualification = false;
							reason = FixedReturnUnqualifiedReason.newMethodsUsedOutsideOfCreation;
						}
					}
				}
			}
		}
	}

	/**
	 * An entity whose overridden declaration cannot be resolved (an empty Optional) is skipped;
	 * the first final overridden method returns.
	 */
	private void testClassOverridesFinalMethods() {
		for (OverriddenMethodEntity method : typeEntity.overriddenMethods()) {
			if (method.overriddenMethodDeclaration().isPresent()
					&& (method.overriddenMethodDeclaration().get().getModifiers()
							& Modifier.FINAL) != 0) {
				qualification = false;
				reason = FixedReturnUnqualifiedReason.testClassOverridesFinalMethods;
				return;
			}
		}
	}

	private void parameterContainsAnnotations() {

		for (MethodEntity method : typeEntity.overriddenMethods()) {
			for (int i = 0; i < method.methodDeclaration().resolveBinding().getParameterTypes().length; i++) {
				for (IAnnotationBinding annotation : method.methodDeclaration().resolveBinding()
						.getParameterAnnotations(i)) {
					if (!nonFunctionalParameterAnnotations.contains(annotation.getName().toLowerCase())) {
						qualification = false;
						reason = FixedReturnUnqualifiedReason.testMethodParameterContainsFunctionalAnnotation;
						return;
					}
				}
			}
		}

		for (MethodEntity method : typeEntity.newMethods()) {
			for (int i = 0; i < method.methodDeclaration().resolveBinding().getParameterTypes().length; i++) {
				for (IAnnotationBinding annotation : method.methodDeclaration().resolveBinding()
						.getParameterAnnotations(i)) {

					if (!nonFunctionalParameterAnnotations.contains(annotation.getName().toLowerCase())) {
						qualification = false;
						reason = FixedReturnUnqualifiedReason.testMethodParameterContainsFunctionalAnnotation;
						return;
					}
				}
			}
		}

		for (MethodEntity method : typeEntity.constructors()) {
			for (int i = 0; i < method.methodDeclaration().resolveBinding().getParameterTypes().length; i++) {
				for (IAnnotationBinding annotation : method.methodDeclaration().resolveBinding()
						.getParameterAnnotations(i)) {
					if (!nonFunctionalParameterAnnotations.contains(annotation.getName().toLowerCase())) {
						qualification = false;
						reason = FixedReturnUnqualifiedReason.testMethodParameterContainsFunctionalAnnotation;
						return;
					}
				}
			}
		}
	}

	/**
	 * Each direct subtype from the JDT type hierarchy is located as a declaration node in its
	 * compilation unit and queued with the current reason. A JavaModelException is printed and not
	 * rethrown, so checkQualification goes on.
	 */
	private void containSubchildClasses() {
		IType type = (IType) typeEntity.typeDeclarationBinding().getJavaElement();
		try {
			ResolvedSourceType st;
			if (type.newTypeHierarchy(null).getSubtypes(type).length > 0) {
				for (IType subtype : type.newTypeHierarchy(null).getSubtypes(type)) {
					st = (ResolvedSourceType) subtype;
					CompilationUnit compilationUnit = MethodCallHierarchy
							.getCompilationUnit(typeEntity.typeRoot().getJavaProject(), st);
					ASTNode node = compilationUnit.findDeclaringNode(st.getKey());
					subclasses.add(Pair.of(node, reason));
				}
			}

		} catch (JavaModelException e) {
			e.printStackTrace();
		}
	}

	private void testClassContainsAnnotations() {
		if (typeEntity instanceof AnonymousClassEntity) {
			return;
		}
		TypeDeclaration typeDeclaration = ((ChildClassEntity) typeEntity).typeDeclaration();
		List<?> modifiers = typeDeclaration.modifiers();
		for (Object extendModifier : modifiers) {
			if (extendModifier instanceof IExtendedModifier && ((IExtendedModifier) extendModifier).isAnnotation()) {
				if (extendModifier instanceof MarkerAnnotation) {
					MarkerAnnotation annotation = (MarkerAnnotation) extendModifier;
					if (nonFunctionalParameterAnnotations.contains(annotation.resolveAnnotationBinding().getName().toLowerCase())) {
						continue;
					}
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testClassContainsSpecialAnnotation;
				} else if (extendModifier instanceof SingleMemberAnnotation) {
					SingleMemberAnnotation annotation = (SingleMemberAnnotation) extendModifier;
					if (nonFunctionalParameterAnnotations.contains(annotation.resolveAnnotationBinding().getName().toLowerCase())) {
						continue;
					}
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testClassContainsSpecialAnnotation;
				} else {
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testClassContainsSpecialAnnotation;
				}
			}
		}
	}

	/**
	 * && binds tighter than ||. implements A, B fails, and extends X implements A fails; extends X
	 * alone or implements A alone passes.
	 */
	private void inheritSingleClass() {
		if (typeEntity.interfaces().size() > 1
				|| typeEntity.extension().isPresent() && typeEntity.interfaces().size() > 0) {
			qualification = false;
			reason = FixedReturnUnqualifiedReason.testClassinheritMultipleClasses;
		}
	}

	/**
	 * Matches by name only, so an overload such as equals(Foo) disqualifies too.
	 */
	private void overrideEqualsHashCodeMethods() {
		Iterator<OverriddenMethodEntity> iterator = typeEntity.overriddenMethods().iterator();
		while (iterator.hasNext()) {
			OverriddenMethodEntity methodEntity = iterator.next();
			if (methodEntity.methodDeclaration().getName().toString().equals("equals")
					|| methodEntity.methodDeclaration().getName().toString().equals("hashCode")) {
				qualification = false;
				reason = FixedReturnUnqualifiedReason.overrideHashCodeOrEqualsMethod;
				break;
			}
		}
	}

	/**
	 * Reached only while qualified. A class with no overridden methods keeps qualification but is
	 * labelled dummyClass.
	 */
	private void notContainOverriddenMethods() {
		if (typeEntity.overriddenMethods().isEmpty()) {
			qualification = true;
			reason = FixedReturnUnqualifiedReason.dummyClass;
		}
	}

	@SuppressWarnings("unused")
	private void testMethodContainsGenericType() {
		for (OverriddenMethodEntity overridden : typeEntity.overriddenMethods()) {
			if (overridden.methodDeclaration().resolveBinding().isGenericMethod()) {
				qualification = false;
				reason = FixedReturnUnqualifiedReason.testMethodReturnGenericType;
				return;
			}
		}

		for (NewMethodEntity method : typeEntity.newMethods()) {
			if (method.methodDeclaration().resolveBinding().isGenericMethod()) {
				qualification = false;
				reason = FixedReturnUnqualifiedReason.testMethodReturnGenericType;
				return;
			}
		}
	}

	/**
	 * True when the body calls a protected method that the super production class declares, from a
	 * package other than the class's own. Declarations are compared by the generic declaration's
	 * key. The one-element array lets the anonymous visitor hand back its result, and the walk
	 * does not stop at the first hit.
	 */
	private boolean invokeProtectedMethod(MethodDeclaration method) {
		boolean[] found = new boolean[1];
		ASTVisitor visitor = new ASTVisitor() {
			public boolean visit(MethodInvocation invocation) {
				if (invocation.resolveMethodBinding().getDeclaringClass().getTypeDeclaration().getKey()
						.equals(typeEntity.superProductionClass().getKey())
						&& !invocation.resolveMethodBinding().getDeclaringClass().getTypeDeclaration().getPackage()
								.equals(typeEntity.typeDeclarationBinding().getPackage())
						&& (invocation.resolveMethodBinding().getModifiers() & Modifier.PROTECTED) != 0) {
					found[0] = true;
				}
				return true;
			}
		};
		method.accept(visitor);
		return found[0];
	}

	/**
	 * Considers only overrides in which this method or the overridden one is protected. An
	 * overridden method in the class's own package, or one of whose overridden methods is public
	 * and whose body calls no protected parent method, passes. Constructors are then checked for
	 * protected parent calls.
	 */
	private void overrideNonPublicMethods() {
		for (OverriddenMethodEntity methodEntity : typeEntity.overriddenMethods()) {
			if ((methodEntity.methodDeclaration().getModifiers() & Modifier.PROTECTED) == 0
					&& (methodEntity.overriddenMethodBinding().getModifiers() & Modifier.PROTECTED) == 0) {
				continue;
			}
			PackageDeclarationCollector collector = new PackageDeclarationCollector();
			methodEntity.methodDeclaration().getRoot().accept(collector);
			// A compilation unit without a package declaration leaves the list empty, so get(0)
			// throws, and checkQualification catches it.
			if (methodEntity.getParentClassPackages()
					.contains(collector.packages.get(0).resolveBinding().getKey())) {
				// break ends the whole loop, so the remaining overridden methods are not examined;
				// the constructor check below still runs.
				break;
			}
			boolean flag = true;
			// flag stays true only if none of the overridden methods' modifiers include public.
			for (int modifier : methodEntity.getOverriddenMethodsModifiers()) {
				if ((modifier & Modifier.PUBLIC) != 0) {
					flag = false;
				}
			}
			if (flag) {
				qualification = false;
				reason = FixedReturnUnqualifiedReason.overrideProtectedMethods;
				return;
			}
			if (invokeProtectedMethod(methodEntity.methodDeclaration())) {
				qualification = false;
				reason = FixedReturnUnqualifiedReason.overrideProtectedMethods;
				return;
			}
		}
		for (ConstructorEntity constructor : typeEntity.constructors()) {
			if (invokeProtectedMethod(constructor.methodDeclaration())) {
				qualification = false;
				reason = FixedReturnUnqualifiedReason.overrideProtectedMethods;
				return;
			}
		}
	}

	/**
	 * Any annotation on an overridden method, new method or constructor outside
	 * qualifiedAnnotations disqualifies. It is compared by resolved qualified name, so how the
	 * annotation is imported makes no difference.
	 */
	private void testMethodContainsAnnotations() {
		for (OverriddenMethodEntity methodEntity : typeEntity.overriddenMethods()) {
			for (Object extendModifier : methodEntity.methodDeclaration().modifiers()) {
				if (!(extendModifier instanceof IExtendedModifier)) {
					continue;
				}
				IExtendedModifier iExtendedModifier = (IExtendedModifier) extendModifier;
				if (iExtendedModifier.isAnnotation()) {
					Annotation annotation = (Annotation) iExtendedModifier;
					if (qualifiedAnnotations.contains(annotation.resolveTypeBinding().getQualifiedName())) {
						continue;
					}
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testMethodsContainSpecialAnnotation;
				}
			}
		}

		for (MethodEntity methodEntity : typeEntity.newMethods()) {
			for (Object extendModifier : methodEntity.methodDeclaration().modifiers()) {
				if (!(extendModifier instanceof IExtendedModifier)) {
					continue;
				}
				IExtendedModifier iExtendedModifier = (IExtendedModifier) extendModifier;
				if (iExtendedModifier.isAnnotation()) {
					Annotation annotation = (Annotation) iExtendedModifier;
					if (qualifiedAnnotations.contains(annotation.resolveTypeBinding().getQualifiedName())) {
						continue;
					}
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testMethodsContainSpecialAnnotation;
				}
			}
		}

		for (MethodEntity methodEntity : typeEntity.constructors()) {
			for (Object extendModifier : methodEntity.methodDeclaration().modifiers()) {
				if (!(extendModifier instanceof IExtendedModifier)) {
					continue;
				}
				IExtendedModifier iExtendedModifier = (IExtendedModifier) extendModifier;
				if (iExtendedModifier.isAnnotation()) {
					Annotation annotation = (Annotation) iExtendedModifier;
					if (qualifiedAnnotations.contains(annotation.resolveTypeBinding().getQualifiedName())) {
						continue;
					}
					qualification = false;
					reason = FixedReturnUnqualifiedReason.testMethodsContainSpecialAnnotation;
				}
			}
		}
	}

	/**
	 * Runs even for a disqualified class. methodDependOnParameters can still write
	 * testClassUseProtectedParentFields over an earlier reason.
	 */
	private void variableDetector() {
		for (MethodEntity methodEntity : typeEntity.overriddenMethods()) {
			List<IVariableBinding> variables = extractVariables(methodEntity);
			if (methodDependOnParameters(variables)) {
				useParameter = true;
			}
		}
	}

	// Used is dependent on parameters, we need further check
	private boolean methodDependOnParameters(List<IVariableBinding> variables) {
		// The first pass walks the whole list and disqualifies for any protected variable declared
		// by another class in another package, such as a protected field inherited from a
		// superclass elsewhere. The second pass returns true at the first parameter.
		for (IVariableBinding variableBinding : variables) {
			if (variableBinding.getDeclaringClass() != null
					&& (variableBinding.getModifiers() & Modifier.PROTECTED) != 0 // protected
					&& !variableBinding.getDeclaringClass().getKey().equals(typeEntity.typeDeclarationBinding().getKey())
					&& !variableBinding.getDeclaringClass().getTypeDeclaration().getPackage()
							.equals(typeEntity.typeDeclarationBinding().getPackage())) {

				qualification = false;
				reason = FixedReturnUnqualifiedReason.testClassUseProtectedParentFields;
			}
		}

		for (IVariableBinding variableBinding : variables) {
			if (variableBinding.isParameter()) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	private void testClassCreatedAsFinalField() {
		for (IMember member : constructorCreationMethods) {
			// Only fields are checked
			if (member instanceof ResolvedSourceMethod) {

			} else if (member instanceof LambdaMethod) {

			} else if (member instanceof ResolvedSourceField) {
				ResolvedSourceField field = (ResolvedSourceField) member;
				try {
					if (Flags.isFinal(field.getFlags())) {
						qualification = false;
						reason = FixedReturnUnqualifiedReason.testClassCreatedAsFinal;
						return;
					}
				} catch (JavaModelException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Named, non-abstract classes only. Every caller of the constructors is added to
	 * constructorCreationMethods. A method, lambda, field or initializer declared in the class
	 * itself disqualifies. Constructors are skipped. An unknown member kind throws, and
	 * checkQualification catches it.
	 */
	private void testCreatedInsideOfTestClass() throws Exception {
		if (typeEntity instanceof AnonymousClassEntity) {
			return;
		}
		TypeDeclaration typeDeclaration = ((ChildClassEntity) typeEntity).typeDeclaration();

		if ((typeEntity.typeDeclarationBinding().getModifiers() & Modifier.ABSTRACT) != 0) {
			return;
		}

		CallHierarchy callHierarchy = CallHierarchy.getDefault();
		IMember[] members = MethodCallHierarchy.getConstructorMethods(typeDeclaration);

		for (MethodWrapper methodWrapper : callHierarchy.getCallerRoots(members)) {
			Set<IMember> callers = MethodCallHierarchy.getCallers(methodWrapper.getCalls(new NullProgressMonitor()));
			constructorCreationMethods.addAll(callers);
		}

		for (IMember member : constructorCreationMethods) {
			// Check methods
			if (member instanceof ResolvedSourceMethod) {
				ResolvedSourceMethod method = (ResolvedSourceMethod) member;
				// Any constructor caller is skipped, whichever class declares it.
				if (method.isConstructor()) {
					continue;
				}
				if (method.getDeclaringType().getKey().equals(typeEntity.typeDeclarationBinding().getKey())) {
					qualification = false;
					reason = FixedReturnUnqualifiedReason.classCreatedInsideOfTestClass;
					continue;
				}
			} else if (member instanceof LambdaMethod) {
				LambdaMethod method = (LambdaMethod) member;
				if (method.getDeclaringType().getKey().equals(typeEntity.typeDeclarationBinding().getKey())) {
					qualification = false;
					reason = FixedReturnUnqualifiedReason.classCreatedInsideOfTestClass;
				}
			} else if (member instanceof ResolvedSourceField) {
				ResolvedSourceField field = (ResolvedSourceField) member;
				if (field.getDeclaringType().getKey().equals(typeEntity.typeDeclarationBinding().getKey())) {
					qualification = false;
					reason = FixedReturnUnqualifiedReason.classCreatedInsideOfTestClass;
				}
			}//Initializer variable...in different class
			else if (member instanceof Initializer) {
				Initializer initializer = (Initializer) member;
				if (initializer.getDeclaringType().getKey().equals(typeEntity.typeDeclarationBinding().getKey())) {
					qualification = false;
					reason = FixedReturnUnqualifiedReason.classCreatedInsideOfTestClass;
					continue;
				}
			} else {
				throw new Exception("Cannot solve member type: " + member.getClass() + member);
			}
		}
		return;
	}

	/**
	 * The final check, reached only while still qualified.
	 */
	private void testClassIsAbstract() {
		if ((typeEntity.typeDeclarationBinding().getModifiers() & Modifier.ABSTRACT) != 0) {
			reason = FixedReturnUnqualifiedReason.testClassIsAbstract;
			qualification = false;
		}
	}

	/**
	 * A named abstract class fails at once. A named class is searched by its constructors and an
	 * anonymous class by its type element. Callers are added to the shared set, which for a named
	 * class already holds those found by testCreatedInsideOfTestClass. One MethodVisitor then
	 * walks each caller's node.
	 */
	private void noTestClassCreation() throws Exception {
		IMember[] members = null;
		if (typeEntity instanceof ChildClassEntity) {
			TypeDeclaration typeDeclaration = ((ChildClassEntity) typeEntity).typeDeclaration();
			if ((typeDeclaration.getModifiers() & Modifier.ABSTRACT) != 0) {
				qualification = false;
				reason = FixedReturnUnqualifiedReason.testClassIsAbstract;
				return;
			}
			members = MethodCallHierarchy.getConstructorMethods(typeDeclaration);
		} else {
			members = new IMember[] { (IMember) (typeEntity.typeDeclarationBinding().getJavaElement()) };
		}

		CallHierarchy callHierarchy = CallHierarchy.getDefault();

		for (MethodWrapper methodWrapper : callHierarchy.getCallerRoots(members)) {
			Set<IMember> callers = MethodCallHierarchy.getCallers(methodWrapper.getCalls(new NullProgressMonitor()));
			constructorCreationMethods.addAll(callers);
		}
		MethodVisitor visitor = new MethodVisitor(typeEntity.typeDeclarationBinding());

		// Counts creating members, not creation expressions. Two methods that each contain new
		// Foo() give 2, while one method with two creations gives 1.
		int creation = 0;
		for (IMember member : constructorCreationMethods) {
			CompilationUnit compilationUnit = CompilationUnitParser.parse(member);
			// The resolved kinds come before SourceMethod and SourceField because
			// ResolvedSourceMethod and ResolvedSourceField extend them; the plain kinds visit the
			// parent node that findParentNode returns.
			if (member instanceof ResolvedSourceMethod) {
				ResolvedSourceMethod resolvedSourceMethod = (ResolvedSourceMethod) member;
				resolvedSourceMethod.findNode(compilationUnit).accept(visitor);
				creation++;
			} else if (member instanceof LambdaMethod) {
				LambdaMethod lambdaMethod = (LambdaMethod) member;
				lambdaMethod.findNode(compilationUnit).accept(visitor);
				creation++;
			} else if (member instanceof ResolvedSourceField) {
				ResolvedSourceField sourceField = (ResolvedSourceField) member;
				sourceField.findNode(compilationUnit).accept(visitor);
				creation++;
			}//Initializer variable...in different class
			else if (member instanceof Initializer) {
				Initializer initializer = (Initializer) member;
				initializer.findNode(compilationUnit).accept(visitor);
				creation++;
			} else if (member instanceof SourceMethod) {
				SourceMethod method = (SourceMethod) member;
				MethodCallHierarchy.findParentNode(method.findNode(compilationUnit)).accept(visitor);
				creation++;
			} else if (member instanceof SourceField) {
				SourceField field = (SourceField) member;
				MethodCallHierarchy.findParentNode(field.findNode(compilationUnit)).accept(visitor);
				creation++;
			} else {
				throw new Exception(
						"Cannot solve member type: " + member.getClass() + ", \n" + member);
			}
		}

		// Takes all the creations the visitor collected across every caller, for
		// classifyEachRefactorType.
		testChildClassInstanceCreation = visitor.creations();

		if (creation == 0) {
			qualification = false;
			reason = FixedReturnUnqualifiedReason.noClassCreation;
		}
		if (creation > 1) {
			testClassIsCreatedMultipleTimes = true;
		}
	}

	/**
	 * Returns one binding per variable occurrence in the body, whether local, field or parameter,
	 * so a parameter read twice appears twice.
	 */
	private List<IVariableBinding> extractVariables(MethodEntity methodEntity) {
		VariableCollector variableCollector = new VariableCollector();
		methodEntity.methodDeclaration().getBody().accept(variableCollector);
		return variableCollector.variables();
	}

	/**
	 * Run from a compilation unit root, this gathers that unit's package declaration; the list is
	 * empty when the unit has none.
	 */
	private class PackageDeclarationCollector extends ASTVisitor {
		private List<PackageDeclaration> packages = new ArrayList<PackageDeclaration>();

		public boolean visit(PackageDeclaration packageDeclaration) {
			packages.add(packageDeclaration);
			return true;
		}
	}

	private class VariableCollector extends ASTVisitor {
		private List<IVariableBinding> variables = new ArrayList<IVariableBinding>();

		public boolean visit(SimpleName simpleName) {
			// Keeps only names that resolve to variables; type and method names are passed over
			// while the walk continues into child nodes.
			if (simpleName.resolveBinding() instanceof IVariableBinding) {
				variables.add((IVariableBinding) simpleName.resolveBinding());
			}
			return true;
		}

		public List<IVariableBinding> variables() {
			return variables;
		}
	}

	/**
	 * Resets the per-run state so the next class starts qualified with reason fixedBehaviorClass.
	 * New collections replace the old ones, so a queue already returned by subclasses() keeps its
	 * contents.
	 */
	@Override
	protected void clean() {
		qualification = true;
		useParameter = false;
		constructorCreationMethods = new HashSet<>();
		subclasses = new ArrayDeque<>();
		reason = FixedReturnUnqualifiedReason.fixedBehaviorClass;
		parentReason = FixedReturnUnqualifiedReason.fixedBehaviorClass;
		testChildClassInstanceCreation = new ArrayList<>();
		newFieldsUsage = new HashMap<>();
	}
}
