/*
 * Wraps one type declaration together with the Java-model compilation unit that holds it. The
 * constructor reaches that unit through the declaration's root CompilationUnit. Accessors expose
 * both values, and neither is reassigned after construction.
 */
package ixtatro.refactorUnit;

import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Refactor per compilation unit
 *
 */
public class IxtaTroUnit {
	private final TypeDeclaration typeDeclaration;
	private final ICompilationUnit compilationUnit;
	
	private List<Object> callers;
	
	public IxtaTroUnit(TypeDeclaration typeDeclaration) {
		this.typeDeclaration = typeDeclaration;
		// The root must be a CompilationUnit, otherwise the cast throws.
		CompilationUnit unit = (CompilationUnit) typeDeclaration.getRoot();
		// getJavaElement gives null when the AST was not created from a Java model element, so
		// rootCompilationUnit can then be null.
		this.compilationUnit = (ICompilationUnit) unit.getJavaElement(); 
		this.computeCallers();
		
	}

	private void computeCallers() {
	}

	public TypeDeclaration typeDeclaration() {
		return this.typeDeclaration;
	}
	
	public ICompilationUnit rootCompilationUnit() {
		return this.compilationUnit;
	}
	
	
}
