/*
 * Finds classes that qualify for the fixed-return refactoring and logs a verdict for each one. For
 * each type declaration, a cheap simple check runs first. Declarations that pass it are wrapped in
 * a class-hierarchy entity, parsed, and checked within a time limit. Checking is depth-first: when
 * an entity fails, every ancestor and every descendant gets the same failure reason. A second walk
 * then adds qualifying entities to the collector and prints and logs a verdict line for every
 * entity in the tree.
 */
package ixtatro.visitor.fixedreturn;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ixtatro.ast.utility.ASTGenerator;
import ixtatro.entity.ChildClassEntity;
import ixtatro.entity.TypeEntity;
import ixtatro.logger.DetectionLogger;
import ixtatro.opportunities.detector.FixedReturnDetector;
import ixtatro.opportunities.detector.FixedReturnUnqualifiedReason;
import ixtatro.opportunities.detector.SimpleDetector;
import ixtatro.ui.utility.TimeLimitedCodeBlock;
import ixtatro.visitor.AbstractRefactorOpportunityVisitor;

import org.eclipse.jdt.core.dom.TypeDeclaration;

public class FixedReturnRefactorOpportunityVisitor extends AbstractRefactorOpportunityVisitor {
	protected FixedReturnDetector detector = new FixedReturnDetector();
	private SimpleDetector simpleDetector = new SimpleDetector();
	private DetectionLogger logger = new DetectionLogger();

	/**
	 * Seconds allowed for parsing and checking one type declaration before the run is abandoned
	 * with a TimeoutException.
	 */
	private final static int allowableTime = 30;

	public FixedReturnRefactorOpportunityVisitor() {
		this.collector = new ArrayList<TypeEntity>();
		this.generator = new ASTGenerator();

		logger = new DetectionLogger();
	}

	/**
	 * Stamps the reason on this entity and recursively on every nested child entity, so an entire
	 * subtree shares one failure cause.
	 */
	private void setSubclassUnqualifiedReason(TypeEntity typeEntity,
			FixedReturnUnqualifiedReason reason) {
		typeEntity.setQualifier(reason);

		if (typeEntity instanceof ChildClassEntity) {
			for (TypeEntity subClass : ((ChildClassEntity) typeEntity)
					.getChildTypeEntities()) {
				setSubclassUnqualifiedReason(subClass, reason);
			}
		}
	}

	@Override
	public DetectionLogger getLogger() {
		return logger;
	}

	/**
	 * The detector is reused: setClass must come before checkQualification, which records the
	 * outcome on the entity that canRefactor and getUnqualifiedReason then read.
	 */
	private void dfsCheckQualifications(TypeEntity typeEntity) {
		detector.setClass(typeEntity);
		detector.checkQualification();

		if (!typeEntity.canRefactor()) {
			/*
			 * If the class could not be refactored, then all its super classes
			 * couldn't either. Or if the class could be refactored, we need to
			 * check its subclasses.
			 */

			// Handle super classes
			FixedReturnUnqualifiedReason reason = typeEntity
					.getUnqualifiedReason();
			TypeEntity cur = typeEntity;

			// Walks parent links up to the root, giving each enclosing ancestor the same failure
			// reason.
			while (cur.getParentChildClassEntity() != null) {
				cur = cur.getParentChildClassEntity();
				cur.setQualifier(reason);
			}

			// Handle sub classes
			setSubclassUnqualifiedReason(typeEntity, reason);

			return;
		}

		if (typeEntity instanceof ChildClassEntity) {
			// Check for child class
			for (TypeEntity subClass : ((ChildClassEntity) typeEntity)
					.getChildTypeEntities()) {
				// Only reached when this entity qualified, so each child is checked on its own.
				dfsCheckQualifications(subClass);
			}
		}

	}

	/**
	 * Must run after dfsCheckQualifications, since it only reads the verdicts already stored on
	 * each entity while walking the same tree.
	 */
	private void addQualifiedTypeEntities(
			TypeEntity typeEntity) {

		if (typeEntity.canRefactor()) {
			collector.add(typeEntity);

			System.out.println("Qualified," + typeEntity.wizardItemString()
					+ "," + detector.reason());

			logger.addQualificationInformation(typeEntity, true,
					detector.reason().toString());
		} else {
			FixedReturnUnqualifiedReason reason = typeEntity
					.getUnqualifiedReason();
			System.out.println("Unqualified," + typeEntity.wizardItemString()
					+ "," + reason);

			logger.addQualificationInformation(typeEntity, false,
					reason.toString());
		}

		if (typeEntity instanceof ChildClassEntity) {
			// Check for child class
			for (TypeEntity subClass : ((ChildClassEntity) typeEntity)
					.getChildTypeEntities())
				addQualifiedTypeEntities(subClass);
		}
	}

	@Override
	public boolean visit(TypeDeclaration td) {
		logger.start(td);

		simpleDetector.setTypeDeclaration(td);
		simpleDetector.setLogger(logger);

		// A declaration rejected by the cheap check ends its log entry without parsing; returning
		// true still lets the visitor reach nested declarations.
		if (!simpleDetector.qualification()) {
			logger.end();
			return true;
		}
        try 
        {
            TimeLimitedCodeBlock.runWithTimeout(new Runnable() 
            {
               @Override
               public void run() 
               {
        
        		final ChildClassEntity childClassEntity = new ChildClassEntity(
        				td);
        
        		generator.parse(childClassEntity);
        		// Closes the log entry after parsing, before the qualification passes add their
        		// results.
        		logger.end();
        
        		dfsCheckQualifications(childClassEntity);
        
        		addQualifiedTypeEntities(childClassEntity);
               }
             }, allowableTime, TimeUnit.SECONDS);
          }
          catch (TimeoutException e) 
          {
          }
          catch (Exception e){
              e.printStackTrace();
          }

		// Returning true makes the visitor also descend into nested type declarations.
		return true;
	}

}
