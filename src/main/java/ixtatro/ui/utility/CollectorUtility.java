/*
 * Turns a selection into the test classes a refactoring visitor finds: elements are expanded into
 * compilation units, each unit is parsed with bindings and walked by the one visitor, and the
 * entities in its collector are then filtered to test code.
 */
package ixtatro.ui.utility;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ixtatro.entity.FixedReturnWizardClass;
import ixtatro.entity.TypeEntity;
import ixtatro.visitor.AbstractRefactorOpportunityVisitor;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;

public class CollectorUtility {

	/**
	 * Lets the visitor walk every compilation unit under the selected elements, each unit once,
	 * and returns the entities it collected that lie in test code.
	 */
	public static List<FixedReturnWizardClass> collectChildClassEntity(List<IJavaElement> javaElements,
			AbstractRefactorOpportunityVisitor visitor) {
		// A linked set drops a unit reached twice, as when a project and one of its packages are
		// both selected, and keeps the order in which units were found.
		Set<ICompilationUnit> units = new LinkedHashSet<>();
		for (IJavaElement javaElement : javaElements) {
			try {
				addCompilationUnits(javaElement, units);
			} catch (JavaModelException e) {
				// A model failure is printed and that element skipped; units already added from it
				// stay, and later elements are still expanded.
				e.printStackTrace();
			}
		}
		for (ICompilationUnit unit : units) {
			CompilationUnitParser.parse(unit).accept(visitor);
		}
		List<FixedReturnWizardClass> classes = new ArrayList<>();
		for (TypeEntity typeEntity : visitor.getCollector()) {
			if (typeEntity.isTest()) {
				classes.add(typeEntity);
			}
		}
		return classes;
	}

	private static void addCompilationUnits(IJavaElement javaElement, Set<ICompilationUnit> units)
			throws JavaModelException {
		// Descends from project to source root to package to unit; binary roots are skipped, a
		// type adds its declaring unit, and other kinds such as methods add nothing.
		switch (javaElement.getElementType()) {
		case IJavaElement.JAVA_PROJECT:
			for (IPackageFragmentRoot root : ((IJavaProject) javaElement).getPackageFragmentRoots()) {
				if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
					addCompilationUnits(root, units);
				}
			}
			break;
		case IJavaElement.PACKAGE_FRAGMENT_ROOT:
			for (IJavaElement fragment : ((IPackageFragmentRoot) javaElement).getChildren()) {
				addCompilationUnits(fragment, units);
			}
			break;
		case IJavaElement.PACKAGE_FRAGMENT:
			for (ICompilationUnit unit : ((IPackageFragment) javaElement).getCompilationUnits()) {
				units.add(unit);
			}
			break;
		case IJavaElement.COMPILATION_UNIT:
			units.add((ICompilationUnit) javaElement);
			break;
		case IJavaElement.TYPE:
			units.add(((IMember) javaElement).getCompilationUnit());
			break;
		}
	}
}
