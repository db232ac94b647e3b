/*
 * Gathers statistics on refactoring one type entity and its child entities into a text report. The
 * constructor sorts the entity tree's fields and methods into sets and starts a timer. During
 * refactoring, callers report compilation units, added, removed or replaced AST nodes, rewrite
 * units and modified test methods. Most of these calls pause the timer around their own counting,
 * so logging work stays out of the measured time. finishLogging() then turns the sets and counters
 * into report lines in sb, which toString() returns and writeTo() saves as one file per entity.
 */
package ixtatro.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ixtatro.ast.utility.MethodTypeUtility;
import ixtatro.astRewrite.ASTRewriteUnit;
import ixtatro.entity.NewMethodEntity;
import ixtatro.entity.OverriddenMethodEntity;
import ixtatro.entity.RefactorType;
import ixtatro.entity.TypeEntity;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AssertStatement;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EmptyStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

public class RefactorLogger {

	/**
	 * Root entity, used for sorting at construction and for the output file name.
	 */
	private TypeEntity typeEntity;

	private SubclassProperty subclassProperty = new SubclassProperty();
	private RefactoringProperty refactoringProperty = new RefactoringProperty();
	private PerformanceProperty performanceProperty = new PerformanceProperty();
	private StaticProperty staticProperty = new StaticProperty();

	/**
	 * Report text, filled only by finishLogging().
	 */
	private StringBuilder sb = new StringBuilder();

	/**
	 * Units already counted into the "before" totals, keyed by workspace path.
	 */
	private Map<IPath, CompilationUnit> compilationUnits = new HashMap<>();

	/**
	 * Test methods touched by refactoring, printed by name at the end; being a set, each
	 * declaration is listed once.
	 */
	private Set<MethodDeclaration> modifiedMethods = new HashSet<>();

	public RefactorLogger(TypeEntity typeEntity) {
		this.typeEntity = typeEntity;
		parseTypeEntity(this.typeEntity);
		startTimer();
	}

	public void addRedundantOverriddenMethod(MethodDeclaration overriddenMethod) {
		this.subclassProperty.redundantOverriddenMethods.add(overriddenMethod.resolveBinding());
	}

	public void add(MethodDeclaration method) {
		modifiedMethods.add(method);
	}

	/**
	 * Climbs parents until it reaches a MethodDeclaration. The AST root's parent is null, so a
	 * node with no enclosing method ends the walk at null and nothing is added.
	 */
	public void addParentMethod(ASTNode node) {
		// walk up to the enclosing method declaration, if any
		while (node != null && !node.equals(node.getParent()) && node.getNodeType() != ASTNode.METHOD_DECLARATION) {
			node = node.getParent();
		}
		if (node != null && node.getNodeType() == ASTNode.METHOD_DECLARATION) {
			this.add((MethodDeclaration) node);
		}
	}

	/**
	 * Builds a signature from bindings, e.g. "a.b.C.test(int,String)". The comma after the last
	 * parameter type is removed, and a method without parameters gives "a.b.C.test()". Parameter
	 * types use the binding's simple name.
	 */
	private String getName(MethodDeclaration method) {
		String className = method.resolveBinding().getDeclaringClass().getQualifiedName();
		String methodName = method.getName().toString();
		StringBuilder sb = new StringBuilder();
		sb.append(className);
		sb.append('.' + methodName);
		sb.append("(");
		for (ITypeBinding param : method.resolveBinding().getParameterTypes()) {
			sb.append(param.getName() + ",");
		}
		if (method.parameters().size() > 0)
			sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		return sb.toString();
	}

	public void add(CompilationUnit compilationUnit) {
		stopTimer();
		// A unit is scanned into the "before" totals only the first time its path is seen, so
		// reporting the same file again does not inflate them.
		if (!compilationUnits.containsKey(compilationUnit.getJavaElement().getPath())) {
			compilationUnits.put(compilationUnit.getJavaElement().getPath(), compilationUnit);
			StaticPropertyVisitor visitor = new StaticPropertyVisitor();
			compilationUnit.accept(visitor);
			staticProperty.totalClasses += visitor.classes;
			staticProperty.totalFields += visitor.fields;
			staticProperty.totalLOC += visitor.stmts;
			staticProperty.totalMethods += visitor.methods;
			staticProperty.totalVariables += visitor.variables;
		}
		startTimer();
	}

	public void addCheckerCounterField(IVariableBinding variable) {
		this.subclassProperty.checkerCounterFields.add(variable);
	}

	public void addListField(IVariableBinding variable) {
		this.subclassProperty.listFields.add(variable);
	}

	/**
	 * Counts one added field directly, without visiting a node.
	 */
	public void addField() {
		stopTimer();
		staticProperty.diffFields++;
		startTimer();
	}

	/**
	 * Adds the subtree's counts to the diff counters, and deleteNode subtracts them, so each diff
	 * value is a signed net change.
	 */
	public void addNode(ASTNode node) {
		stopTimer();
		StaticPropertyVisitor visitor = new StaticPropertyVisitor();
		node.accept(visitor);
		staticProperty.diffClasses += visitor.classes;
		staticProperty.diffFields += visitor.fields;
		staticProperty.diffLOC += visitor.stmts;
		staticProperty.diffMethods += visitor.methods;
		staticProperty.diffVariables += visitor.variables;
		startTimer();
	}

	public void deleteNode(ASTNode node) {
		stopTimer();
		StaticPropertyVisitor visitor = new StaticPropertyVisitor();
		node.accept(visitor);
		staticProperty.diffClasses -= visitor.classes;
		staticProperty.diffFields -= visitor.fields;
		staticProperty.diffLOC -= visitor.stmts;
		staticProperty.diffMethods -= visitor.methods;
		staticProperty.diffVariables -= visitor.variables;
		startTimer();
	}

	/**
	 * Example: replacing a node with 3 counted statements by one with 1 lowers diffLOC by 2.
	 */
	public void replaceNode(ASTNode before, ASTNode after) {
		deleteNode(before);
		addNode(after);
	}

	/**
	 * Adds the time since the last startTimer() to timeElapsed. Stop and start must alternate,
	 * since two stops in a row count the same interval twice.
	 */
	public void stopTimer() {
		this.performanceProperty.timeElapsed += System.currentTimeMillis() - this.performanceProperty.startTime;
	}

	public void startTimer() {
		this.performanceProperty.startTime = System.currentTimeMillis();
	}

	/**
	 * Recurses into child entities, and each entity adds one to totalEntities. A new method lands
	 * in exactly one set, checked in order: private, then setter/getter, then dummy.
	 */
	private void parseTypeEntity(TypeEntity typeEntity) {
		performanceProperty.totalEntities++;
		for (VariableDeclarationFragment field : typeEntity.fieldDeclarations()) {
			// Fields of every entity in the tree share one set, so a binding reached twice counts
			// once.
			subclassProperty.newFields.add(field.resolveBinding());
		}

		for (NewMethodEntity method : typeEntity.newMethods()) {
			if ((method.sourceMethodDeclaration().getModifiers() & Modifier.PRIVATE) != 0) {
				subclassProperty.privateMethods.add(method.sourceMethodDeclaration().resolveBinding());
			} else if (MethodTypeUtility.isSetterGetterMethod(method.sourceMethodDeclaration().resolveBinding(),
					typeEntity)) {
				subclassProperty.setterGetterMethods.add(method.sourceMethodDeclaration().resolveBinding());
			} else {
				subclassProperty.dummyMethods.add(method.sourceMethodDeclaration().resolveBinding());
			}
		}

		for (OverriddenMethodEntity method : typeEntity.overriddenMethods()) {
			subclassProperty.overriddenMethods.add(method.methodDeclaration().resolveBinding());
		}

		for (TypeEntity subEntity : typeEntity.getChildTypeEntities()) {
			parseTypeEntity(subEntity);
		}
	}

	/**
	 * Every unit counts as one creation. Inline and single-line units both count as inline cases.
	 * Any other type is tallied per RefactorContent, so the map's size is the number of distinct
	 * mock contents and each value is how often that content was used.
	 */
	public void addRewriteUnit(ASTRewriteUnit unit) {
		stopTimer();
		performanceProperty.creations++;
		if (unit.getRefactorType() == RefactorType.inlineRefactor) {
			refactoringProperty.inlineRefactoringCases++;
		} else if (unit.getRefactorType() == RefactorType.singleLineRefactor) {
			refactoringProperty.inlineRefactoringCases++;
		} else {
			refactoringProperty.mockMethodRefactoringCaseMap.put(unit.getRefactorContent(),
					refactoringProperty.mockMethodRefactoringCaseMap.getOrDefault(unit.getRefactorContent(), 0)
							+ 1);
		}
		startTimer();
	}

	/**
	 * "total" counters hold counts for the units as first added, before refactoring; "diff"
	 * counters hold the signed net change from addNode, deleteNode and addField. LOC here means
	 * statements as counted by StaticPropertyVisitor.
	 */
	private class StaticProperty {
		int diffLOC = 0;
		int totalLOC = 0;

		int diffMethods = 0;
		int totalMethods = 0;

		int diffFields = 0;
		int totalFields = 0;

		int diffClasses = 0;
		int totalClasses = 0;

		int totalVariables = 0;
		int diffVariables = 0;
	}

	/**
	 * Sets of bindings, so a binding added more than once counts once in the report.
	 */
	private class SubclassProperty {
		Set<IVariableBinding> newFields = new HashSet<>();
		Set<IMethodBinding> setterGetterMethods = new HashSet<>();
		Set<IMethodBinding> dummyMethods = new HashSet<>();
		Set<IMethodBinding> privateMethods = new HashSet<>();
		Set<IMethodBinding> overriddenMethods = new HashSet<>();
		Set<IMethodBinding> redundantOverriddenMethods = new HashSet<>();

		Set<IVariableBinding> checkerCounterFields = new HashSet<>();

		Set<IVariableBinding> listFields = new HashSet<>();
	}

	private class RefactoringProperty {
		int inlineRefactoringCases = 0;
		Map<RefactorContent, Integer> mockMethodRefactoringCaseMap = new HashMap<>();

	}

	/**
	 * creations counts every rewrite unit, totalEntities every entity reached by parseTypeEntity,
	 * and timeElapsed the summed timed intervals in milliseconds.
	 */
	private class PerformanceProperty {
		int creations;
		int totalEntities;
		long startTime;
		long timeElapsed = 0;
	}

	/**
	 * Stops the timer without restarting it. Each call appends a full report, so a second call
	 * repeats every line. Example: 5 new fields with 2 checker/counter fields report 3 extracted
	 * fields, and 7 creations with 4 inline cases report 3 mock refactoring creations.
	 */
	public void finishLogging() {
		stopTimer();
		sb.append("#Extracted Fields: "
				+ (subclassProperty.newFields.size() - subclassProperty.checkerCounterFields.size()) + "\n");
		sb.append("#Checker/Counter Fields: " + subclassProperty.checkerCounterFields.size() + "\n");
		sb.append("#List Fields: " + subclassProperty.listFields.size() + "\n");

		sb.append("#Setter/Getter Methods: " + subclassProperty.setterGetterMethods.size() + "\n");
		sb.append("#Private Methods: " + subclassProperty.privateMethods.size() + "\n");
		sb.append("#Overridden Methods: " + subclassProperty.overriddenMethods.size() + "\n");
		sb.append("#Redundant Overridden Methods: " + subclassProperty.redundantOverriddenMethods.size() + "\n");
		sb.append("#Dummy Methods: " + subclassProperty.dummyMethods.size() + "\n");

		sb.append("#Inline Refactoring Creations: " + refactoringProperty.inlineRefactoringCases + "\n");

		sb.append("#Mock Methods: " + refactoringProperty.mockMethodRefactoringCaseMap.size() + "\n");
		sb.append(
				"#Mock Refactoring Creations: " + ((performanceProperty.creations) - refactoringProperty.inlineRefactoringCases)
						+ "\n");

		sb.append("#Total Creations: " + ((performanceProperty.creations)) + "\n");

		sb.append("#Total Refactoring Subclasses: " + performanceProperty.totalEntities + "\n");

		sb.append("#Total Refactoring Time Cost(ms): " + performanceProperty.timeElapsed + "\n");

		sb.append("#LLOC Difference: " + staticProperty.diffLOC + "\n");
		sb.append("#Method Difference: " + staticProperty.diffMethods + "\n");
		sb.append("#Field Difference: " + staticProperty.diffFields + "\n");
		sb.append("#Variable Difference: " + staticProperty.diffVariables + "\n");
		sb.append("#Class Difference: " + staticProperty.diffClasses + "\n");

		sb.append("#Total Before LLOC: " + staticProperty.totalLOC + "\n");
		sb.append("#Total Before Methods: " + staticProperty.totalMethods + "\n");
		sb.append("#Total Before Fields: " + staticProperty.totalFields + "\n");
		sb.append("#Total Before Variables: " + staticProperty.totalVariables + "\n");
		sb.append("#Total Before Classes: " + staticProperty.totalClasses + "\n");

		// HashSet iteration order is unspecified, so the test-case lines may come in any order.
		for (MethodDeclaration method : modifiedMethods) {
			sb.append("Modified Test Case: " + getName(method) + "\n");
		}
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	/**
	 * Throws IllegalArgumentException unless outputDir is a directory. The file name is the type's
	 * absolute path with its first three characters dropped and separators turned into
	 * underscores, then "-", the class name and ".log". An existing file is overwritten.
	 */
	public void writeTo(File outputDir) {
		if (!outputDir.isDirectory()) {
			throw new IllegalArgumentException("Input file should be a directory.\n");
		}
		String name = typeEntity.getClassName();
		String filePath = typeEntity.typeDeclarationBinding().getJavaElement().getPath().toFile().getAbsolutePath()
				.substring(3).replace(File.separator, "_");
		File output = new File(
				outputDir.getAbsolutePath() + File.separator + filePath + "-" + name + ".log");
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(output));
			writer.append(this.sb.toString());
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts statements, type declarations, method declarations, fields and method-local variables
	 * in a subtree. A Block counts as a statement too, so a method body "{ int x = 1; return x; }"
	 * adds 3 statements (block, declaration, return), 1 method and 1 variable.
	 */
	private class StaticPropertyVisitor extends ASTVisitor {

		public int stmts = 0;
		public int fields = 0;
		public int classes = 0;
		public int methods = 0;
		public int variables = 0;

		/**
		 * Set on entering a method declaration and cleared on leaving it. Parameters are visited
		 * after visit(MethodDeclaration), so they count as variables.
		 */
		private boolean enterMethod;

		@Override
		public boolean visit(TypeDeclaration type) {
			classes++;
			return true;
		}

		@Override
		public boolean visit(MethodDeclaration method) {
			methods++;
			enterMethod = true;
			return true;
		}

		@Override
		public void endVisit(MethodDeclaration method) {
			enterMethod = false;
		}

		@Override
		public boolean visit(AssertStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(Block block) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(BreakStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(ConstructorInvocation statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(ContinueStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(DoStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(EmptyStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(EnhancedForStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(ExpressionStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(ForStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(IfStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(LabeledStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(ReturnStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(SuperConstructorInvocation statement) {
			stmts++;
			return true;
		}

		/**
		 * Each case label, including default, counts as one statement on top of the switch itself.
		 */
		@Override
		public boolean visit(SwitchCase statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(SwitchStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(SynchronizedStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(ThrowStatement statement) {
			stmts++;
			return true;

		}

		@Override
		public boolean visit(TryStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(SingleVariableDeclaration variable) {
			if (enterMethod) {
				variables++;
			}
			return true;
		}

		@Override
		public boolean visit(VariableDeclarationFragment fragment) {
			// The binding is null when bindings are unresolved, and such a fragment is not counted
			// as a field. A class-level field is not counted as a variable, because enterMethod is
			// false there.
			if (fragment.resolveBinding() != null && fragment.resolveBinding().isField()) {
				fields++;
			}
			if (enterMethod) {
				variables++;
			}
			return true;
		}

		@Override
		public boolean visit(VariableDeclarationStatement statement) {
			stmts++;
			return true;
		}

		@Override
		public boolean visit(WhileStatement statement) {
			stmts++;
			return true;
		}
	}

}
