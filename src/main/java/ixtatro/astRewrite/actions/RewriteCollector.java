/*
 * Gathers pending AST rewrites, each mapped to the compilation unit it edits, plus files to
 * delete, so that CoreASTWriteAction can later preview or apply them together. Callers add core
 * and auxiliary rewrite units, queue generated mock methods into their target types, and queue
 * removal of a refactored subclass. Each added node and each deletion is also reported to the
 * logger. The map is keyed by ASTRewrite, so adding a rewrite twice keeps one entry whose
 * compilation unit is the last one added.
 */
package ixtatro.astRewrite.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixtatro.ast.utility.MethodCallHierarchy;
import ixtatro.astRewrite.ASTRewriteUnit;
import ixtatro.astRewrite.AuxiliaryRewriteUnit;
import ixtatro.astRewrite.services.ASTRewriteControl;
import ixtatro.astRewrite.services.RefactorContentBuilder;
import ixtatro.entity.ChildClassEntity;
import ixtatro.entity.TypeEntity;
import ixtatro.logger.RefactorLogger;
import ixtatro.refactor.content.MockMethodRefactorContent;
import ixtatro.refactor.content.ParameterizedMockMethodRefactorContent;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

public class RewriteCollector {
	
	/**
	 * Shared with CoreASTWriteAction through the getter, which returns this live map rather than a
	 * copy.
	 */
	private Map<ASTRewrite, CompilationUnit> astRewrites;
	
	// Stub files to delete once the rewrites are applied; a preview leaves them.
	private List<IFile> deletedFiles = new ArrayList<>();
	
	private RefactorLogger logger;

	public RewriteCollector(RefactorLogger logger) {
		this.astRewrites = new HashMap<ASTRewrite, CompilationUnit>();
		this.logger = logger;
	}


	public Map<ASTRewrite, CompilationUnit> getASTRewrites() {
		return astRewrites;
	}

	public List<IFile> getDeletedFiles() {
		return deletedFiles;
	}

	public void addAllAuxiliaryRewriteUnits(Collection<AuxiliaryRewriteUnit> units) {
		for (AuxiliaryRewriteUnit rewriteUnit : units) {
			addAuxiliaryRewriteUnit(rewriteUnit);
		}
	}

	public void addAuxiliaryRewriteUnit(AuxiliaryRewriteUnit rewriteUnit) {
		astRewrites.put(rewriteUnit.getASTRewrite(), rewriteUnit.getCompilationUnit());
	}

	/**
	 * for parameterized mock method
	 * @param mockMethodRefactorContentMap
	 * @param controller
	 */
	public void addAllParameterizedRewriteUnits(
			Map<MethodDeclaration, MockMethodRefactorContent> mockMethodRefactorContentMap,
			ASTRewriteControl controller) {
		
		// Handles only the parameterized contents; addAllMockMethodRewriteUnits handles the
		// others, so calling both covers each content once.
		for (MockMethodRefactorContent content : mockMethodRefactorContentMap.values()) {
			if (content instanceof ParameterizedMockMethodRefactorContent) {
				CompilationUnit compilationUnit = content.getCompilationUnit();
				ASTRewrite rewrite = controller.getASTRewrite(compilationUnit);
				// Unlike MockMethodWriteAction, the target is the content's injection type, not
				// the unit's first type.
				TypeDeclaration insertTypeDeclaration = content.getInjectionTypeDeclaration();
				ListRewrite listRewrite = rewrite.getListRewrite(insertTypeDeclaration, TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
				listRewrite.insertFirst(content.getMockMethod(), null);			
				logger.addNode(content.getMockMethod());
				astRewrites.put(rewrite, compilationUnit);
			}
		}
		
	}


	public void addAllCoreRewriteUnits(Collection<ASTRewriteUnit> units) {
		for (ASTRewriteUnit rewriteUnit : units) {
			addCoreRewriteUnit(rewriteUnit);
		}		
	}


	public void addCoreRewriteUnit(ASTRewriteUnit rewriteUnit) {
		astRewrites.put(rewriteUnit.getASTRewrite(), rewriteUnit.getCompilationUnit());	
	}


	public void addRefactorSubclassRewriteUnits(
			RefactorContentBuilder builder, ASTRewriteControl astRewriteControl, TypeEntity typeEntity) {
		
		// Anonymous class entities are left untouched; only the other kinds reach the
		// ChildClassEntity casts below.
		if (typeEntity.getEntityType() == TypeEntity.ANONYMOUS_CLASS_ENTITY) {
			return;
		}
		// Reaches the subclass's compilation unit through its binding's Java element, then finds
		// the TypeDeclaration there by binding key; the checks below read that node.
		CompilationUnit cu = MethodCallHierarchy.getCompilationUnit(
				typeEntity.getCompilationUnit().getJavaElement().getJavaProject(),
				(IMember) ((ChildClassEntity) typeEntity).typeDeclaration().resolveBinding().getJavaElement());
		TypeDeclaration declaration = (TypeDeclaration) cu.findDeclaringNode(
				((ChildClassEntity) typeEntity).typeDeclaration().resolveBinding().getKey());
		// All removals go into the rewrite for the entity's own compilation unit.
		ASTRewrite rewrite = astRewriteControl.getASTRewrite(typeEntity.getCompilationUnit());
		
		// A local class sits in a TypeDeclarationStatement inside a method block, so that
		// statement is removed from the block's statement list.
		if (declaration.isLocalTypeDeclaration()) {
			Block methodBlock = (Block) declaration.getParent().getParent();
			TypeDeclarationStatement typeDeclarationStmt = (TypeDeclarationStatement) declaration.getParent();
			rewrite.getListRewrite(methodBlock, Block.STATEMENTS_PROPERTY).remove(typeDeclarationStmt, null);		
		}
		
		// When mock methods are pending, a top-level subclass is kept as an emptied declaration.
		// With none pending, its whole file is queued for deletion instead.
		if (builder.getMockMethodRefactorContentMap().size() != 0) {
			// remove type parameters, supertypes and all body declarations
			if (!declaration.resolveBinding().isTopLevel()) {
				// In either branch, a nested or local subclass is removed as a whole, and
				// processing stops after logging it.
				rewrite.remove(declaration, null);	
				logger.deleteNode(declaration);
				return; 
			}		
			
			deleteAllNodes(rewrite.getListRewrite(declaration, TypeDeclaration.TYPE_PARAMETERS_PROPERTY));
			
			if (declaration.getSuperclassType() != null) {
				rewrite.remove(declaration.getSuperclassType(), null);	
				logger.deleteNode(declaration.getSuperclassType());
			}
			
			deleteAllNodes(rewrite.getListRewrite(declaration, TypeDeclaration.SUPER_INTERFACE_TYPES_PROPERTY));
			
			deleteAllNodes(rewrite.getListRewrite(declaration, TypeDeclaration.BODY_DECLARATIONS_PROPERTY));
		
		
		} else {
			if (!declaration.resolveBinding().isTopLevel()) {
				rewrite.remove(declaration, null);	
				logger.deleteNode(declaration);
				return;
			}
			
			// delete the whole source file of the top-level subclass
			try {
				// The file is only queued here, and CoreASTWriteAction deletes it after the
				// rewrites are applied. If the lookup fails, the exception is printed and the file
				// stays in place.
				deletedFiles.add((IFile) cu.getJavaElement().getCorrespondingResource());
				logger.deleteNode(cu);
			} catch (JavaModelException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private void deleteAllNodes(ListRewrite listRewrite) {
		// Iterates the original list, which removals do not change, so every original entry is
		// removed and logged once.
		for (Object obj : listRewrite.getOriginalList()) {
			listRewrite.remove((ASTNode) obj, null);
			logger.deleteNode((ASTNode) obj);
		}
	}


	/**
	 * for behavior mock method
	 * @param mockMethodRefactorContentMap
	 * @param controller
	 */
	public void addAllMockMethodRewriteUnits(
			Map<MethodDeclaration, MockMethodRefactorContent> mockMethodRefactorContentMap, ASTRewriteControl controller) {
	
		// Collects into a local map that shadows the field and then merges it in below; the result
		// equals putting each entry into the field directly.
		Map<ASTRewrite, CompilationUnit> astRewrites = new HashMap<ASTRewrite, CompilationUnit>();
	
		for (MockMethodRefactorContent content : mockMethodRefactorContentMap.values()) {
			if (!(content instanceof ParameterizedMockMethodRefactorContent)) {
				CompilationUnit compilationUnit = content.getCompilationUnit();
				ASTRewrite rewrite = controller.getASTRewrite(compilationUnit);
				TypeDeclaration insertTypeDeclaration = content.getInjectionTypeDeclaration();
				ListRewrite listRewrite = rewrite.getListRewrite(insertTypeDeclaration, TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
				listRewrite.insertFirst(content.getMockMethod(), null);	
				logger.addNode(content.getMockMethod());
				astRewrites.put(rewrite, compilationUnit);
			}
		}
	
		for (ASTRewrite rewrite : astRewrites.keySet()) {
			CompilationUnit compilationUnit = astRewrites.get(rewrite);
			this.astRewrites.put(rewrite, compilationUnit);
		}
		
	}
	
}
