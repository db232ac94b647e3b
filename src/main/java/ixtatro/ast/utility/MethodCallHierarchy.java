/*
 * Turns JDT call-hierarchy results into caller members and call locations. It also answers whether
 * the variables a method works on were given new instances of a given class, checked by string
 * name. The answer draws on the method body, its enclosing class's fields and its setup methods
 * carrying Before-style annotations. Parsed compilation units are cached in one static map shared
 * by both getCompilationUnit overloads and every check. The cache keeps each tree until
 * cleanCompilationUnitCache replaces the map, so callers must clear it after sources change. The
 * checkVariableCreatedInMethod overloads feed declarations to the two nested visitors and read
 * back the name sets they collect.
 */
package ixtatro.ast.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IInitializer;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.internal.core.LambdaMethod;
import org.eclipse.jdt.internal.core.ResolvedSourceMethod;
import org.eclipse.jdt.internal.corext.callhierarchy.CallLocation;
import org.eclipse.jdt.internal.corext.callhierarchy.MethodWrapper;

/**
 * Needed because LambdaMethod, ResolvedSourceMethod, CallLocation and MethodWrapper are internal
 * JDT classes.
 */
@SuppressWarnings("restriction")
public class MethodCallHierarchy {
	/**
	 * Matched against IAnnotationBinding.getName, a simple name, so any annotation with one of
	 * these names counts whatever its package.
	 */
	private final static Set<String> beforeAnnotationKeywords =
			new HashSet<>(Arrays.asList("Before", "BeforeEach", "BeforeClass"));
	/**
	 * Keyed by ICompilationUnit; an entry is reused for every later request on that unit, even if
	 * the source has since changed.
	 */
	private static Map<ICompilationUnit, CompilationUnit> unitMap = new HashMap<>();

	
	public static void cleanCompilationUnitCache() {
		// Swapping in a new map drops every cached tree at once, while trees already handed out
		// stay usable by their holders.
		unitMap = new HashMap<>();
	}
	
	// closest enclosing method declaration or type declaration
	public static ASTNode findParentNode(ASTNode node) {
		// The start node is tested too, so a method or type declaration returns itself. Enum,
		// record and anonymous class declarations do not stop the climb, and null comes back after
		// passing the root.
		ASTNode parent = node;
		while (parent != null) {
			switch (parent.getNodeType()) {
			case ASTNode.METHOD_DECLARATION:
				return parent;
			case ASTNode.TYPE_DECLARATION:
				return parent;
			}
			parent = parent.getParent();
		}
		return parent;
	}


	/**
	 * Gives the Java elements of the explicit constructors. For a class with none, the type
	 * element itself stands in for the implicit default constructor.
	 */
	public static IMember[] getConstructorMethods(TypeDeclaration typeDeclaration) {
		List<IMember> list = new ArrayList<>();
		for (MethodDeclaration methodDeclaration : typeDeclaration.getMethods()) {
			if (methodDeclaration.isConstructor()) {
				list.add((IMember)methodDeclaration.resolveBinding().getJavaElement());
			}
		}
		// no construct method defined, use default
		if (list.isEmpty()) {
			list.add((IMember)typeDeclaration.resolveBinding().getJavaElement());
		}
		IMember[] res = new IMember[list.size()];
		int index = 0;
		for (IMember member : list) {
			res[index++] = member;
		}
		return res;
	}


	/**
	 * Get the calling method of method wrappers
	 * @param methodWrappers An array of method wrappers that calling to the desired method you want
	 * @return Set of unique calling methods (if use LinkedHashSet, can keep the key-insertion order of methods)
	 */
	public static Set<IMember> getCallers(MethodWrapper[] methodWrappers) {
		// Each wrapper is handled on its own: a member of unknown kind throws and is printed and
		// skipped, and type-level members give null and are left out. The HashSet merges wrappers
		// that share a caller.
		Set<IMember> set = new HashSet<>();
		for (MethodWrapper methodWrapper : methodWrappers) {
			try {
				IMember iMember = getCallerMemberFromMethodWrapper(methodWrapper);
				if (iMember != null) {
					set.add(iMember);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return set;
	}

	/**
	 * get caller location of method wrappers, which are the location in a callee method that call the desired method you want
	 * @param methodWrappers the method wrappers to collect call locations from
	 * @return Set of call locations
	 */
	public static Set<CallLocation> getCallLocations(MethodWrapper[] methodWrappers) {
		// Flattens the call locations of every wrapper's method call into one set.
		Set<CallLocation> set = new HashSet<>();
		for (MethodWrapper methodWrapper : methodWrappers) {
			set.addAll(getCallerLocationFromMethodWrapper(methodWrapper));
		}
		return set;
	}

	private static List<CallLocation> getCallerLocationFromMethodWrapper(MethodWrapper methodWrapper) {
		List<CallLocation> list = new ArrayList<>();
		for (CallLocation callLocation : methodWrapper.getMethodCall().getCallLocations()) {
			list.add(callLocation);
		}
		return list;
	}

	/**
	 * True when the node, or any enclosing type declaration, is the given class or directly
	 * extends it; only one superclass level is checked. For example, a helper class nested inside
	 * MyTest reaches MyTest's declaration and matches. For an anonymous class, the extra parent
	 * step plus the normal one skips over its ClassInstanceCreation.
	 */
	private static boolean isLocallyUse(ASTNode usedClass, ITypeBinding testClassTypeBinding) {
		//check if used class is locally use(inner, anonymous class)
		ASTNode cur = usedClass;
		while (cur != null) {
			//check in inner class and super class
			if (cur instanceof TypeDeclaration) {
				if (((TypeDeclaration) cur).resolveBinding().getKey().equals(testClassTypeBinding.getKey())) {
					return true;
				}
				if (((TypeDeclaration) cur).resolveBinding().getSuperclass() != null
						&& ((TypeDeclaration) cur).resolveBinding().getSuperclass().getKey().equals(testClassTypeBinding.getKey())) {
					return true;
				}
			}
			else if (cur instanceof AnonymousClassDeclaration) {
				//skipping anonymous class, treat as in outline class
				cur = cur.getParent();
			}
			cur = cur.getParent();
		}
		return false;
	}
	
	/**
	 * Uses the resolved binding's annotations, so the declaration must come from an AST parsed
	 * with bindings.
	 */
	private static boolean isBeforeMethod(MethodDeclaration methodDeclaration) {
		for (IAnnotationBinding annotation : methodDeclaration.resolveBinding().getAnnotations()) {
			if (beforeAnnotationKeywords.contains(annotation.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true at once when the method's class is local to the given class (see isLocallyUse).
	 * Otherwise it runs one FieldVisitor over the candidate places: a named class's fields and
	 * Before-annotated methods, or the method enclosing an anonymous class, and then the method
	 * body. The result is true if any variable there was given a new instance of the class, not
	 * just usedVariable.
	 */
	public static boolean checkVariableCreatedInMethod(ResolvedSourceMethod sourceMethod,
			VariableDeclarationFragment usedVariable, ITypeBinding classTypeDeclarationBinding) {
		FieldVisitor visitor = new FieldVisitor(classTypeDeclarationBinding, usedVariable);
		// findDeclaringNode gives null when the key has no declaration in that unit's tree, which
		// counts as not created.
		MethodDeclaration sourceMethodDeclaration = (MethodDeclaration)MethodCallHierarchy.getCompilationUnit(sourceMethod.getJavaProject(), sourceMethod).findDeclaringNode(sourceMethod.getKey());
		if (sourceMethodDeclaration == null) {
			return false;
		}
		
		// Methods of enum or record declarations match neither branch, so only their own body is
		// scanned.
		if (sourceMethodDeclaration.getParent() instanceof TypeDeclaration) {
			TypeDeclaration usedClass = (TypeDeclaration) sourceMethodDeclaration.getParent();
			//ignore if source class is inner class and anonymous class in test class
			if (isLocallyUse(usedClass, classTypeDeclarationBinding)) {
				return true;
			}
			//parsing fields from class
			for (FieldDeclaration fieldDeclaration : usedClass.getFields()) {
				fieldDeclaration.accept(visitor);
			}
			//parsing method from class with @Before, @BeforeEach or @BeforeClass annotation
			for (MethodDeclaration methodDeclaration : usedClass.getMethods()) {
				if (isBeforeMethod(methodDeclaration)) {
					methodDeclaration.accept(visitor);
				}
			}
		} else if (sourceMethodDeclaration.getParent() instanceof AnonymousClassDeclaration) {
			AnonymousClassDeclaration usedClass = (AnonymousClassDeclaration) sourceMethodDeclaration.getParent();
			// ignore if source class is inner class and anonymous class in test class
			if (isLocallyUse(usedClass, classTypeDeclarationBinding)) {
				return true;
			}
			// For an anonymous class, the method holding it is scanned, since the instance may be
			// created there before the anonymous class uses it.
			MethodDeclaration methodDeclaration = findOuterMethodDeclaration(usedClass);
			// the anonymous class may sit outside any method, e.g. in a field initializer
			if (methodDeclaration != null) {
				methodDeclaration.accept(visitor);
			}
		}
		
		// The cached tree makes this the same node as sourceMethodDeclaration; its body is scanned
		// last, and a creation found in any of the scans counts.
		MethodDeclaration methodDeclaration = (MethodDeclaration)MethodCallHierarchy.getCompilationUnit(sourceMethod.getJavaProject(), sourceMethod).findDeclaringNode(sourceMethod.getKey());
		methodDeclaration.accept(visitor);
		
		return !visitor.creationSimpleName.isEmpty();
	}
	

	/**
	 * Climbs until the parent is a type, enum or record declaration; anonymous class declarations are passed
	 * through, so a nested anonymous class resolves to the top-level member. E.g. an anonymous
	 * class in a field initializer ends at a FieldDeclaration and gives null.
	 */
	private static MethodDeclaration findOuterMethodDeclaration(ASTNode node) {
		while (!(node.getParent() instanceof AbstractTypeDeclaration)) {
			node = node.getParent();
		}
		if (node instanceof MethodDeclaration) {
			return (MethodDeclaration)node;
		}
		return null;
	}
	

	/**
	 * True only if every receiver name recorded for calls to callingMethod was also assigned a new
	 * instance of the class somewhere in the lambda's node. For example, Foo f = new Foo();
	 * f.run() gives created {f} and receivers [f], so true; g.run() with g a parameter gives
	 * false. With no qualified calls found, the loop never fails and the result is true.
	 */
	public static boolean checkVariableCreatedInMethod(LambdaMethod sourceMethod, MethodDeclaration callingMethod, ITypeBinding classTypeDeclarationBinding) {
		MethodVisitor visitor = new MethodVisitor(classTypeDeclarationBinding, callingMethod);
		ASTNode methodDeclaration = sourceMethod.findNode(MethodCallHierarchy.getCompilationUnit(sourceMethod.getJavaProject(), sourceMethod));
		
		methodDeclaration.accept(visitor);
		
		for (String name : visitor.invocationSimpleName) {
			if (!visitor.creationSimpleName.contains(name)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Like the lambda overload, but setup methods of the enclosing named class are scanned first,
	 * so a field created in a Before method satisfies a call on that field. For example, this.f =
	 * new Foo() in setup records f, which matches f.run() in the test.
	 */
	public static boolean checkVariableCreatedInMethod(ResolvedSourceMethod sourceMethod, MethodDeclaration callingMethod, ITypeBinding classTypeDeclarationBinding) {
		MethodVisitor visitor = new MethodVisitor(classTypeDeclarationBinding, callingMethod);
		MethodDeclaration methodDeclaration = (MethodDeclaration)MethodCallHierarchy.getCompilationUnit(sourceMethod.getJavaProject(), sourceMethod).findDeclaringNode(sourceMethod.getKey());
		
		// This lookup is served from the cache and gives the same node as the previous line.
		MethodDeclaration sourceMethodDeclaration = (MethodDeclaration)MethodCallHierarchy.getCompilationUnit(sourceMethod.getJavaProject(), sourceMethod).findDeclaringNode(sourceMethod.getKey());
		if (sourceMethodDeclaration.getParent() instanceof TypeDeclaration) {
			TypeDeclaration usedClass = (TypeDeclaration) sourceMethodDeclaration.getParent();
			//parsing method from class with @Before, @BeforeEach or @BeforeClass annotation
			for (MethodDeclaration method : usedClass.getMethods()) {
				if (isBeforeMethod(method)) {
					method.accept(visitor);
				}
			}
		} 
		
		methodDeclaration.accept(visitor);
		
		for (String name : visitor.invocationSimpleName) {
			if (!visitor.creationSimpleName.contains(name)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Records the names of variables given a new instance whose type is the class or directly
	 * extends it, compared by binary name. This means an anonymous new Foo() {} counts as a Foo.
	 * Only creations that are the direct initializer or right-hand side of an assignment are
	 * recorded; one passed as an argument or returned is not.
	 */
	private static class FieldVisitor extends ASTVisitor{
		private Set<String> creationSimpleName;
		private List<SimpleName> accessSimpleName;
		private VariableDeclarationFragment usedVariable;
		private ITypeBinding classTypeDeclarationBinding;
		
		public FieldVisitor(ITypeBinding classTypeDeclarationBinding, VariableDeclarationFragment usedVariable) {
			this.usedVariable=usedVariable;
			this.classTypeDeclarationBinding = classTypeDeclarationBinding;
			creationSimpleName = new HashSet<>();
			accessSimpleName = new ArrayList<>();
		}
		
		@Override
		public boolean visit(ClassInstanceCreation classInstanceCreation) {
			if (classInstanceCreation.resolveTypeBinding().getBinaryName().equals(classTypeDeclarationBinding.getBinaryName())
					|| classInstanceCreation.resolveTypeBinding().getSuperclass() != null
					&& classInstanceCreation.resolveTypeBinding().getSuperclass().getBinaryName().equals(classTypeDeclarationBinding.getBinaryName())) {
				if (classInstanceCreation.getParent() instanceof VariableDeclarationFragment) {
					creationSimpleName.add(((VariableDeclarationFragment)classInstanceCreation.getParent()).getName().toString());
				}
				if (classInstanceCreation.getParent() instanceof Assignment) {
					Assignment assignment = (Assignment)classInstanceCreation.getParent();
					// The whole left side is kept as text, so this.f = new Foo() is recorded as
					// "this.f", unlike MethodVisitor, which records "f".
					creationSimpleName.add(assignment.getLeftHandSide().toString());
				}
			}
			return true;
		}
		
	}
	
	/**
	 * Collects the receiver names of calls to callingMethod and the names given new instances of
	 * the class. Creations are matched by the generic type declaration's key, so new Box<String>()
	 * matches Box, but subclasses do not match, unlike FieldVisitor.
	 */
	public static class MethodVisitor extends ASTVisitor{
		private Set<String> creationSimpleName;
		private List<String> invocationSimpleName;
		private MethodDeclaration callingMethod;
		private ITypeBinding classTypeDeclarationBinding;
		private List<ClassInstanceCreation> creations;
		
		public MethodVisitor(ITypeBinding classTypeDeclarationBinding, MethodDeclaration callingMethod) {
			this.callingMethod=callingMethod;
			this.classTypeDeclarationBinding = classTypeDeclarationBinding;
			creationSimpleName = new HashSet<>();
			invocationSimpleName = new ArrayList<>();
			creations = new ArrayList<>();
		}
		
		@Override
		public boolean visit(MethodInvocation methodInvocation) {
			// Comparing getMethodDeclaration keys as strings lets calls on generic instantiations
			// match, and lets callingMethod come from a different AST.
			if (methodInvocation.resolveMethodBinding().getMethodDeclaration().getKey().equals(callingMethod.resolveBinding().getKey())) {
				// Unqualified calls have no receiver to check and are not recorded, so they never
				// make the result false.
				if (methodInvocation.getExpression() == null) {
					return true;
				}
				// Receivers of other shapes, such as this.f or a method call result, are not
				// recorded and do not affect the result.
				if (methodInvocation.getExpression() instanceof SimpleName) {
					invocationSimpleName.add(((SimpleName)methodInvocation.getExpression()).toString());
				}
				else if (methodInvocation.getExpression() instanceof ParenthesizedExpression) {
					ParenthesizedExpression parenthesizedExpression = (ParenthesizedExpression) methodInvocation.getExpression();
					// For a cast, as in ((Foo) x).m(), the cast operand's text is recorded; else the
					// text inside the parentheses.
					Expression receiver = parenthesizedExpression.getExpression();
					if (receiver instanceof CastExpression) {
						receiver = ((CastExpression) receiver).getExpression();
					}
					invocationSimpleName.add(receiver.toString());
				}
			}
			return true;
		}
		
		@Override
		public boolean visit(ClassInstanceCreation classInstanceCreation) {
			if (classInstanceCreation.resolveTypeBinding().getTypeDeclaration().getKey().equals(classTypeDeclarationBinding.getKey())) {
				creations.add(classInstanceCreation);
				if (classInstanceCreation.getParent() instanceof VariableDeclarationFragment) {
					creationSimpleName.add(((VariableDeclarationFragment)classInstanceCreation.getParent()).getName().toString());
				}
				if (classInstanceCreation.getParent() instanceof Assignment) {
					Assignment assignment = (Assignment)classInstanceCreation.getParent();
					// Taking only the field name makes this.f = new Foo() match a later f.run().
					// Other left sides, such as a.f, are kept as their full text.
					if (assignment.getLeftHandSide() instanceof FieldAccess) {
						FieldAccess fa = (FieldAccess) assignment.getLeftHandSide();
						creationSimpleName.add(fa.getName().toString());
					} else {
						creationSimpleName.add(assignment.getLeftHandSide().toString());						
					}
				}
			}
			return true;
		}
		
	}
	
	
	/**
	 * Methods, fields (calls inside field initializers) and initializers are returned as is, type
	 * members give null, and any other kind throws, which getCallers catches.
	 */
	private static IMember getCallerMemberFromMethodWrapper(MethodWrapper methodWrapper) throws Exception {
		IMember iMember = methodWrapper.getMember();
		if (iMember.getElementType() == IJavaElement.METHOD) {
			return (IMethod)iMember;
		}
		if (iMember.getElementType() == IJavaElement.FIELD) {
			return (IField)iMember;
		}
		if (iMember.getElementType() == IJavaElement.TYPE) {
			return null;
		}
		if (iMember.getElementType() == IJavaElement.INITIALIZER) {
			return (IInitializer)iMember;
		}
        throw new Exception(new StringBuilder("Unknown type of method call location: ").append(iMember.getClass()).toString());
	}

	

	/**
	 * The project is only used on the first parse of a unit; later calls get the cached tree
	 * whatever project they pass.
	 */
	public static CompilationUnit getCompilationUnit(IJavaProject javaProject, IMember iMethod) {
		if (unitMap.containsKey(iMethod.getCompilationUnit())) {
			return unitMap.get(iMethod.getCompilationUnit());
		}
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		parser.setResolveBindings(true);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setProject(javaProject);
		parser.setSource(iMethod.getCompilationUnit());
		CompilationUnit cu = (CompilationUnit) parser.createAST(null);
		unitMap.put(iMethod.getCompilationUnit(), cu);
		return cu;
	}
	
	
	/**
	 * Shares unitMap with the member overload, so a unit parsed through either one is reused by
	 * the other.
	 */
	public static CompilationUnit getCompilationUnit(IJavaProject javaProject, ICompilationUnit iCompilationUnit) {
		if (unitMap.containsKey(iCompilationUnit)) {
			return unitMap.get(iCompilationUnit);
		}
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		parser.setResolveBindings(true);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setProject(javaProject);
		parser.setSource(iCompilationUnit);
		CompilationUnit cu = (CompilationUnit) parser.createAST(null);
		unitMap.put(iCompilationUnit, cu);
		return cu;
	}
	
	/**
	 * Not cached; each call builds a new parser and returns the binding for the single element,
	 * which createBindings gives as null when it cannot be resolved.
	 */
	public static IBinding createBinding(IJavaProject javaProject, IJavaElement iMethod) {
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		parser.setResolveBindings(true);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setProject(javaProject);
		return parser.createBindings(new IJavaElement[] {iMethod}, null)[0];
	}

}
