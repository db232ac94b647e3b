package ixtatro.visitor;

import java.util.List;

import ixtatro.ast.utility.ASTGenerator;
import ixtatro.entity.TypeEntity;
import ixtatro.logger.DetectionLogger;

import org.eclipse.jdt.core.dom.ASTVisitor;

/**
 * Walks compilation units and collects the type entities that qualify for a refactoring.
 */
public abstract class AbstractRefactorOpportunityVisitor extends ASTVisitor {
	protected List<TypeEntity> collector;
	protected ASTGenerator generator;

	public abstract DetectionLogger getLogger();

	public List<TypeEntity> getCollector() {
		return collector;
	}
}
