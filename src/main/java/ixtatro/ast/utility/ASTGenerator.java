/*
 * Walks a class hierarchy downward from a ChildClassEntity by recursion. The entity's type
 * declaration is visited with ClassPropertyVisitor. Its direct subclasses then come from the Java
 * model's type hierarchy, and each one's declaration is re-parsed from its own compilation unit.
 * Each declaration becomes a new AnonymousClassEntity or ChildClassEntity linked to the current
 * entity, then is parsed in turn. Anonymous entities are only visited; their subclasses are never
 * searched.
 */
package ixtatro.ast.utility;

import ixtatro.entity.AnonymousClassEntity;
import ixtatro.entity.ChildClassEntity;
import ixtatro.ui.utility.CompilationUnitParser;
import ixtatro.visitor.AnonymousClassPropertyVisitor;
import ixtatro.visitor.ClassPropertyVisitor;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class ASTGenerator {
	
	public void parse(AnonymousClassEntity anonymousClassEntity) {
		AnonymousClassPropertyVisitor visitor=new AnonymousClassPropertyVisitor(anonymousClassEntity);
		anonymousClassEntity.anonymousClassDeclaration().accept(visitor);
	}
	
	
	public void parse(ChildClassEntity childClassEntity) {
		ClassPropertyVisitor visitor = new ClassPropertyVisitor(childClassEntity);
		childClassEntity.typeDeclaration().accept(visitor);
		// The cast needs a resolved binding whose Java element is an IType, so the declaration
		// must come from an AST built with bindings.
		IType type = (IType) childClassEntity.typeDeclaration().resolveBinding().getJavaElement();
		try {
			// getSubclasses gives only direct subclasses; deeper levels are reached because each
			// ChildClassEntity case calls this method again.
			IType[] subclasses = type.newTypeHierarchy(null).getSubclasses(type);
			// create AnonymousClassEntity and ChildClassEntity and parse them
			for (IType subType : subclasses) {
				// Dispatch on the kind of declaring node; subclass declarations of any other node
				// kind are passed over.
				switch(CompilationUnitParser.parse(subType).findDeclaringNode(subType.getKey()).getNodeType()) {
				case ASTNode.ANONYMOUS_CLASS_DECLARATION:
					AnonymousClassEntity subAnonymousClassEntity = new AnonymousClassEntity(childClassEntity,
							(AnonymousClassDeclaration) CompilationUnitParser.parse(subType)
									.findDeclaringNode(subType.getKey()));
					parse(subAnonymousClassEntity);
					break;
				case ASTNode.TYPE_DECLARATION:
					ChildClassEntity subChildClassEntity = new ChildClassEntity((TypeDeclaration) CompilationUnitParser
							.parse(subType).findDeclaringNode(subType.getKey()), childClassEntity);
					parse(subChildClassEntity);
					break;
				}
			}
		} catch (JavaModelException e) {
			// A failure to build the hierarchy is only printed, so this entity keeps its visited
			// properties but gets no subclass entities.
			e.printStackTrace();
		}
	}

}
