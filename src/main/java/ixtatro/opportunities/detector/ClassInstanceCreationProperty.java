/*
 * Describes one `new` expression of the test type held in typeEntity: the variable its result is
 * stored in, if any, and the set of the type's own fields it is found to use, and from these picks
 * a RefactorType. Construction seeds the used fields from the type's setter and getter methods,
 * and ComputeClassInstanceCreationProperty later adds fields read through the assigned variable
 * via addUsedField. getRefactorType makes its choice on the first call and caches it, while
 * isStatic and getInsertLocation supply the flag and location written onto the returned constant.
 */
package ixtatro.opportunities.detector;

import java.util.HashSet;
import java.util.Set;

import ixtatro.ast.utility.MethodTypeUtility;
import ixtatro.entity.ChildClassEntity;
import ixtatro.entity.InsertionLocation;
import ixtatro.entity.NewMethodEntity;
import ixtatro.entity.RefactorType;
import ixtatro.entity.TypeEntity;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class ClassInstanceCreationProperty {
    private TypeEntity typeEntity;
    private ClassInstanceCreation creation;
    /**
     * A HashSet, so a field named several times is held once; an empty set after all additions
     * steers getRefactorType to a mock method refactor instead of an inline one.
     */
    private Set<VariableDeclarationFragment> usedField; //Uses local and other class fields
    /**
     * Stays null when the creation is not stored in a declared variable, which leads to a mock
     * method refactor unless the single-line case applies first.
     */
    private VariableDeclarationFragment assignedVariable; // How this class creation instance is assigned
    private int totalCreations;
    private RefactorType refactorType;

    public ClassInstanceCreationProperty(ClassInstanceCreation creation, int totalCreations, TypeEntity typeEntity) {
        this.creation = creation;
        this.assignedVariable = null;
        this.usedField = new HashSet<>();
        this.totalCreations = totalCreations;
        this.typeEntity = typeEntity;
        // Runs after typeEntity and usedField are set, since the scan reads the one and fills the
        // other.
        addUsedFieldInSetterGetterMethods();
    }

    public ClassInstanceCreationProperty(ClassInstanceCreation creation, VariableDeclarationFragment assignedVariable, int totalCreations, TypeEntity typeEntity) {
        this.creation = creation;
        this.assignedVariable = assignedVariable;
        this.usedField = new HashSet<>();
        this.totalCreations = totalCreations;
        this.typeEntity = typeEntity;
        addUsedFieldInSetterGetterMethods();
    }

    public void addUsedFieldInSetterGetterMethods() {
        // Keeps a name only if it resolves to a field whose declaring class, reduced by
        // getTypeDeclaration to its generic declaration, has the same key as the test type, so a
        // field reached through a parameterized form such as Box<String> still counts as Box's
        // own.
        ASTVisitor visitor = new ASTVisitor() {
            @Override
            public boolean visit(SimpleName simpleName) {
                if (simpleName.resolveBinding() instanceof IVariableBinding) {
                    IVariableBinding variableBinding = (IVariableBinding) simpleName.resolveBinding();
                    if (variableBinding.isField() &&
                            variableBinding.getDeclaringClass().getTypeDeclaration().getKey().equals(typeEntity.typeDeclarationBinding().getKey())) {
                        // The declaring fragment is looked up by the binding key in the test
                        // type's compilation unit.
                        usedField.add((VariableDeclarationFragment) typeEntity.getCompilationUnit().findDeclaringNode(variableBinding.getKey()));
                    }
                }
                return true;
            }
        };

        for (NewMethodEntity method : typeEntity.newMethods()) {
            // Only methods that MethodTypeUtility classifies as setters or getters are scanned;
            // fields touched only by other new methods are not recorded here.
            if (MethodTypeUtility.isSetterGetterMethod(method.methodDeclaration().resolveBinding(), typeEntity)) {
                method.methodDeclaration().accept(visitor);
            }
        }
    }

    public void addUsedField(VariableDeclarationFragment variable) {
        this.usedField.add(variable);
    }

    public VariableDeclarationFragment getAssignedVariable() {
        return this.assignedVariable;
    }

    public ClassInstanceCreation getCreation() {
        return this.creation;
    }

    /**
     * Top-level types go to the outermost class; a child class entity nested in a non-static type
     * declaration goes there too when it is itself static, and every other case yields
     * previousOutterClass.
     */
    private InsertionLocation getInsertLocation() {
        if (typeEntity.typeDeclarationBinding().isTopLevel())
            return InsertionLocation.mostOutterClass;

        // Only a child class entity is cast to ChildClassEntity below.
        if (typeEntity.getEntityType() == TypeEntity.CHILD_CLASS_ENTITY) {
            ASTNode cur;
            // The empty-bodied loop climbs from the type's parent to the nearest enclosing
            // TypeDeclaration, or stops at the root node, whose parent is null; other nodes on the
            // way, anonymous class bodies included, are passed over.
            for (cur = ((ChildClassEntity) typeEntity).typeDeclaration().getParent(); cur != null &&
                    cur.getParent() != null && cur.getNodeType() != ASTNode.TYPE_DECLARATION; cur = cur.getParent()) ;
            if (cur.getNodeType() == ASTNode.TYPE_DECLARATION) {
                if ((((TypeDeclaration) cur).resolveBinding().getModifiers() & Modifier.STATIC) == 0) {
                    if (isStatic())
                        return InsertionLocation.mostOutterClass;
                }
            }
        }
        return InsertionLocation.previousOutterClass;
    }

    /**
     * Only a nested type that lacks the static modifier or is anonymous gives false: a top-level
     * class or a static member class gives true, an inner member class or an anonymous class gives
     * false.
     */
    public boolean isStatic() {
        if (typeEntity.typeDeclarationBinding().isNested())
            if ((typeEntity.typeDeclarationBinding().getModifiers() & Modifier.STATIC) == 0 ||
                    typeEntity.typeDeclarationBinding().isAnonymous())
                return false;
        return true;
    }

    /**
     * A conservative decision to decide the refactor type of the given property
     * By default, use inline refactor to conserve semantics
     *
     * @return RefactorType the refactor type
     */
    public RefactorType getRefactorType() {
        // The decision is made once and cached; fields added later through addUsedField do not
        // change it. The constant is shared with other properties, so its flag and location are
        // set again for this one.
        if (refactorType != null) {
            // Both values are written again because another property may have overwritten them on
            // the shared constant since the first call.
            refactorType.setStatic(isStatic());
            refactorType.setInsertionLocation(getInsertLocation());
            return refactorType;
        }
        boolean isStatic = isStatic();
        // No fields, child types, overridden methods, new methods or constructors means the
        // subclass adds nothing, so a single-line refactor is chosen.
        if (typeEntity.fieldDeclarations().isEmpty() && typeEntity.getChildTypeEntities().isEmpty() &&
                typeEntity.overriddenMethods().isEmpty() && typeEntity.newMethods().isEmpty() && typeEntity.constructors().isEmpty()) {
            RefactorType refactorType = RefactorType.singleLineRefactor;
            refactorType.setStatic(isStatic);
            refactorType.setInsertionLocation(getInsertLocation());
            this.refactorType = refactorType;
            return this.refactorType;
        }

        // Test class without assigned variables
        if (this.assignedVariable == null) {
            // Test class with parameterized type and without assigned variables
            if (this.creation.resolveTypeBinding().isParameterizedType()) {
                RefactorType refactorType = RefactorType.parameterizedMockMethodRefactor;
                refactorType.setStatic(isStatic);
                refactorType.setInsertionLocation(getInsertLocation());
                this.refactorType = refactorType;
                return this.refactorType;
            }

            RefactorType refactorType = RefactorType.mockMethodRefactor;
            refactorType.setInsertionLocation(getInsertLocation());
            refactorType.setStatic(isStatic);
            this.refactorType = refactorType;
            return this.refactorType;
        }

        // Test class without field used
        if (this.usedField.size() == 0) {
            // Test class with parameterized type and without field used
            if (this.creation.resolveTypeBinding().isParameterizedType()) {
                RefactorType refactorType = RefactorType.parameterizedMockMethodRefactor;
                refactorType.setInsertionLocation(getInsertLocation());
                refactorType.setStatic(isStatic);
                this.refactorType = refactorType;
                return this.refactorType;
            }

            // While no field use was recorded, having an assigned variable changes nothing: the
            // same mock method choice as in the unassigned case is made.
            RefactorType refactorType = RefactorType.mockMethodRefactor;
            refactorType.setInsertionLocation(getInsertLocation());
            refactorType.setStatic(isStatic);
            this.refactorType = refactorType;
            return this.refactorType;
        }
        // Reached only with an assigned variable and at least one recorded field use; on this path
        // only the static flag is written to the shared constant, not the insertion location.
        RefactorType refactorType = RefactorType.inlineRefactor;
        refactorType.setStatic(isStatic);
        this.refactorType = refactorType;
        return this.refactorType;
    }
}
