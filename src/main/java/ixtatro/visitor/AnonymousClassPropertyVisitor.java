package ixtatro.visitor;

import ixtatro.entity.AnonymousClassEntity;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Collects the fields and methods declared in the body of exactly the anonymous class held by
 * classProperty, as ClassPropertyVisitor does for a named class.
 */
public class AnonymousClassPropertyVisitor extends ASTVisitor {

	private AnonymousClassEntity classProperty;

	public AnonymousClassPropertyVisitor(AnonymousClassEntity classProperty) {
		this.classProperty = classProperty;
	}

	@Override
	public boolean visit(AnonymousClassDeclaration anonymousClassDeclaration) {
		// Nested anonymous classes keep their members to themselves.
		return anonymousClassDeclaration == classProperty.anonymousClassDeclaration();
	}

	@Override
	public boolean visit(TypeDeclaration typeDeclaration) {
		return false;
	}

	@Override
	public boolean visit(FieldDeclaration fd) {
		for (Object object : fd.fragments()) {
			classProperty.addField((VariableDeclarationFragment) object, fd.getType().resolveBinding().getTypeDeclaration());
		}
		return true;
	}

	@Override
	public boolean visit(MethodDeclaration md) {
		classProperty.addMethodProperty(ClassPropertyVisitor.getMethodProperty(classProperty, md));
		return true;
	}
}
