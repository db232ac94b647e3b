/*
 * Wraps a supertype by its binding, keeping the declaration only when built from one. For the
 * binding-only constructor, typeDeclaration returns an empty Optional. Test and production status
 * follow the binding's Java element path, and types not from source are neither.
 */
package ixtatro.entity;

import java.util.Optional;

import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class ParentClassEntity implements FileAttribute {
	private TypeDeclaration typeDeclaration;
	private ITypeBinding typeBinding;

	public ParentClassEntity(TypeDeclaration typeDeclaration) {
		super();
		this.typeDeclaration = typeDeclaration;
		this.typeBinding = typeDeclaration.resolveBinding();
	}

	public ParentClassEntity(ITypeBinding typeBinding) {
		this.typeBinding = typeBinding;
	}

	public Optional<TypeDeclaration> typeDeclaration() {
		return Optional.ofNullable(typeDeclaration);
	}

	public ITypeBinding typeBinding() {
		return typeBinding;
	}

	@Override
	public boolean isTest() {
		if (isFromSource())
			return FileUtility.isTest(typeBinding.getJavaElement().getPath());
		return false;
	}

	@Override
	public boolean isProduction() {
		if (isFromSource())
			return FileUtility.isProduction(typeBinding.getJavaElement().getPath());
		return false;
	}

	@Override
	public boolean isFromSource() {
		return typeBinding.isFromSource();
	}

	/**
	 * Appends at most one suffix, because a path cannot be both test and production. For example,
	 * a type in src/test/Foo.java gets "(Test Class)" and a library type gets "(Third Party
	 * Class)". A source type whose path does not end in .java gets no suffix.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder("Parent Class: ")
				.append(typeBinding.getQualifiedName()).toString());
		if (isFromSource()) {
			if (isProduction())
				sb.append("(Production Class)");
			if (isTest())
				sb.append("(Test Class)");
		} else {
			sb.append("(Third Party Class)");
		}

		return sb.toString();
	}
}
