/*
 * Builds one ClassInstanceCreationProperty per creation of the test type, in the order given, and
 * links each to the variable its result is stored in when the parent node shows one. It then
 * indexes the linked properties by that variable's declaration key and walks every node recorded
 * as using a test-type field, crediting a read written as variable.field to each property held by
 * that variable. A read through a type name, or through a variable that holds none of these
 * creations, instead raises the staticFieldUsedOutsideOfTestClass flag. All of this runs in the
 * constructor, so both getters can be read right after construction.
 */
package ixtatro.opportunities.detector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixtatro.entity.TypeEntity;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class ComputeClassInstanceCreationProperty {
    private List<ClassInstanceCreationProperty> list; // Property of each class creation
    /**
     * Keyed by the declaration key of the assigned variable, so every binding of one variable maps
     * to one entry; a set because one variable may receive several creations, as in v = new T();
     * followed later by v = new T();.
     */
    private Map<String, Set<ClassInstanceCreationProperty>> variableBindingPropertyMap;
    private List<ClassInstanceCreation> creations;
    /**
     * Supplied by the caller: for each field of the test type, the nodes that use it; only these
     * nodes are searched for field reads.
     */
    private Map<VariableDeclarationFragment, Set<ASTNode>> fieldUsedASTNodes;
    /**
     * Stays false unless some field read is qualified by a type name or by a variable not linked
     * to any creation; once set it is never cleared.
     */
    private boolean staticFieldUsedOutsideOfTestClass = false;
    private TypeEntity typeEntity;


    public ComputeClassInstanceCreationProperty
            (List<ClassInstanceCreation> creations, Map<VariableDeclarationFragment, Set<ASTNode>> fieldUsedASTNodes, TypeEntity typeEntity) {
        list = new ArrayList<>();
        this.creations = creations;
        this.fieldUsedASTNodes = fieldUsedASTNodes;
        this.variableBindingPropertyMap = new HashMap<>();
        this.typeEntity = typeEntity;
        computeClassInstanceCreationAssignedVariable();
    }

    public List<ClassInstanceCreationProperty> getCreationPropertyList() {
        return this.list;
    }

    private void computeClassInstanceCreationAssignedVariable() {
        for (ClassInstanceCreation creation : creations) {
            // Only the creation's direct parent is examined, so a wrapped form such as v = (new
            // T()) has a ParenthesizedExpression parent and falls to the default case.
            ASTNode parentNode = creation.getParent();
            CompilationUnit compilationUnit = (CompilationUnit) parentNode.getRoot();
            switch (parentNode.getNodeType()) {
                case ASTNode.ASSIGNMENT:
                    Assignment assignment = (Assignment) parentNode;
                    switch (assignment.getLeftHandSide().getNodeType()) {
                        // Form this.f = new T(): the assigned variable is the field's declaring
                        // fragment, found in this compilation unit by the field binding's key.
                        case ASTNode.FIELD_ACCESS:
                            FieldAccess fieldAccess = (FieldAccess) assignment.getLeftHandSide();
                            IVariableBinding fieldVariableBinding = fieldAccess.resolveFieldBinding();
                            ClassInstanceCreationProperty fieldAssignmentProperty =
                                    new ClassInstanceCreationProperty(creation,
                                            (VariableDeclarationFragment) compilationUnit.findDeclaringNode(fieldVariableBinding.getKey()),
                                            creations.size(), typeEntity);
                            list.add(fieldAssignmentProperty);
                            break;
                        case ASTNode.SIMPLE_NAME:
                            SimpleName assignmentVariableName = (SimpleName) assignment.getLeftHandSide();
                            IVariableBinding assignmentVariableBinding = (IVariableBinding) assignmentVariableName.resolveBinding();
                            // A variable with no declaration in this unit leaves the creation
                            // unlinked.
                            if (compilationUnit.findDeclaringNode(assignmentVariableBinding.getKey()) == null) {
                                list.add(new ClassInstanceCreationProperty(creation, creations.size(), typeEntity));
                            } else if (compilationUnit.findDeclaringNode(assignmentVariableBinding.getKey()).getNodeType() != ASTNode.VARIABLE_DECLARATION_FRAGMENT) {
                                System.err.println("Warning: Variable is a method parameter!");
                                list.add(new ClassInstanceCreationProperty(creation, creations.size(), typeEntity));
                            } else {
                                ClassInstanceCreationProperty assignmentProperty =
                                        new ClassInstanceCreationProperty(creation,
                                                (VariableDeclarationFragment) compilationUnit.findDeclaringNode(assignmentVariableBinding.getKey()),
                                                creations.size(), typeEntity);
                                list.add(assignmentProperty);
                            }
                            break;
                        // Other left sides, such as a[i] = new T() or holder.f = new T(), abort
                        // the whole computation with an exception.
                        default:
                            throw new UnsupportedOperationException("Cannot handle left side of assignment with the type: " +
                                    (assignment.getLeftHandSide()).getClass() + ", " + assignment.getLeftHandSide());
                    }
                    break;
                // Form T v = new T(), for a local or a field alike: the fragment is itself the
                // variable.
                case ASTNode.VARIABLE_DECLARATION_FRAGMENT:
                    VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) parentNode;
                    ClassInstanceCreationProperty variableDeclarationFragmentProperty =
                            new ClassInstanceCreationProperty(creation,
                                    variableDeclarationFragment, creations.size(), typeEntity);
                    list.add(variableDeclarationFragmentProperty);
                    break;
                // Any other context, such as a method argument or a return value, gives a property
                // without a variable.
                default:
                    list.add(new ClassInstanceCreationProperty(creation, creations.size(), typeEntity));
                    break;
            }
        }
        // Indexing happens only after every property exists, and the field scan below must follow
        // it because the visitor reads this map.
        for (ClassInstanceCreationProperty property : list) {
            if (property.getAssignedVariable() != null) {
                this.variableBindingPropertyMap
                        .computeIfAbsent(property.getAssignedVariable().resolveBinding().getVariableDeclaration().getKey(), (set) -> new HashSet<>())
                        .add(property);
            }
        }

        for (VariableDeclarationFragment field : fieldUsedASTNodes.keySet()) {
            Set<ASTNode> usedASTNodes = fieldUsedASTNodes.get(field);
            for (ASTNode node : usedASTNodes) {
                node.accept(new FieldUsageVisitor(field));
            }
        }
    }

    /**
     * Only QualifiedName nodes are inspected, so a read written as this.f or as a bare f is not
     * credited to any creation.
     */
    private class FieldUsageVisitor extends ASTVisitor {
        private VariableDeclarationFragment field;
        private IVariableBinding fieldVariableBinding;

        public FieldUsageVisitor(VariableDeclarationFragment field) {
            this.field = field;
            this.fieldVariableBinding = this.field.resolveBinding();
        }

        @Override
        public boolean visit(QualifiedName qualifiedName) {
            if (!(qualifiedName.resolveBinding() instanceof IVariableBinding)) {
                return true;
            }
            IVariableBinding variableBinding = (IVariableBinding) qualifiedName.resolveBinding();

            // Comparing declaration keys matches the field even when it is reached through a
            // parameterized receiver type.
            if (variableBinding.getVariableDeclaration().getKey().equals(fieldVariableBinding.getVariableDeclaration().getKey())) {
                if (qualifiedName.getQualifier().getNodeType() == ASTNode.SIMPLE_NAME) {
                    SimpleName testChildClassVariableSimpleName = (SimpleName) qualifiedName.getQualifier();
                    // Form T.f, where the qualifier names a type: a static read outside any
                    // creation; returning false skips the name's children.
                    if (testChildClassVariableSimpleName.resolveBinding() instanceof ITypeBinding) {
                        staticFieldUsedOutsideOfTestClass = true;
                        return false;
                    }
                    // Form v.f where v holds one or more of these creations: the field is added to
                    // each of their properties, which can move them from a mock method to an
                    // inline refactor.
                    if( variableBindingPropertyMap.get(((IVariableBinding)testChildClassVariableSimpleName.resolveBinding()).getVariableDeclaration().getKey()) != null) {
                        Set<ClassInstanceCreationProperty> properties =
                                variableBindingPropertyMap.get(((IVariableBinding)testChildClassVariableSimpleName.resolveBinding()).getVariableDeclaration().getKey());
                        for (ClassInstanceCreationProperty property : properties) {
                            property.addUsedField(field);
                        }
                    }
                    else {
                        // The qualifier is a variable holding none of the creations, for example a
                        // parameter, so the read counts as outside the test class.
                        staticFieldUsedOutsideOfTestClass = true;
                        return true;
                    }
                } else {
                    // A longer qualifier such as a.b.f is not supported and aborts with an
                    // exception.
                    throw new UnsupportedOperationException("Cannot handle multiple qualified name for field to variable refactor");
                }
            }
            return true;
        }
    }

    public boolean staticFieldUsedOutsideOfTestClass() {
        return this.staticFieldUsedOutsideOfTestClass;
    }
}
