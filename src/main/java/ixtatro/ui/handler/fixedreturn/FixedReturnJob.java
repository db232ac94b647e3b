/*
 * Eclipse job that applies the fixed-return refactoring to a type entity and all its child
 * entities. run starts a thread that only posts the work to the UI thread. There, one
 * CollectRewriteUnits and one RewriteCollector are shared across the whole entity tree. The
 * entities are visited children first; each is built, written and recorded, and only then are all
 * collected rewrites applied in one step. Logging is written to a directory only when LOG_ENABLE
 * is set.
 */
package ixtatro.ui.handler.fixedreturn;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

import ixtatro.ast.utility.MethodCallHierarchy;
import ixtatro.astRewrite.ASTRewriteUnit;
import ixtatro.astRewrite.AuxiliaryRewriteUnit;
import ixtatro.astRewrite.CollectRewriteUnits;
import ixtatro.astRewrite.actions.CoreASTWriteAction;
import ixtatro.astRewrite.actions.RewriteCollector;
import ixtatro.astRewrite.services.ASTRewriteControl;
import ixtatro.astRewrite.services.AuxiliaryWriter;
import ixtatro.astRewrite.services.CoreASTWriter;
import ixtatro.astRewrite.services.RefactorContentBuilder;
import ixtatro.entity.TypeEntity;
import ixtatro.logger.RefactorLogger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class FixedReturnJob extends Job {
	
	private TypeEntity typeEntity;
	private RefactorLogger logger ;

	
	/**
	 * Global switch read after every run; it is off by default, so finishLogging and writeTo are
	 * skipped.
	 */
	public static boolean LOG_ENABLE = false;
	public static File LOG_SAVE_DIRECTIORY = new File("D:\\projects\\extension_auto_refactoring\\Logging_data\\extension-projects\\");

	public FixedReturnJob(TypeEntity classProperty) {
		super("Select class to refactor");
		this.typeEntity = classProperty;
		this.logger = new RefactorLogger(typeEntity);
	}

	private void executeTreeEntities(TypeEntity typeEntity, CollectRewriteUnits collector, RewriteCollector rewriteCollector) throws Exception {
		// Post-order traversal: for a parent P with children A and B, A's whole subtree runs, then
		// B's, then P itself.
		for(TypeEntity subTypeEntity : typeEntity.getChildTypeEntities()) {
			executeTreeEntities(subTypeEntity, collector, rewriteCollector);
		}
		executeSingleEntity(typeEntity, collector, rewriteCollector);
	}
	
	private void executeSingleEntity(TypeEntity typeEntity, CollectRewriteUnits collector, RewriteCollector rewriteCollector) throws Exception{
		// The builder is made fresh per entity, so its mock method content map covers only this
		// entity's core units.
		RefactorContentBuilder builder = new RefactorContentBuilder(collector, this.logger);
		CoreASTWriter coreWriter = new CoreASTWriter(this.logger); 
		AuxiliaryWriter auxiliaryWriter = new AuxiliaryWriter(this.logger);
		
		logger.add(typeEntity.getCompilationUnit());
		
		Set<ASTRewriteUnit> coreRewriteUnits = collector.collectASTRewriteUnits(typeEntity);
		Set<AuxiliaryRewriteUnit> auxiliaryRewriteUnits = collector.collectAuxiliaryRewriteUnits(typeEntity);

		
		// Every core unit is built before any is written, so the writers below and the
		// rewriteCollector calls see the builder's full mock method map.
		for(ASTRewriteUnit rewriteUnit : coreRewriteUnits) {
			builder.build(rewriteUnit);
		}
		for(ASTRewriteUnit rewriteUnit : coreRewriteUnits) {
			coreWriter.rewriteCreation(rewriteUnit);
			coreWriter.refactorFields(rewriteUnit);
			coreWriter.refactorSetterGetterMethod(rewriteUnit);
			logger.add(rewriteUnit.getCompilationUnit());
			logger.addRewriteUnit(rewriteUnit);
			
		}
		// The auxiliary units are written after the core units, and the move-private-method step
		// reads the mock method map filled by the build loop.
		for(AuxiliaryRewriteUnit rewriteUnit : auxiliaryRewriteUnits) {
			auxiliaryWriter.rewriteAuxiliaryRewriteUnit(rewriteUnit);
			auxiliaryWriter.refactorMovePrivateMethodDeclaration(rewriteUnit, builder.getMockMethodRefactorContentMap());
			this.logger.add(rewriteUnit.getCompilationUnit());
		}
		

		// These calls only record rewrites; nothing reaches the files until applyRewriteAction
		// runs in run after the whole tree is traversed.
		rewriteCollector.addAllAuxiliaryRewriteUnits(auxiliaryRewriteUnits);
		rewriteCollector.addAllCoreRewriteUnits(coreRewriteUnits);
		rewriteCollector.addAllMockMethodRewriteUnits(builder.getMockMethodRefactorContentMap(), collector.getController());
		rewriteCollector.addAllParameterizedRewriteUnits(builder.getMockMethodRefactorContentMap(), collector.getController());
		rewriteCollector.addRefactorSubclassRewriteUnits(builder, collector.getController(), typeEntity);
		
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The work is handed to a new thread and then posted to the UI thread. run therefore
		// always returns OK at once, and a failure is shown in a dialog.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {

						try {
							// One controller, collector and rewrite collector serve every entity
							// in the tree, so rewrites from child and parent entities are gathered
							// together and applied in a single applyRewriteAction call.
							ASTRewriteControl controller = new ASTRewriteControl();
							CollectRewriteUnits collector = new CollectRewriteUnits(controller);
							RewriteCollector rewriteCollector = new RewriteCollector(logger);
							
							executeTreeEntities(typeEntity, collector, rewriteCollector);
							
							CoreASTWriteAction.applyRewriteAction(rewriteCollector);

							if (LOG_ENABLE) {
								logger.finishLogging();
								logger.writeTo(LOG_SAVE_DIRECTIORY);
							}

						} catch (Exception e) {
							e.printStackTrace();
							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
									"An error has occurred:\n\n" + sw);
						} finally {
							// Runs whether or not the refactoring succeeds, so a failure still
							// clears the cached compilation units for the next run.
							MethodCallHierarchy.cleanCompilationUnitCache();
						}
					}

				});

			}
		}).start();

		return Status.OK_STATUS;
	}



}
