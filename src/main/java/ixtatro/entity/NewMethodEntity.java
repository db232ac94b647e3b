/*
 * A MethodEntity whose isNewMethod returns true. Nothing else differs from the base class.
 */
package ixtatro.entity;

import org.eclipse.jdt.core.dom.MethodDeclaration;

public class NewMethodEntity extends MethodEntity {
	public NewMethodEntity(TypeEntity childClassEntity, MethodDeclaration sourceConstructorMethodDeclaration) {
		super(childClassEntity, sourceConstructorMethodDeclaration);
	}

	@Override
	public boolean isNewMethod() {
		return true;
	}
}
