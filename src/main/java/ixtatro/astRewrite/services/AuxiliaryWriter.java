/*
 * Rewrites a test compilation unit so that references to a test child type point to its production
 * parent type instead, and adds the imports that the rewritten code needs.
 * rewriteAuxiliaryRewriteUnit runs a fixed sequence of steps. Each step records edits on the
 * unit's shared ASTRewrite and reports the replaced or inserted nodes to the RefactorLogger. The
 * AST itself is left unchanged until that rewrite is applied. Import handling gathers candidates
 * from class instance creations, from the imports of the child entity chain and from the
 * production parent type, then filters out names the file already has. A separate public entry
 * inserts new private method declarations at the top of the first type declaration.
 */
package ixtatro.astRewrite.services;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixtatro.astRewrite.AuxiliaryRewriteUnit;
import ixtatro.entity.TypeEntity;
import ixtatro.factory.ASTNodeFactory;
import ixtatro.factory.TypeFactory;
import ixtatro.logger.RefactorLogger;
import ixtatro.opportunities.detector.ClassInstanceCreationProperty;
import ixtatro.refactor.content.MockMethodRefactorContent;
import ixtatro.refactor.content.NewPrivateMethodContent;
import ixtatro.visitor.AuxiliaryTypeRefactorVisitor;
import ixtatro.visitor.SimpleNameVisitor;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

/**
 * Stateless apart from the logger, so one instance can process many rewrite units one after
 * another.
 */
public class AuxiliaryWriter {

    /**
     * Receives most nodes that the steps replace or insert. The static Mockito import and the
     * method-return variable retyping are not reported here.
     */
    private RefactorLogger logger;

    public AuxiliaryWriter(final RefactorLogger logger) {
        this.logger = logger;
    }

    /**
     * The order matters because several steps read through the rewriter (getRewrittenList,
     * rewriter.get) and so see edits made by earlier steps. For example, the Mockito imports are
     * queued before addTestChildClassImports scans the rewritten import list.
     */
    public void rewriteAuxiliaryRewriteUnit(final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        this.addMockitoImportStatement(auxiliaryRewriteUnit);
        this.refactorMethodReturnType(auxiliaryRewriteUnit);
        this.refactorClassExtendType(auxiliaryRewriteUnit);
        this.refactorTypeExtendTestChildClassAsGeneric(auxiliaryRewriteUnit);
        this.refactorVariableTypeCreatedByMethodReturnChildClassType(auxiliaryRewriteUnit);
        this.refactorFieldType(auxiliaryRewriteUnit);
        this.addTestChildClassImports(auxiliaryRewriteUnit);
        this.refactorVariableDeclarationExpressionType(auxiliaryRewriteUnit);
        this.refactorMethodInputArguments(auxiliaryRewriteUnit);
        this.refactorClassInstanceCreationAssignedVariableType(auxiliaryRewriteUnit);
        this.refactorParameterizedArgumentType(auxiliaryRewriteUnit);
    }

    /**
     * Every new private method is built as static if at least one mock method in the map is
     * static; an empty map leaves them all non-static. Each declaration is copied into the unit's
     * AST because the rewrite only accepts nodes owned by that AST.
     */
    public void refactorMovePrivateMethodDeclaration(
            final AuxiliaryRewriteUnit auxiliaryRewriteUnit,
            final Map<MethodDeclaration, MockMethodRefactorContent> map) {
        final ASTRewrite rewriter = auxiliaryRewriteUnit.getASTRewrite();
        final TypeEntity typeEntity = auxiliaryRewriteUnit.getTypeEntity();

        final ListRewrite listRewrite = rewriter.getListRewrite(
                auxiliaryRewriteUnit.getTypeDeclarations().get(0),
                TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
        // A single static mock method is enough to switch every generated method to static, so the
        // flag never goes back to false once set.
        boolean isStatic = false;
        for (final MockMethodRefactorContent content : map.values()) {
            if ((content.getMockMethod().getModifiers() & Modifier.STATIC) != 0) {
                isStatic = true;
            }
        }
        for (final NewPrivateMethodContent newPrivateMethodContent : typeEntity
                .getAllNewPrivateMethodContents()) {
            // insertFirst puts each method ahead of the previous ones, so contents iterated as A
            // then B end up in the order B, A at the top of the body.
            listRewrite.insertFirst(
                    ASTNode.copySubtree(
                            auxiliaryRewriteUnit.getAST(),
                            newPrivateMethodContent.getReplacingNewMethodDeclaration(isStatic)),
                    null);
            // The logger gets the declaration as returned by the content, not the copy that was
            // inserted into the rewrite.
            this.logger.addNode(newPrivateMethodContent.getReplacingNewMethodDeclaration(isStatic));
        }
    }

    /**
     * The visitor decides which Type nodes to collect. Each one is replaced by the parent type
     * built from the production superclass binding.
     */
    private void refactorParameterizedArgumentType(final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        final AuxiliaryTypeRefactorVisitor visitor = new AuxiliaryTypeRefactorVisitor(auxiliaryRewriteUnit);
        final ASTRewrite rewriter = auxiliaryRewriteUnit.getASTRewrite();
        final ITypeBinding parentProductionITypeBinding = auxiliaryRewriteUnit.getTypeEntity()
                .superProductionClass();
        final Type productionParentType = TypeFactory.buildType(parentProductionITypeBinding,
                auxiliaryRewriteUnit.getAST());
        final List<Type> needRefactorTypes = visitor.collect();
        for (final Type type : needRefactorTypes) {
            rewriter.replace(type, productionParentType, null);
            logger.replaceNode(type, productionParentType);
        }
    }

    /**
     * A parameter is matched by the key of its type's generic declaration, so both Child and
     * Child<String> parameters match the child key. The replacement is built from the parent's
     * generic declaration, not from a parameterized instance.
     */
    private void refactorMethodInputArguments(final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        final ASTRewrite rewriter = auxiliaryRewriteUnit.getASTRewrite();
        final ITypeBinding parentProductionITypeBinding = auxiliaryRewriteUnit.getTypeEntity()
                .superProductionClass();
        final Type productionParentType = TypeFactory.buildType(parentProductionITypeBinding.getTypeDeclaration(),
                auxiliaryRewriteUnit.getAST());
        final String testChildClassTypeKey = auxiliaryRewriteUnit.getTypeEntity().typeDeclarationBinding().getKey();
        for (final MethodDeclaration methodDeclaration : auxiliaryRewriteUnit.getMethodDeclarations()) {
            for (final Object obj : methodDeclaration.parameters()) {
                final SingleVariableDeclaration argument = (SingleVariableDeclaration) obj;
                // getTypeDeclaration strips the type arguments before the key comparison, which is
                // why parameterized uses of the child type are caught here.
                if (argument.getType().resolveBinding().getTypeDeclaration().getKey().equals(testChildClassTypeKey)) {
                    rewriter.replace(argument.getType(), productionParentType, null);
                    this.logger.replaceNode(argument.getType(), productionParentType);
                }
            }
        }
    }

    /**
     * Walks from the unit's entity up through getParentChildClassEntity until null and collects
     * every import of each level's compilation unit. Imports are keyed by binding key, so the same
     * import declared at several levels collapses to the one found furthest up the chain. Every
     * import must resolve to a binding, or the key lookup fails.
     */
    private Collection<ImportDeclaration> getMultiLayerTestChildClassImports(
            final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        TypeEntity cur = auxiliaryRewriteUnit.getTypeEntity();
        final Map<String, ImportDeclaration> declarationMap = new HashMap<>();
        while (cur != null) {
            for (final Object obj : cur.getCompilationUnit().imports()) {
                final ImportDeclaration id = (ImportDeclaration) obj;
                declarationMap.put(id.resolveBinding().getKey(), id);
            }
            cur = cur.getParentChildClassEntity();
        }
        return declarationMap.values();
    }

    /**
     * Builds a map from simple name to import declaration, filling it from three sources in turn:
     * instance creations, the entity chain's imports, then the parent production type. A later
     * source overwrites an earlier entry with the same simple name, so parent-class imports win.
     */
    private void addTestChildClassImports(final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        final ASTRewrite rewrite = auxiliaryRewriteUnit.getASTRewrite();
        final Map<String, ImportDeclaration> testChildClassImports = new HashMap<>();

        for (final ClassInstanceCreationProperty property : auxiliaryRewriteUnit.getTypeEntity()
                .getClassCreationProperty().values()) {
            final Set<ImportDeclaration> genericTypeImports = this.getImport(
                    property.getCreation().resolveTypeBinding(),
                    auxiliaryRewriteUnit.getAST(),
                    auxiliaryRewriteUnit.getTypeEntity().typeDeclarationBinding().getPackage());
            for (final ImportDeclaration importDeclaration : genericTypeImports) {
                final String name = importDeclaration.getName().toString();
                // The key is the text after the last dot, for example "java.util.List" becomes
                // "List".
                testChildClassImports.put(name.substring(name.lastIndexOf(".") + 1), importDeclaration);
            }
        }

        for (final ImportDeclaration importDeclaration : this.getMultiLayerTestChildClassImports(auxiliaryRewriteUnit)) {
            // For a type binding, getName is already the simple name, so lastIndexOf returns -1
            // and substring(0) keeps the whole name. For a package binding such as java.util, the
            // key becomes "util".
            final String name = importDeclaration.resolveBinding().getName().toString();
            testChildClassImports.put(name.substring(name.lastIndexOf(".") + 1), importDeclaration);
        }

        final Set<ImportDeclaration> parentClassRelatedImports = this.getParentClassImports(auxiliaryRewriteUnit);

        for (final ImportDeclaration importDeclaration : parentClassRelatedImports) {
            final String name = importDeclaration.getName().toString();
            testChildClassImports.put(name.substring(name.lastIndexOf(".") + 1), importDeclaration);
        }

        final ListRewrite listRewrite = rewrite.getListRewrite(auxiliaryRewriteUnit.getCompilationUnit(),
                CompilationUnit.IMPORTS_PROPERTY);

        // skip imports already present in the target file
        for (final Object obj : listRewrite.getRewrittenList()) {
            // The rewritten list also contains imports queued earlier in this run, such as the
            // Mockito ones.
            final ImportDeclaration importDeclaration = (ImportDeclaration) obj;
            // Freshly created import nodes have no binding and are skipped here, so they never
            // remove a candidate.
            if (importDeclaration.resolveBinding() != null) {
                final String name = importDeclaration.resolveBinding().getName().toString();
                testChildClassImports.remove(name.substring(name.lastIndexOf(".") + 1));
            }
        }
        /**
         * avoid importing itself
         */
        final ImportDeclaration possibleChildClassImport = testChildClassImports
                .get(auxiliaryRewriteUnit.getTypeEntity().typeDeclarationBinding().getName());

        // The candidate is dropped only when its fully qualified name equals the child type's own
        // qualified name. A type with the same simple name from another package passes this check.
        if (possibleChildClassImport != null && possibleChildClassImport.getName()
                .getFullyQualifiedName()
                .equals(auxiliaryRewriteUnit.getTypeEntity()
                        .typeDeclarationBinding()
                        .getTypeDeclaration().getQualifiedName())) {
            testChildClassImports.remove(auxiliaryRewriteUnit.getTypeEntity().typeDeclarationBinding().getName());
        }

        // drop imports whose simple name is already used in the compilation unit
        final SimpleNameVisitor simpleNameVisitor = new SimpleNameVisitor();
        // The visitor walks the unchanged AST, so names introduced by pending replacements, such
        // as the parent type name, are not among the collected names.
        auxiliaryRewriteUnit.getCompilationUnit().accept(simpleNameVisitor);
        simpleNameVisitor.getSimpleNames()
                .forEach(simpleName -> testChildClassImports.remove(simpleName.toString()));

        // Insertion follows HashMap iteration order, so the order of the added imports is not
        // fixed from run to run.
        for (final ImportDeclaration importDeclaration : testChildClassImports.values()) {
            listRewrite.insertLast(importDeclaration, null);
            logger.addNode(importDeclaration);
        }

    }

    // get corresponding imports from parent relative types
    private Set<ImportDeclaration> getParentClassImports(final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        // Imports for the production superclass, its non-private member types and, recursively,
        // its type arguments, as filtered by getImport.
        return this.getImport(
                auxiliaryRewriteUnit.getTypeEntity().superProductionClass(),
                auxiliaryRewriteUnit.getAST(),
                auxiliaryRewriteUnit.getTypeEntity().typeDeclarationBinding()
                        .getPackage());
    }

    // target file package is used to avoid importing default or
    // protected classes
    private Set<ImportDeclaration> getImport(final ITypeBinding iTypeBinding, final AST ast,
            final IPackageBinding targetFilePackage) {
        // Recursive collector. It adds the type itself, its visible member types and, for
        // parameterized types, the imports of each type argument. Map<String, Foo> yields
        // java.util.Map (the generic declaration's name carries no arguments), java.lang.String
        // and Foo's import.
        final Set<ImportDeclaration> importSet = new HashSet<>();

        // avoid import protected & private & anonymous classes from
        // different package
        if ((targetFilePackage.equals(iTypeBinding.getPackage())
                || (iTypeBinding.getModifiers() & Modifier.PROTECTED) == 0)
                && (iTypeBinding.getModifiers() & Modifier.PRIVATE) == 0
                && !iTypeBinding.isAnonymous()) {
            final ImportDeclaration importDeclaration = ast.newImportDeclaration();
            // Local types have an empty qualified name in JDT and cannot be imported, so they are
            // skipped.
            if (!iTypeBinding.getTypeDeclaration().getQualifiedName().isEmpty()) {
                importDeclaration.setName(ast.newName(iTypeBinding.getTypeDeclaration().getQualifiedName()));
                importSet.add(importDeclaration);
            }

        }

        // get imports for declared types
        for (final ITypeBinding declaredType : iTypeBinding.getDeclaredTypes()) {
            // avoid import private classes
            // avoid importing default (package) or protected classes from different
            // packages: only public ones are imported there
            if ((declaredType.getModifiers() & Modifier.PRIVATE) == 0
                    && (targetFilePackage.equals(iTypeBinding.getPackage())
                            || ((declaredType.getModifiers() & Modifier.PROTECTED) == 0
                                    && (declaredType.getModifiers() & Modifier.PUBLIC) != 0))) {
                // Visibility is judged against the outer type's package. From another package,
                // only member types that are public and not protected qualify.
                final ImportDeclaration declaredTypeImportDeclaration = ast.newImportDeclaration();
                declaredTypeImportDeclaration
                        .setName(ast.newName(declaredType.getTypeDeclaration().getQualifiedName()));
                importSet.add(declaredTypeImportDeclaration);
            }
        }

        // get imports for declared type arguments
        if (iTypeBinding.isParameterizedType()) {
            // A binding that reports itself as parameterized but has no type arguments is rejected
            // with IllegalArgumentException.
            if (iTypeBinding.getTypeArguments().length == 0) {

                throw new IllegalArgumentException();
            }
            // Arguments named exactly "T", private ones and type variables are skipped. Every
            // other argument is recursed into with the same target package, so nested arguments
            // such as List<Map<K, Bar>> also add their imports.
            for (final ITypeBinding typeParameterBinding : iTypeBinding.getTypeArguments()) {
                if (!typeParameterBinding.getQualifiedName().equals("T")
                        && (typeParameterBinding.getModifiers() & Modifier.PRIVATE) == 0
                        && !typeParameterBinding.isTypeVariable()) {
                    importSet.addAll(this.getImport(typeParameterBinding, ast, targetFilePackage));
                }
            }
        } else {
            // Non-parameterized types return what was gathered so far. Both branches return the
            // same set.
            return importSet;
        }

        return importSet;
    }

    /**
     * Compares each field's own binding key, not its type declaration's key, against the keys of
     * the child entity chain. A parameterized field type such as Child<X> has a different key and
     * is not matched here.
     */
    private void refactorFieldType(final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        final ASTRewrite rewriter = auxiliaryRewriteUnit.getASTRewrite();
        final ITypeBinding parentProductionITypeBinding = auxiliaryRewriteUnit.getTypeEntity()
                .superProductionClass();
        final Type productionParentType = TypeFactory.buildType(parentProductionITypeBinding,
                auxiliaryRewriteUnit.getAST());
        // The set includes the ancestor child entities, so fields typed as an intermediate child
        // class in a multi-level hierarchy are retyped too.
        final Set<String> parentClassKeys = getTypeEntitiesKeySet(auxiliaryRewriteUnit);
        for (final FieldDeclaration fieldDeclaration : auxiliaryRewriteUnit.getFieldDeclarations()) {
            if (parentClassKeys.contains(fieldDeclaration.getType().resolveBinding().getKey())) {
                rewriter.replace(fieldDeclaration.getType(), productionParentType,
                        null);
                this.logger.replaceNode(fieldDeclaration.getType(), productionParentType);
            }
        }
    }

    /**
     * For each instance creation that is assigned to a variable, retypes that variable's
     * declaration to the production parent type. When the parent is generic, the type arguments
     * are taken from the variable's current type. Creations with no assigned variable are skipped.
     */
    private void refactorClassInstanceCreationAssignedVariableType(
            final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        final ASTRewrite rewriter = auxiliaryRewriteUnit.getASTRewrite();
        for (final ClassInstanceCreationProperty property : auxiliaryRewriteUnit.getTypeEntity()
                .getClassCreationProperty().values()) {
            final VariableDeclarationFragment assignedVariable = property.getAssignedVariable();
            if (assignedVariable == null) {
                continue;
            }
            final Type superProductionType = auxiliaryRewriteUnit.getTypeEntity()
                    .superProductionClassType();
            Type productionParentType = null;
            // A parameterized parent such as Base<T> needs concrete arguments taken from the
            // variable's declared type. Otherwise a plain copy of the parent type is enough.
            if (superProductionType.resolveBinding().isParameterizedType()) {
                productionParentType = TypeFactory.buildConcreteParentTypeFromOriginalType(
                        auxiliaryRewriteUnit.getTypeEntity().superProductionClassType(),
                        assignedVariable.resolveBinding().getType(),
                        auxiliaryRewriteUnit.getTypeEntity().typeDeclarationBinding().getKey(),
                        auxiliaryRewriteUnit.getAST());
            } else {
                productionParentType = TypeFactory.buildType(superProductionType,
                        auxiliaryRewriteUnit.getAST());
            }

            // Acts only when the variable is declared in this unit's file. Comparing paths
            // requires both compilation units to have been created from Java elements.
            if (auxiliaryRewriteUnit.getCompilationUnit().getJavaElement().getPath().equals(
                    ((CompilationUnit) assignedVariable.getRoot()).getJavaElement().getPath())) {
                assignedVariable.resolveBinding();
                // new declaration with compilation unit as its root
                final VariableDeclarationFragment newAssignedVariable = (VariableDeclarationFragment) auxiliaryRewriteUnit
                        .getCompilationUnit()
                        .findDeclaringNode(assignedVariable.resolveBinding().getKey());

                final ASTNode parentNode = newAssignedVariable.getParent();
                // Fields, for-style declaration expressions and local statements all keep the type
                // on the parent node. Any other parent type stops the whole rewrite with an
                // exception.
                switch (parentNode.getNodeType()) {
                    case ASTNode.FIELD_DECLARATION:
                        final FieldDeclaration fieldDeclaration = (FieldDeclaration) parentNode;
                        rewriter.replace(fieldDeclaration.getType(), productionParentType, null);
                        this.logger.replaceNode(fieldDeclaration.getType(), productionParentType);
                        break;
                    case ASTNode.VARIABLE_DECLARATION_EXPRESSION:
                        final VariableDeclarationExpression variableDeclarationExpression = (VariableDeclarationExpression) parentNode;
                        rewriter.replace(variableDeclarationExpression.getType(), productionParentType,
                                null);
                        this.logger.replaceNode(variableDeclarationExpression.getType(), productionParentType);
                        break;
                    case ASTNode.VARIABLE_DECLARATION_STATEMENT:
                        final VariableDeclarationStatement variableDeclarationStatement = (VariableDeclarationStatement) parentNode;
                        rewriter.replace(variableDeclarationStatement.getType(),
                                productionParentType, null);
                        logger.replaceNode(variableDeclarationStatement.getType(), productionParentType);
                        break;
                    default:
                        throw new UnsupportedOperationException(
                                "Cannot handle refactor assigned variable type for parent node: "
                                        + parentNode.getClass() + ", " + parentNode);
                }
            }
        }
    }

    /**
     * Collects the binding keys of the unit's entity and every ancestor reached through
     * getParentChildClassEntity. The chain ends at null, and repeated keys collapse in the set.
     */
    private Set<String> getTypeEntitiesKeySet(final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        TypeEntity entity = auxiliaryRewriteUnit.getTypeEntity();
        final Set<String> keys = new HashSet<>();
        while (entity != null) {
            keys.add(entity.typeDeclarationBinding().getKey());
            entity = entity.getParentChildClassEntity();
        }
        return keys;
    }

    /**
     * Retypes local variable statements whose type's generic declaration is the child type or one
     * of its ancestors. The replacement is built by the factory from the parent type and the
     * original type, keyed on the child type.
     */
    private void refactorVariableDeclarationExpressionType(
            final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        final ASTRewrite rewriter = auxiliaryRewriteUnit.getASTRewrite();
        final Set<String> parentClassKeys = this.getTypeEntitiesKeySet(auxiliaryRewriteUnit);
        final Type parentProductionIType = auxiliaryRewriteUnit.getTypeEntity()
                .superProductionClassType();
        final Type parentProductionInitializedType = TypeFactory.buildType(parentProductionIType,
                auxiliaryRewriteUnit.getAST());
        final String testChildClassTypeKey = auxiliaryRewriteUnit.getTypeEntity().typeDeclarationBinding().getKey();
        for (final VariableDeclarationStatement variableDeclarationStatement : auxiliaryRewriteUnit
                .getVariableDeclarationStatements()) {

            // Stripping to the type declaration lets Child<String> match the key of Child.
            if (parentClassKeys
                    .contains(variableDeclarationStatement.getType().resolveBinding().getTypeDeclaration().getKey())) {
                final Type replacingType = TypeFactory.buildConcreteParentTypeFromOriginalType(
                        parentProductionIType,
                        variableDeclarationStatement.getType(),
                        testChildClassTypeKey, auxiliaryRewriteUnit.getAST());
                rewriter.replace(variableDeclarationStatement.getType(), replacingType, null);
                this.logger.replaceNode(variableDeclarationStatement.getType(), replacingType);

            }
        }
    }

    /**
     * Scans the rewritten type-parameter list of every type declaration in the unit. Any entry
     * whose binding key equals the child type's key is replaced by the parent type node.
     */
    private void refactorTypeExtendTestChildClassAsGeneric(final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        final ASTRewrite rewriter = auxiliaryRewriteUnit.getASTRewrite();
        final ITypeBinding parentProductionITypeBinding = auxiliaryRewriteUnit.getTypeEntity()
                .superProductionClass();
        final Type productionParentType = TypeFactory.buildType(parentProductionITypeBinding,
                auxiliaryRewriteUnit.getAST());
        final String testChildClassTypeKey = auxiliaryRewriteUnit.getTypeEntity().typeDeclarationBinding().getKey();
        for (final TypeDeclaration typeDeclaration : auxiliaryRewriteUnit.getTypeDeclarations()) {
            final ListRewrite listRewrite = rewriter.getListRewrite(typeDeclaration,
                    TypeDeclaration.TYPE_PARAMETERS_PROPERTY);
            // The rewritten list reflects edits already queued on this list, not just the original
            // parameters.
            final List<TypeParameter> parameterizedTypeList = listRewrite.getRewrittenList();
            for (final TypeParameter typeParameter : parameterizedTypeList) {
                if (typeParameter.resolveBinding().getKey().equals(testChildClassTypeKey)) {
                    listRewrite.replace(typeParameter, productionParentType, null);
                    logger.replaceNode(typeParameter, productionParentType);
                }

            }
        }
    }

    /**
     * When the production parent is an interface, searches super-interface lists; otherwise checks
     * the superclass. In both cases the match is an exact key comparison, so a parameterized
     * reference to the child type has a different key and is left alone.
     */
    private void refactorClassExtendType(final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        final ASTRewrite rewriter = auxiliaryRewriteUnit.getASTRewrite();
        final ITypeBinding parentProductionITypeBinding = auxiliaryRewriteUnit.getTypeEntity()
                .superProductionClass();
        // replace super class or interface type
        final Type productionParentType = TypeFactory.buildType(parentProductionITypeBinding,
                auxiliaryRewriteUnit.getAST());
        final String testChildClassTypeKey = auxiliaryRewriteUnit.getTypeEntity().typeDeclarationBinding().getKey();
        for (final TypeDeclaration typeDeclaration : auxiliaryRewriteUnit.getTypeDeclarations()) {
            // The branch depends on the parent binding, not on the declaration. A class whose
            // superclass is the child type is therefore ignored when the parent is an interface.
            if (parentProductionITypeBinding.isInterface()) {
                final ListRewrite listRewrite = rewriter.getListRewrite(typeDeclaration,
                        TypeDeclaration.SUPER_INTERFACE_TYPES_PROPERTY);
                final List<Type> interfaces = listRewrite.getRewrittenList();
                for (final Type type : interfaces) {
                    if (type.resolveBinding()
                            .getKey()
                            .equals(testChildClassTypeKey)) {
                        listRewrite.replace(type, productionParentType, null);
                        logger.replaceNode(type, productionParentType);
                    }
                }
            } else if (typeDeclaration.getSuperclassType() != null
                    && typeDeclaration.getSuperclassType()
                            .resolveBinding()
                            .getKey()
                            .equals(testChildClassTypeKey)) {
                rewriter.replace(typeDeclaration.getSuperclassType(), productionParentType, null);
                logger.replaceNode(typeDeclaration.getSuperclassType(), productionParentType);
            }
        }
    }

    /**
     * Each map entry pairs its own ASTRewrite with a declaration node, possibly in another file.
     * The new SimpleType is created on that node's AST because the rewrite requires nodes from it.
     * These replacements are not reported to the logger.
     */
    private void refactorVariableTypeCreatedByMethodReturnChildClassType(
            final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        for (final ASTRewrite writer : auxiliaryRewriteUnit.getRewriteForVariableDeclaredByMethodReturnTestChildType()
                .keySet()) {
            final ASTNode node = auxiliaryRewriteUnit.getRewriteForVariableDeclaredByMethodReturnTestChildType()
                    .get(writer);
            // Reading through the rewriter returns the current value of the type property,
            // including any earlier replacement. The node is a parameter-style or a local
            // variable declaration.
            final Type type = (Type) writer.get(node, node instanceof SingleVariableDeclaration
                    ? SingleVariableDeclaration.TYPE_PROPERTY : VariableDeclarationStatement.TYPE_PROPERTY);
            // Only the simple name is used, for example parent a.b.Foo<T> becomes Foo. The
            // argumentless name relies on a matching import being present in that file.
            writer.replace(type,
                    node.getAST()
                            .newSimpleType(node.getAST()
                                    .newName(auxiliaryRewriteUnit.getTypeEntity()
                                            .superProductionClass()
                                            .getTypeDeclaration().getName())),
                    null);
        }
    }

    /**
     * Replaces the return type of non-constructor methods whose return type key equals the child
     * type's key with the parent's simple name. Constructors are excluded because they have no
     * return type (getReturnType2 returns null for them).
     */
    private void refactorMethodReturnType(final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        final ASTRewrite rewriter = auxiliaryRewriteUnit.getASTRewrite();
        for (final MethodDeclaration methodDeclaration : auxiliaryRewriteUnit.getMethodDeclarations()) {
            if (!methodDeclaration.isConstructor()
                    && methodDeclaration.getReturnType2().resolveBinding().getKey()
                            .equals(auxiliaryRewriteUnit.getTypeEntity()
                                    .typeDeclarationBinding().getKey())) {
                // replace the return type of methods
                final Type returnType = (Type) rewriter.get(methodDeclaration,
                        MethodDeclaration.RETURN_TYPE2_PROPERTY);
                final SimpleType newReturnType = auxiliaryRewriteUnit.getAST()
                        .newSimpleType(auxiliaryRewriteUnit.getAST()
                                .newName(auxiliaryRewriteUnit.getTypeEntity().superProductionClass()
                                        .getTypeDeclaration().getName()));
                rewriter.replace(returnType, newReturnType, null);
                logger.replaceNode(returnType, newReturnType);
            }
        }
    }

    /**
     * Queues a static on-demand import of org.mockito.Mockito, that is every static member of that
     * class. It is not reported to the logger.
     */
    private void addMockitoStaticImports(final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        final ASTRewrite rewriter = auxiliaryRewriteUnit.getASTRewrite();
        final AST ast = auxiliaryRewriteUnit.getAST();
        final ImportDeclaration importDeclaration = ast.newImportDeclaration();
        importDeclaration.setOnDemand(true);
        importDeclaration.setName(ast.newName("org.mockito.Mockito"));
        importDeclaration.setStatic(true);
        final ListRewrite listRewrite = rewriter.getListRewrite(auxiliaryRewriteUnit.getCompilationUnit(),
                CompilationUnit.IMPORTS_PROPERTY);
        listRewrite.insertLast(importDeclaration, null);
    }

    /**
     * Queues the Mockito and ArgumentCaptor imports built by the node factory, then the static
     * Mockito import. This runs first, and since these are new nodes without bindings, the later
     * duplicate check skips them.
     */
    private void addMockitoImportStatement(final AuxiliaryRewriteUnit auxiliaryRewriteUnit) {
        final ASTRewrite rewriter = auxiliaryRewriteUnit.getASTRewrite();
        final ASTNodeFactory nodeFactory = new ASTNodeFactory(auxiliaryRewriteUnit.getAST());
        final ImportDeclaration mockitoImportDeclaration = nodeFactory.createMockitoImportDeclaration();
        final ImportDeclaration argumentCaptorImportDeclaration = nodeFactory
                .createMockitoArgumentCaptorImportDeclaration();
        final ListRewrite listRewrite = rewriter.getListRewrite(auxiliaryRewriteUnit.getCompilationUnit(),
                CompilationUnit.IMPORTS_PROPERTY);
        listRewrite.insertLast(mockitoImportDeclaration, null);
        listRewrite.insertLast(argumentCaptorImportDeclaration, null);
        this.addMockitoStaticImports(auxiliaryRewriteUnit);
        this.logger.addNode(mockitoImportDeclaration);
        this.logger.addNode(argumentCaptorImportDeclaration);
    }

}
