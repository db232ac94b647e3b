/*
 * Wraps one anonymous class declaration from a JDT syntax tree together with the type root it was
 * parsed from. Test or production status is judged from that root's path, and wizardItemString
 * labels the class by file and superclass. The reason is set to fixedBehaviorClass at construction
 * and never changes, and canRefactor always returns true.
 */
package ixtatro.entity;

import ixtatro.opportunities.detector.FixedReturnUnqualifiedReason;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;

public class AnonymousChildClassEntity implements FileAttribute, FixedReturnWizardClass {
	protected AnonymousClassDeclaration anonymousClassDeclaration;
	private ITypeRoot fTypeRoot;
	private FixedReturnUnqualifiedReason reason;

	public AnonymousChildClassEntity(ITypeRoot typeRoot, AnonymousClassDeclaration anonymousClassDeclaration) {
		super();
		this.fTypeRoot = typeRoot;
		this.anonymousClassDeclaration = anonymousClassDeclaration;
		this.reason = FixedReturnUnqualifiedReason.fixedBehaviorClass;
	}

	public boolean canRefactor() {
		anonymousClassDeclaration.resolveBinding();
		return true;
	}
	
	public FixedReturnUnqualifiedReason unqualifiedReason() {
		return reason;
	}
	

	@Override
	public String wizardItemString() {
		// The binding is resolved once for the Java element and again for the superclass, so the
		// declaration must come from a tree parsed with bindings.
		IJavaElement javaElement = anonymousClassDeclaration.resolveBinding().getJavaElement();
		String compilationUnitCanonicalAbsPathString = javaElement.getPath().toFile().getPath();
		String superClassQualifiedName = anonymousClassDeclaration.resolveBinding().getSuperclass().getQualifiedName();
		// Joins the declaring file's path and the superclass's qualified name with a colon, for
		// example a path ending in Foo.java followed by ":java.lang.Thread".
		return new StringBuilder(compilationUnitCanonicalAbsPathString).append(":")
				.append(superClassQualifiedName).toString();
	}

	@Override
	public boolean isTest() {
		return FileUtility.isTest(fTypeRoot.getPath());
	}

	@Override
	public boolean isProduction() {
		return FileUtility.isProduction(fTypeRoot.getPath());
	}

	@Override
	public boolean isFromSource() {
		// Always true, because the entity is only built from a declaration node in a parsed source
		// tree.
		return true;
	}
	
	public String path() {
		return fTypeRoot.getPath().toString();
	}
}
