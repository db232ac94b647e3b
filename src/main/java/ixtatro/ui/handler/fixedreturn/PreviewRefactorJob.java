/*
 * Builds refactoring text edits for a chosen type and every type nested under it, then groups them
 * into one preview document per file. The walk handles children before their parent, and every
 * level feeds the same CollectRewriteUnits and RewriteCollector, so the whole tree turns into a
 * single list of edits at the end. For each type, the order is fixed: build content for all core
 * units, rewrite the core units, then rewrite the auxiliary units using the builder's mock method
 * map. getPreviewDocuments needs run or extractEdits to have filled the edit list first.
 */
package ixtatro.ui.handler.fixedreturn;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class PreviewRefactorJob extends Job{
	private TypeEntity typeEntity;
	/**
	 * Replaced by each extraction; it starts empty, so asking for a preview before extraction
	 * gives an empty list.
	 */
	private List<RefactorEdit> editLists;
	/**
	 * Made once per job for the root type and passed to every builder, writer and collector, so a
	 * single log covers the whole tree.
	 */
	private RefactorLogger logger;
	/**
	 * A public static switch read after each extraction; when true, the log is finished and
	 * written to LOG_SAVE_DIRECTIORY.
	 */
	public static boolean LOG_ENABLE = false;
	public static File LOG_SAVE_DIRECTIORY = new File("D:\\projects\\extension_auto_refactoring\\Logging_data\\extension-projects\\");
	
	public PreviewRefactorJob(TypeEntity typeEntity) {
		super("Select class to refactor");
		this.typeEntity = typeEntity;
		logger = new RefactorLogger(this.typeEntity);
		editLists = new ArrayList<>();
	}
	
	/**
	 * Post-order walk: for a root R with child C and grandchild G, the order is G, C, R.
	 */
	private void executeTreeEntities(TypeEntity typeEntity, 
								 CollectRewriteUnits collector,
								 RewriteCollector rewriteCollector) throws Exception {
		for(TypeEntity subTypeEntity : typeEntity.getChildTypeEntities()) {
			executeTreeEntities(subTypeEntity, collector, rewriteCollector);
		}
		executeSingleEntity(typeEntity, collector, rewriteCollector);
	}
	
	private void executeSingleEntity(TypeEntity typeEntity,
									 CollectRewriteUnits collector, 
									 RewriteCollector rewriteCollector) throws Exception {
		// A new builder and new writers are made for each type, but all of them log into the
		// shared logger.
		RefactorContentBuilder builder = new RefactorContentBuilder(collector, logger);
		CoreASTWriter coreWriter = new CoreASTWriter(logger);
		AuxiliaryWriter auxiliaryWriter = new AuxiliaryWriter(logger);
		logger.add(typeEntity.getCompilationUnit());
		
		Set<ASTRewriteUnit> coreRewriteUnits = collector.collectASTRewriteUnits(typeEntity);
		Set<AuxiliaryRewriteUnit> auxiliaryRewriteUnits = collector.collectAuxiliaryRewriteUnits(typeEntity);
		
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
		
		for(AuxiliaryRewriteUnit rewriteUnit : auxiliaryRewriteUnits) {
			auxiliaryWriter.rewriteAuxiliaryRewriteUnit(rewriteUnit);
			// The builder's mock method map comes from this type's builds above, which is why the
			// auxiliary pass comes after them.
			auxiliaryWriter.refactorMovePrivateMethodDeclaration(rewriteUnit, builder.getMockMethodRefactorContentMap());
			logger.add(rewriteUnit.getCompilationUnit());
		}
		// The results go into the collector shared across the tree; nothing becomes a text edit
		// until collectRewriteEdits runs.
		rewriteCollector.addAllAuxiliaryRewriteUnits(auxiliaryRewriteUnits);
		rewriteCollector.addAllCoreRewriteUnits(coreRewriteUnits);
		rewriteCollector.addAllMockMethodRewriteUnits(builder.getMockMethodRefactorContentMap(), collector.getController());
		rewriteCollector.addAllParameterizedRewriteUnits(builder.getMockMethodRefactorContentMap(), collector.getController());
		rewriteCollector.addRefactorSubclassRewriteUnits(builder, collector.getController(), typeEntity);
	}
	
	/**
	 * Job entry point that repeats the steps of extractEdits. An exception skips the steps after
	 * it, including the cache clean, and is printed, and OK status is returned either way.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		try {
			ASTRewriteControl controller = new ASTRewriteControl();
			CollectRewriteUnits collector = new CollectRewriteUnits(controller);
			RewriteCollector rewriteCollector = new RewriteCollector(logger);
			executeTreeEntities(typeEntity, collector, rewriteCollector);
			editLists = CoreASTWriteAction.collectRewriteEdits(rewriteCollector);
			MethodCallHierarchy.cleanCompilationUnitCache();
			if(LOG_ENABLE) {
				logger.finishLogging();
				logger.writeTo(LOG_SAVE_DIRECTIORY);
			}
		} catch(Exception e1) {
			e1.printStackTrace();
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Runs on the caller's thread, so getPreviewDocuments can be read as soon as this returns;
	 * each call gets a new controller and collectors but reuses this job's logger.
	 */
	public void extractEdits() {
		ASTRewriteControl controller = new ASTRewriteControl();
		CollectRewriteUnits collector = new CollectRewriteUnits(controller);
		RewriteCollector rewriteCollector = new RewriteCollector(logger);
		try {
			executeTreeEntities(typeEntity, collector, rewriteCollector);
			editLists = CoreASTWriteAction.collectRewriteEdits(rewriteCollector);
			MethodCallHierarchy.cleanCompilationUnitCache();
			if(LOG_ENABLE) {
				logger.finishLogging();
				logger.writeTo(LOG_SAVE_DIRECTIORY);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Groups edits by path: two edits on P and one on Q give two documents, with both of P's edits
	 * added in list order to a document wrapping the first edit's IDocument.
	 */
	public List<RefactorDocument> getPreviewDocuments(){
		Map<IPath, RefactorDocument> documents = new HashMap<>();
		for(RefactorEdit edit: editLists) {
			documents.computeIfAbsent(
					edit.getPath(), 
					document -> 
					new RefactorDocument(edit.getPath(), edit.getDocument())
					)
			.addEdit(edit);
		}
		// Adding the edits changed the live IDocument; undoing them restores its text, while each
		// RefactorDocument keeps the before and after strings it captured.
		for(RefactorDocument document : documents.values()) {
			document.undoEdits();
		}
		return new ArrayList<>(documents.values());
	}
}
