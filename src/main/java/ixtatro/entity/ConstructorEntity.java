/*
 * A MethodEntity for a constructor declaration, which differs from the base only in reporting
 * isConstructor as true.
 */
package ixtatro.entity;

import org.eclipse.jdt.core.dom.MethodDeclaration;

public class ConstructorEntity extends MethodEntity {
	
	public ConstructorEntity(TypeEntity childClassEntity, MethodDeclaration sourceConstructorMethodDeclaration) {
		super(childClassEntity, sourceConstructorMethodDeclaration);
	}

	@Override
	public boolean isConstructor() {
		return true;
	}
}
