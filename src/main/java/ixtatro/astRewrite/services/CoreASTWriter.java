/*
 * Turns a class instance creation in test code into a mock by recording edits on the Eclipse JDT
 * ASTRewrite held by each rewrite unit and mirroring every edit to the RefactorLogger.
 * rewriteCreation picks a strategy from the unit's refactor type. The strategies replace the
 * creation expression, insert generated statements next to the creating statement or into a
 * @Before method, and extend throws clauses and imports. refactorFields then runs four
 * field-rewriting passes over the same rewrite, each delegating to a collector whose units apply
 * their own edits. Edits are only recorded here and take effect when the caller applies the
 * ASTRewrite.
 */
package ixtatro.astRewrite.services;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixtatro.astRewrite.ASTRewriteUnit;
import ixtatro.astRewrite.MethodASTRewriteUnit;
import ixtatro.astRewrite.TypeASTRewriteUnit;
import ixtatro.astRewrite.refactorUnit.FieldAccessRefactorUnit;
import ixtatro.astRewrite.refactorUnit.FieldAssertionStatementRefactorUnit;
import ixtatro.astRewrite.refactorUnitCollector.CheckerFieldAssertionStatementRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.CounterFieldAssertionStatementRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.ListFieldAccessRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.NewFieldAccessRefactorUnitCollector;
import ixtatro.entity.RefactorType;
import ixtatro.factory.ASTNodeFactory;
import ixtatro.logger.RefactorLogger;
import ixtatro.refactor.RefactorUtilities;
import ixtatro.refactor.content.CheckerFieldContent;
import ixtatro.refactor.content.CounterFieldContent;
import ixtatro.refactor.content.FieldVariablePairContent;
import ixtatro.refactor.content.InlineRefactorContent;
import ixtatro.refactor.content.ListFieldContent;
import ixtatro.refactor.content.SetterGetterMethodContent;
import ixtatro.refactor.content.SingleLineRefactorContent;
import ixtatro.ui.utility.ASTNodeUtility;
import ixtatro.ui.utility.CommentGenerator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.text.edits.MalformedTreeException;

/**
 * Holds no per-unit state, so one writer can serve many rewrite units in turn; everything it needs
 * comes from the ASTRewriteUnit passed to each call.
 */
public class CoreASTWriter {

    /**
     * Receives a record of every added, replaced or deleted node and every touched method, in the
     * same order the edits are recorded on the ASTRewrite.
     */
    private RefactorLogger logger;

    public CoreASTWriter(RefactorLogger logger) {

        this.logger = logger;
    }

    /**
     * Dispatches on RefactorType; only the four listed types are handled, and any other value,
     * including null, ends in UnsupportedOperationException before any edit is recorded.
     */
    public void rewriteCreation(ASTRewriteUnit astRewriteUnit) throws MalformedTreeException, CoreException, BadLocationException {

        if (astRewriteUnit.getRefactorType() == RefactorType.singleLineRefactor) {
            rewriteSingleLineCreation(astRewriteUnit);
        } else if (astRewriteUnit.getRefactorType() == RefactorType.inlineRefactor) {
            rewriteInlineCreation(astRewriteUnit);
        } else if (astRewriteUnit.getRefactorType() == RefactorType.mockMethodRefactor) {
            rewriteMockMethodCreation(astRewriteUnit);
        } else if (astRewriteUnit.getRefactorType() == RefactorType.parameterizedMockMethodRefactor) {
            rewriteGenericMockMethodCreation(astRewriteUnit);
        } else {
            throw new UnsupportedOperationException("Unsupport rewrite creation for: " + astRewriteUnit.getRefactorType());
        }
    }

    /**
     * Used for parameterized mock methods; when throwing is needed it only ensures a plain
     * Exception in the throws clause, unlike rewriteMockMethodCreation, which adds each specific
     * thrown type.
     */
    private void rewriteGenericMockMethodCreation(ASTRewriteUnit astRewriteUnit) throws CoreException, MalformedTreeException, BadLocationException {
        MethodInvocation invocation= astRewriteUnit.getMockMethodInvocation();
        ASTRewrite rewrite = astRewriteUnit.getASTRewrite();
        ClassInstanceCreation creation = astRewriteUnit.getCreation();
        // The comment is placed before the statement that contains the creation, so it is recorded
        // before the creation itself is swapped.
        tryAddComment(rewrite, creation, "// Construct mock object");

        // The whole creation expression is replaced by the prepared mock-method invocation; the
        // surrounding statement, for example a variable declaration, stays in place.
        rewrite.replace(creation, invocation, null);
        // Handle Throw Exceptions
        if (astRewriteUnit.getRefactorContent().needThrow()) {
            // The content resolves which method declaration encloses this creation, so that
            // method's throws clause is the one that gets extended.
            MethodDeclaration method = astRewriteUnit.getRefactorContent().getCreationMethod(creation);
            addThrowException(method, rewrite);
        }
        // Both logger calls use the original creation node, which is still attached to the
        // unmodified AST because ASTRewrite only records the replacement.
        logger.addParentMethod(creation);
        logger.replaceNode(creation, invocation);
    }

    private void rewriteMockMethodCreation(ASTRewriteUnit astRewriteUnit) throws CoreException, MalformedTreeException, BadLocationException {
        MethodInvocation invocation= astRewriteUnit.getMockMethodInvocation();
        ASTRewrite rewrite = astRewriteUnit.getASTRewrite();
        ClassInstanceCreation creation = astRewriteUnit.getCreation();
        tryAddComment(rewrite, creation, "// Construct mock object");

        rewrite.replace(creation, invocation, null);
        // Handle Throw Exceptions
        if (astRewriteUnit.getRefactorContent().needThrow()) {
            MethodDeclaration method = astRewriteUnit.getRefactorContent().getCreationMethod(creation);
            // Passes the exact exception bindings the mock needs, so each missing type gets its
            // own throws entry and, if not already imported, an import.
            addThrowException(astRewriteUnit.getRefactorContent().getThrowTypes(), method, rewrite);
        }
        logger.addParentMethod(creation);
        logger.replaceNode(creation, invocation);
    }

    /**
     * Find the parent node of the current node regarding particular node type.
     */
    private ASTNode getParentNode(ASTNode currentNode, int nodeType) {

        // Climbs parent links one step at a time until the node type matches the requested type.
        while ((currentNode != currentNode.getParent()) && (currentNode.getNodeType() != nodeType)){
            currentNode = currentNode.getParent();
        }
        // The walk can also stop on a node of a different type, so the final type check decides
        // between returning that node and null.
        return (currentNode.getNodeType() == nodeType)?currentNode:null;
    }


    /**
     * Inserts the inline content's constructor block directly after the statement that holds the
     * creation, headed by an explanatory comment; it does nothing when that block has no
     * statements.
     */
    private void insertInlineConstructorBlock(MethodASTRewriteUnit methodASTRewriteUnit) {

        InlineRefactorContent refactorContent = (InlineRefactorContent) methodASTRewriteUnit.getRefactorContent();
        if (refactorContent.getConstructorBlock().statements().isEmpty()) {
            return;
        }
        ASTRewrite rewrite = methodASTRewriteUnit.getASTRewrite();
        MethodDeclaration creationParentNode = methodASTRewriteUnit.getMethodDeclaration();
        // Anchors on the enclosing statement rather than the creation expression, because only
        // statements are elements of a block's statement list.
        ASTNode start = RefactorUtilities.getParentStatement(methodASTRewriteUnit.getCreation());

        // Locates the statement list inside the method that actually contains the anchor, which
        // can be a nested block rather than the method body itself.
        ListRewriteLocator locator = new ListRewriteLocator(rewrite, creationParentNode, start);
        ListRewrite listRewrite = locator.getListRewrite();
        // The comment becomes the first anchor, so the generated statements follow it.
        ASTNode pre = insertCommentAfter(listRewrite, start, "// Constructing variables that used for tracking behavior of the mocking object.");

        for (Object obj: refactorContent.getConstructorBlock().statements()) {
            Statement statement = (Statement) obj;
            // Chaining each insertion after the previously inserted one keeps the block's order:
            // for statements A then B the result reads anchor, comment, A, B.
            listRewrite.insertAfter(statement, pre, null);
            logger.addNode(statement);
            pre = statement;
        }
    }

    /**
     * Places the declarations that replace the mocked object's fields, either as local variables
     * in the creating method or as members of the declared test child type, depending on the
     * extraction place chosen in the content.
     */
    private void insertInlineFieldToVariable(MethodASTRewriteUnit methodASTRewriteUnit) {
        InlineRefactorContent refactorContent = (InlineRefactorContent) methodASTRewriteUnit.getRefactorContent();
        ASTRewrite rewrite = methodASTRewriteUnit.getASTRewrite();
        if (refactorContent.getFieldToVariableExtractPlace() == InlineRefactorContent.FieldToVariableExtractionPlace.ExtractAsLocalVariable) {
            MethodDeclaration creationParentNode = methodASTRewriteUnit.getMethodDeclaration();
            ASTNode start = RefactorUtilities.getParentStatement(methodASTRewriteUnit.getCreation());

            ListRewriteLocator locator = new ListRewriteLocator(rewrite, creationParentNode, start);
            ListRewrite listRewrite = locator.getListRewrite();

            ASTNode pre = null;
            // With declarations present, the comment goes before the creating statement and the
            // declarations are chained after it, giving comment, D1, D2, creating statement, so
            // the variables are declared before the creation uses them.
            if (!refactorContent.getFieldToVariableDeclarationBlock().statements().isEmpty()) {
                pre = insertCommentBefore(listRewrite, start, "// Create variables for tracking behaviors of mock object");
            } else {
                // With no declarations, pre is the creating statement and the loop below records
                // nothing.
                pre = start;
            }

            for (Object obj: refactorContent.getFieldToVariableDeclarationBlock().statements()) {
                Statement statement = (Statement) obj;
                listRewrite.insertAfter(statement, pre, null);
                logger.addNode(statement);
                pre = statement;
            }
        } else {

            // For member extraction the target is the test child class's type declaration, and the
            // declarations go into its body declarations list.
            TypeDeclaration declaredTypeDeclaration = refactorContent.getTestChildClassDeclaredTypeDeclaration();
            ListRewrite listRewrite = rewrite.getListRewrite(declaredTypeDeclaration, TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
            for (Object obj: refactorContent.getFieldToVariableDeclarationBlock().statements()) {
                // Counts one extracted field per declaration statement, before that statement is
                // recorded as an added node.
                logger.addField();
                Statement statement = (Statement) obj;
                // Each insertFirst goes to the head of the list, so declarations D1, D2 end up in
                // reverse order: D2, D1.
                listRewrite.insertFirst(statement, null);
                logger.addNode(statement);
            }
            // A null anchor puts the comment first, above every declaration just inserted.
            insertCommentBefore(listRewrite, null, "// Create variables for tracking behaviors of mock object");
        }
    }

    /**
     * Only inline content carries counter fields; any other content makes this a no-op.
     */
    public void refactorCounterFieldAssertionStatement (ASTRewriteUnit astRewriteUnit) {
        if (! (astRewriteUnit.getRefactorContent() instanceof InlineRefactorContent)) {
            return;
        }
        InlineRefactorContent refactorContent = (InlineRefactorContent) astRewriteUnit.getRefactorContent();
        ASTRewrite rewrite = astRewriteUnit.getASTRewrite();
        for (CounterFieldContent content: refactorContent.getCounterFields().values()) {
            // Counter and checker fields are both recorded through addCheckerCounterField on the
            // logger.
            logger.addCheckerCounterField(content.getOriginalField().resolveBinding());
            // The collector gets the rewrite, the compilation unit, the fragment that declares the
            // created child-class instance and the counter field content, and returns units that
            // are applied immediately, one field at a time.
            CounterFieldAssertionStatementRefactorUnitCollector collector = new CounterFieldAssertionStatementRefactorUnitCollector(rewrite, astRewriteUnit.getCompilationUnit(), refactorContent.getTestChildClassInstanceCreatedVariableDeclarationFragment(), content);
            List<FieldAssertionStatementRefactorUnit> refactorUnits = collector.collect();
            for (FieldAssertionStatementRefactorUnit unit: refactorUnits) {
                unit.applyRefactor();
            }
        }
    }

    /**
     * Same shape as the counter pass, but the list-field collector also receives the method that
     * encloses the original class instance creation.
     */
    public void refactorListFieldStatement (ASTRewriteUnit astRewriteUnit) {
        if (!(astRewriteUnit.getRefactorContent() instanceof InlineRefactorContent)) {
            return;
        }
        InlineRefactorContent refactorContent = (InlineRefactorContent) astRewriteUnit.getRefactorContent();
        ASTRewrite rewrite = astRewriteUnit.getASTRewrite();
        for (ListFieldContent content: refactorContent.getListFields().values()) {
            // The field is logged by its resolved binding before its accesses are rewritten.
            logger.addListField(content.getOriginalField().resolveBinding());
            ListFieldAccessRefactorUnitCollector collector = new ListFieldAccessRefactorUnitCollector(rewrite, astRewriteUnit.getCompilationUnit(), refactorContent.getTestChildClassInstanceCreatedVariableDeclarationFragment(), content, refactorContent.getCreationMethod(refactorContent.getClassInstanceCreation()));
            List<FieldAccessRefactorUnit> refactorUnits = collector.collect();
            for (FieldAccessRefactorUnit unit: refactorUnits) {
                unit.applyRefactor();
            }
        }
    }

    /**
     * Mirrors refactorCounterFieldAssertionStatement for checker fields, sharing the same logger
     * entry point and the same skip for non-inline content.
     */
    public void refactorCheckerFieldAssertionStatement (ASTRewriteUnit astRewriteUnit) {
        if (! (astRewriteUnit.getRefactorContent() instanceof InlineRefactorContent)) {
            return;
        }
        InlineRefactorContent refactorContent = (InlineRefactorContent) astRewriteUnit.getRefactorContent();
        ASTRewrite rewrite = astRewriteUnit.getASTRewrite();
        for (CheckerFieldContent content: refactorContent.getCheckerFields().values()) {
            logger.addCheckerCounterField(content.getOriginalField().resolveBinding());
            CheckerFieldAssertionStatementRefactorUnitCollector collector = new CheckerFieldAssertionStatementRefactorUnitCollector(rewrite, astRewriteUnit.getCompilationUnit(), refactorContent.getTestChildClassInstanceCreatedVariableDeclarationFragment(), content);
            List<FieldAssertionStatementRefactorUnit> refactorUnits = collector.collect();
            for (FieldAssertionStatementRefactorUnit unit: refactorUnits) {
                unit.applyRefactor();
            }
        }
    }

    /**
     * Walks every group of setter and getter content and swaps each recorded method invocation for
     * the node the content prepared; non-inline content is skipped.
     */
    public void refactorSetterGetterMethod(ASTRewriteUnit astRewriteUnit) {

        if (!(astRewriteUnit.getRefactorContent() instanceof InlineRefactorContent)) {
            return;
        }

        InlineRefactorContent refactorContent = (InlineRefactorContent) astRewriteUnit.getRefactorContent();
        ASTRewrite rewrite = astRewriteUnit.getASTRewrite();

        for (List<SetterGetterMethodContent> contents: refactorContent.getAllSetterGetterMethodRefactorContent()) {
            for (SetterGetterMethodContent content: contents) {
                // Each invocation is replaced independently, so the same invocation must not
                // appear in two entries or the rewrite would receive two replacements for one
                // node.
                rewrite.replace(content.getMethodInvocation(), content.getReplacingNode(), null);
                logger.replaceNode(content.getMethodInvocation(), content.getReplacingNode());
            }
        }

    }

    /**
     * Redirects accesses to the mocked object's fields onto the variables created for them, one
     * collector per field-to-variable pair.
     */
    public void refactorFieldAccessToVariable(ASTRewriteUnit astRewriteUnit) {

        if (!(astRewriteUnit.getRefactorContent() instanceof InlineRefactorContent)) {
            return;
        }

        InlineRefactorContent refactorContent = (InlineRefactorContent) astRewriteUnit.getRefactorContent();
        ASTRewrite rewrite = astRewriteUnit.getASTRewrite();
        for (FieldVariablePairContent pair: refactorContent.getFieldToVariableMapRelation().values()) {
            IVariableBinding fieldVariableBinding = pair.getFieldVariableBinding();
            ASTNode replacingNode = pair.getReplacingVariableASTNode();
            // The field binding identifies which accesses to find, and the replacing node is what
            // each found access is rewritten to.
            NewFieldAccessRefactorUnitCollector collector = new NewFieldAccessRefactorUnitCollector(rewrite, astRewriteUnit.getCompilationUnit(), refactorContent.getTestChildClassInstanceCreatedVariableDeclarationFragment(), fieldVariableBinding, replacingNode);
            List<FieldAccessRefactorUnit> refactorUnits = collector.collect();
            for (FieldAccessRefactorUnit unit: refactorUnits) {
                unit.applyRefactor();
            }
        }
    }

    /**
     * Adds a simple "Exception" to the throws clause unless one of the declared types already
     * resolves to a type named Exception; for example, throws IOException becomes throws
     * IOException, Exception.
     */
    private void addThrowException(MethodDeclaration methodDeclaration, ASTRewrite rewrite) {
        ListRewrite listRewrite = rewrite.getListRewrite(methodDeclaration, MethodDeclaration.THROWN_EXCEPTION_TYPES_PROPERTY);
        // Only the original list is inspected, so types inserted earlier through this same rewrite
        // are not seen by the check.
        Iterator iterator = listRewrite.getOriginalList().iterator();
        while (iterator.hasNext()) {
            Type exceptionType = (Type) iterator.next();
            // The comparison uses the simple name of the resolved binding, not its qualified name.
            if (exceptionType.resolveBinding().getName().equals("Exception")) {
                return;
            }
        }
        listRewrite.insertLast(rewrite.getAST().newSimpleType(rewrite.getAST().newSimpleName("Exception")), null);
        return;
    }

    /**
     * Adds each required exception type not already declared in the method's throws clause, plus a
     * single-type import for each such type not already imported by the compilation unit.
     */
    private void addThrowException(Set<ITypeBinding> throwExceptions, MethodDeclaration methodDeclaration, ASTRewrite rewrite) {
        ListRewrite listRewrite = rewrite.getListRewrite(methodDeclaration, MethodDeclaration.THROWN_EXCEPTION_TYPES_PROPERTY);
        ListRewrite importRewrite = rewrite.getListRewrite(methodDeclaration.getRoot(), CompilationUnit.IMPORTS_PROPERTY);

        Map<String, ITypeBinding> exceptionMap = new HashMap<>();
        // Keying by binding key collapses duplicate bindings, so each distinct type is added at
        // most once.
        throwExceptions.forEach(binding -> exceptionMap.put(binding.getKey(), binding));

        Set<String> originalImportKeys = new HashSet<>();
        ASTNodeFactory nodeFactory = new ASTNodeFactory(rewrite.getAST());
        // Removing keys of declared types leaves only the missing ones; with required
        // {IOException, SQLException} and throws IOException, only SQLException remains.
        for (Object obj: listRewrite.getOriginalList()) {
            Type exceptionType = (Type) obj;
            exceptionMap.remove(exceptionType.resolveBinding().getKey());
        }

        // Import keys come from each import's resolved binding, so a type reached only through an
        // on-demand import is not found here and still gets its own import.
        for (Object obj: importRewrite.getOriginalList()) {
            ImportDeclaration importDeclaration = (ImportDeclaration) obj;
            originalImportKeys.add(importDeclaration.resolveBinding().getKey());
        }

        for (ITypeBinding exceptionType: exceptionMap.values()) {
            listRewrite.insertLast(rewrite.getAST().newSimpleType(rewrite.getAST().newSimpleName(exceptionType.getName())), null);
            // Set.add returns false when the key is already present, which both skips existing
            // imports and prevents adding the same import twice in this loop.
            if (originalImportKeys.add(exceptionType.getKey())) {
                importRewrite.insertLast(nodeFactory.createImportDeclaration(exceptionType.getQualifiedName()), null);
            }
        }

    }

    /**
     * Insert comment to a ListRewriter, before a specific ASTNode (first line if given null);
     * @param afterNode if null, comment will be inserted to the first of the list
     * @return The blank statement contains comment.
     */
    private ASTNode insertCommentBefore(ListRewrite listRewriter, ASTNode afterNode, String comment) {
        // The comment is carried by a generated statement, so it can sit in a statement list like
        // any other element and serve as an anchor.
        Statement commentStmt = CommentGenerator.generateCommentStatement(listRewriter.getASTRewrite(), comment);
        if (afterNode != null) {
            listRewriter.insertBefore(commentStmt, afterNode, null);
            return commentStmt;
        } else {
            listRewriter.insertFirst(commentStmt, null);
            return commentStmt;
        }
    }

    /**
     * Insert comment to a ListRewriter, after a specific ASTNode (last line if given null);
     * @param previousNode if null, comment will be inserted to the last of the list
     * @return The blank statement contains comment.
     */

    private ASTNode insertCommentAfter(ListRewrite listRewriter, ASTNode previousNode, String comment) {
        // Mirror of insertCommentBefore: a null anchor appends at the end of the list instead of
        // placing after a node.
        Statement commentStmt = CommentGenerator.generateCommentStatement(listRewriter.getASTRewrite(), comment);
        if (previousNode != null) {
            listRewriter.insertAfter(commentStmt, previousNode, null);
            return commentStmt;
        } else {
            listRewriter.insertLast(commentStmt, null);
            return commentStmt;
        }
    }
    /**
     * Swaps the creation for the prepared child-class creation in place, with a comment above the
     * enclosing statement; nothing is logged on this path.
     */
    private void rewriteSingleLineCreation(ASTRewriteUnit astRewriteUnit) {
        SingleLineRefactorContent refactorContent = (SingleLineRefactorContent) astRewriteUnit.getRefactorContent();
        ASTRewrite rewrite = astRewriteUnit.getASTRewrite();
        tryAddComment(rewrite, refactorContent.getClassInstanceCreation(), "// Construct mock object");

        rewrite.replace(refactorContent.getClassInstanceCreation(), refactorContent.getReplacingChildTestClassCreation(), null);
    }

    /**
     * Returns false whenever locating the enclosing method, statement or list throws, so no
     * comment is added; callers ignore the result and the rest of the rewrite goes on.
     */
    private boolean tryAddComment(ASTRewrite rewrite, ASTNode originNode, String comment) {
        try {
            // The cast assumes the nearest enclosing METHOD_DECLARATION node is the method whose
            // body receives the comment.
            MethodDeclaration methodDeclaration = (MethodDeclaration)(ASTNodeUtility.getParentNode(originNode, ASTNode.METHOD_DECLARATION));
            ListRewriteLocator commentLocator = new ListRewriteLocator(rewrite, methodDeclaration, RefactorUtilities.getParentStatement(originNode));
            ListRewrite commentRewrite = commentLocator.getListRewrite();
            insertCommentBefore(commentRewrite, RefactorUtilities.getParentStatement(originNode), "// Construct mock object");
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    private void rewriteInlineCreation(ASTRewriteUnit astRewriteUnit) throws CoreException, MalformedTreeException, BadLocationException {
        InlineRefactorContent refactorContent = (InlineRefactorContent) astRewriteUnit.getRefactorContent();
        ASTRewrite rewrite = astRewriteUnit.getASTRewrite();

        // Any unit that is not a MethodASTRewriteUnit is cast to TypeASTRewriteUnit in the else
        // branch, so a third kind of unit would fail with ClassCastException.
        if (astRewriteUnit instanceof  MethodASTRewriteUnit) {
            MethodASTRewriteUnit methodASTRewriteUnit = (MethodASTRewriteUnit) astRewriteUnit;
            MethodDeclaration creationParentNode = methodASTRewriteUnit.getMethodDeclaration();
            if (refactorContent.needThrow()) {
                // Exceptions are added to the method that contains the creation, because the stub
                // statements inserted into it may throw them.
                addThrowException(refactorContent.getThrowTypes(), creationParentNode, rewrite);
            }
            this.logger.add(creationParentNode);
            ASTNode start = RefactorUtilities.getParentStatement(methodASTRewriteUnit.getCreation());

            ListRewriteLocator locator = new ListRewriteLocator(rewrite, creationParentNode, start);
            ListRewrite listRewrite = locator.getListRewrite();
            // The main block's stubs follow a "Method Stubs" comment placed right after the
            // creating statement, chained in order like the constructor block.
            ASTNode pre = insertCommentAfter(listRewrite, start, "// Method Stubs");
            for (Object obj: refactorContent.mainBlock().statements()) {
                Statement statement = (Statement) obj;
                listRewrite.insertAfter(statement, pre, null);
                logger.addNode(statement);
                pre = statement;
            }
            // The constructor block is anchored to the same creating statement as the stubs, and
            // the field-to-variable declarations are placed before it or in the child type.
            insertInlineConstructorBlock(methodASTRewriteUnit);
            insertInlineFieldToVariable(methodASTRewriteUnit);
            // A null replacing creation marks one variable assigned to several child-class
            // creations; this creation's assignment statement is then removed instead of
            // rewritten.
            if (refactorContent.getReplacingChildTestClassCreation() == null) {
                // One variable declared and assigned to multiple child class creations.
                ASTNode assignmentNode = refactorContent.getClassInstanceCreation().getParent();
                if (assignmentNode.getNodeType() == ASTNode.ASSIGNMENT) {
                    // The assignment's parent is taken to be its expression statement, and
                    // removing that statement drops the whole assignment line.
                    ASTNode parentStatement = assignmentNode.getParent();
                    rewrite.remove(parentStatement, null);
                    logger.deleteNode(parentStatement);
                } else {
                    throw new UnsupportedOperationException("Creation of single variable assigned to multiple creations should have assignment as it's parent");
                }
            } else {
                // Otherwise the creation is replaced in place, like the single-line path, but with
                // the replacement logged.
                tryAddComment(rewrite, refactorContent.getClassInstanceCreation(), "// Construct mock object");
                rewrite.replace(refactorContent.getClassInstanceCreation(), refactorContent.getReplacingChildTestClassCreation(), null);
                logger.replaceNode(refactorContent.getClassInstanceCreation(), refactorContent.getReplacingChildTestClassCreation());

            }
        } else {
            TypeASTRewriteUnit typeAstRewriteUnit = (TypeASTRewriteUnit) astRewriteUnit;
            TypeDeclaration parentTypeDeclaration = typeAstRewriteUnit.getParentTypeDeclaration();
            // Setup from the constructor and main blocks goes into a @Before method, found or
            // created, before the field declarations are added to the type.
            injectBodyToBeforeAllMethod(typeAstRewriteUnit);
            ListRewrite listRewrite = rewrite.getListRewrite(parentTypeDeclaration, TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
            for (Object obj: refactorContent.getFieldToVariableDeclarationBlock().statements()) {
                Statement statement = (Statement) obj;
                // insertFirst places each declaration at the top of the body, so they appear in
                // reverse order above everything else, including a newly inserted @Before method.
                listRewrite.insertFirst(statement, null);
                logger.addNode(statement);
            }

            if (refactorContent.getReplacingChildTestClassCreation() == null) {
                // With no replacing creation at type level, only the creation expression node is
                // removed, not an enclosing statement.
                rewrite.remove(refactorContent.getClassInstanceCreation(), null);
                logger.deleteNode(refactorContent.getClassInstanceCreation());
            } else {
                rewrite.replace(refactorContent.getClassInstanceCreation(), refactorContent.getReplacingChildTestClassCreation(), null);
                logger.replaceNode(refactorContent.getClassInstanceCreation(), refactorContent.getReplacingChildTestClassCreation());
            }
        }
    }


    /**
     * Builds an empty public method named initiateMockedFields with a Before annotation and an
     * empty body; the return type is left at the AST default.
     */
    private MethodDeclaration createBeforeMethod(AST ast) {
        MethodDeclaration newBeforeMethod = ast.newMethodDeclaration();
        Annotation annotation = ast.newNormalAnnotation();
        annotation.setTypeName(ast.newName("Before"));
        newBeforeMethod.modifiers().add(annotation);
        Modifier publicModifier = ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD);
        newBeforeMethod.modifiers().add(publicModifier);
        newBeforeMethod.setName(ast.newSimpleName("initiateMockedFields"));
        newBeforeMethod.setBody(ast.newBlock());
        return newBeforeMethod;
    }

    /**
     * Reuses an existing method whose annotation resolves to a type named Before, or creates one,
     * then appends the constructor block and the main block to its body and imports
     * org.junit.Before.
     */
    private MethodDeclaration injectBodyToBeforeAllMethod(TypeASTRewriteUnit astRewriteUnit) {
        InlineRefactorContent refactorContent = (InlineRefactorContent) astRewriteUnit.getRefactorContent();
        TypeDeclaration parentTypeDeclaration = astRewriteUnit.getParentTypeDeclaration();
        MethodDeclaration newBeforeMethod = null;
        ASTRewrite rewrite = astRewriteUnit.getASTRewrite();
        ListRewrite listRewrite = rewrite.getListRewrite(parentTypeDeclaration, TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
        // Scans the original members; if several are annotated Before, the last one scanned is
        // kept.
        for (Object obj: listRewrite.getOriginalList()) {
            BodyDeclaration bodyDeclaration = (BodyDeclaration) obj;
            for (Object modifierObj: bodyDeclaration.modifiers()) {
                IExtendedModifier extendedModifier = (IExtendedModifier) modifierObj;
                if (extendedModifier.isAnnotation()) {
                    Annotation annotation = (Annotation) extendedModifier;
                    if (annotation.resolveTypeBinding().getName().equals("Before")) {
                        newBeforeMethod = (MethodDeclaration) bodyDeclaration;
                    }
                }
            }
        }
        AST ast = rewrite.getAST();
        if (newBeforeMethod == null) {
            newBeforeMethod = createBeforeMethod(ast);
            // The content is told a new method was injected, and the method is logged as an added
            // node; an existing method is logged through add instead.
            refactorContent.setInjectBeforeMethod();
            listRewrite.insertFirst(newBeforeMethod, null);
            logger.addNode(newBeforeMethod);
        } else {
            this.logger.add(newBeforeMethod);
        }
        if (refactorContent.needThrow()) {
            // A generic Exception is declared on the @Before method instead of the specific types
            // used in the method-level path.
            addThrowException(newBeforeMethod, rewrite);
        }
        // The list rewrite is re-targeted from the type body to the @Before method's statements;
        // appending with insertLast keeps constructor statements ahead of the main block in their
        // original order.
        listRewrite = rewrite.getListRewrite(newBeforeMethod.getBody(), Block.STATEMENTS_PROPERTY);
        for (Object obj: refactorContent.getConstructorBlock().statements()) {
            Statement statement = (Statement) obj;
            listRewrite.insertLast(statement, null);
            logger.addNode(statement);
        }
        for (Object obj: refactorContent.mainBlock().statements()) {
            Statement statement = (Statement) obj;
            listRewrite.insertLast(statement, null);
        }
        // The import list is taken from the unit's compilation unit, and an org.junit.Before
        // import is appended on every call.
        listRewrite = rewrite.getListRewrite(astRewriteUnit.getCompilationUnit(), CompilationUnit.IMPORTS_PROPERTY);
        ASTNodeFactory nodeFactory = new ASTNodeFactory(astRewriteUnit.getAST());
        listRewrite.insertLast(nodeFactory.createImportDeclaration("org.junit.Before"), null);
        return newBeforeMethod;
    }

    /**
     * Runs the field passes in a fixed order on one rewrite: field accesses to variables, counter
     * assertions, checker assertions, then list fields; each pass returns at once for non-inline
     * content.
     */
    public void refactorFields(ASTRewriteUnit rewriteUnit) {
        refactorFieldAccessToVariable(rewriteUnit);
        refactorCounterFieldAssertionStatement(rewriteUnit);
        refactorCheckerFieldAssertionStatement(rewriteUnit);
        refactorListFieldStatement(rewriteUnit);
    }
}
