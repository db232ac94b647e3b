/*
 * Holds the shared state that RefactorContent subclasses assemble into a replacement method: JDT
 * blocks for constructor statements, method stubs, try/catch and the return, plus maps of field
 * contents keyed by binding keys. containsThrowMethod and getThrowTypes scan the type entity's new
 * and overridden methods on first call and cache their answer, so later changes to the entity are
 * not reflected. isFieldAssignment, getCreationMethod and
 * creationInTestCaseOrMethodContainsException walk up the tree from a creation to its enclosing
 * declaration and decide how subclasses handle exceptions. refactorContentType together with the
 * int constants identifies the subclass kind.
 */
package ixtatro.refactor.content;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ixtatro.entity.NewMethodEntity;
import ixtatro.entity.OverriddenMethodEntity;
import ixtatro.entity.TypeEntity;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public abstract class RefactorContent {

    protected TypeEntity typeEntity;
    protected boolean isMock;
    protected MethodDeclaration constructorMethodDeclaration;

    // MethodDeclaration.Body.body
    protected Block mainBlock;
     // super constructor invocation statements
    protected Block constructorBlock;
    // method override statements
    protected Block overriddenMethodStubsBlock;
    /**
     * Factory for every node built here; nodes that come from another AST or already have a parent
     * must be copied in.
     */
    protected AST ast;

    /**
     * Exposed as the same set by getUsedVariableNames.
     */
    protected Set<String> usedVariableName;

    protected String mockInstanceName;

    /**
     * Keyed by field binding key; addFieldToVariableMapRelation rejects a key that is already
     * present.
     */
    protected Map<String, FieldVariablePairContent> fieldToVariableMap = new HashMap<>();

    /**
     * These three maps are keyed by field binding key, and a second entry for the same key
     * silently replaces the first.
     */
    protected Map<String, CounterFieldContent> counterFieldContent = new HashMap<>();

    protected Map<String, CheckerFieldContent> checkerFieldContent = new HashMap<>();

    protected Map<String, ListFieldContent> listFieldContent = new HashMap<>();

    /**
     * Template nodes; subclasses insert copies of them into method bodies.
     */
    protected TryStatement tryStatement;

    protected CatchClause catchClause;

    /**
     * Keyed by method binding key, as filled by addArgumentCaptorMethodKey.
     */
    protected Map<String, ListFieldContent> argumentCaptorInputMethods = new HashMap<>();

    /**
     * Empty means the scan has not run yet; after the first call it always holds true or false.
     */
    protected Optional<Boolean> containsThrowMethod = Optional.empty();

    protected boolean needThrow;
    
    /**
     * Null until the first call to getThrowTypes fills it.
     */
    protected Set<ITypeBinding> throwTypes = null;

    @SuppressWarnings("unchecked")
    protected void generateDefaultCatchClause() {
        SingleVariableDeclaration exception = ast.newSingleVariableDeclaration();
        exception.setType(ast.newSimpleType(ast.newName("Throwable")));
        exception.setName(ast.newSimpleName("exception"));

        catchClause.setException(exception);
        Block body = ast.newBlock();
        catchClause.setBody(body);

        // add a print statement in catch clause
        MethodInvocation newMethodInvocation = ast.newMethodInvocation();
        // Uses the same name as the declared variable so that the call refers to the caught
        // exception.
        newMethodInvocation.setExpression(ast.newSimpleName("exception"));
        newMethodInvocation.setName(ast.newSimpleName("printStackTrace"));

        body.statements().add(ast.newExpressionStatement(newMethodInvocation));
    }

    public MethodDeclaration getConstructor() {
        return this.constructorMethodDeclaration;
    }

    public boolean isCreatedByMock(){
        return this.isMock;
    }

    public void addArgumentCaptorMethodKey(IMethodBinding methodBinding, ListFieldContent fieldContent) {
        // method binding key, field content
        this.argumentCaptorInputMethods.put(methodBinding.getKey(), fieldContent);
    }

    public Map<String, ListFieldContent> getArgumentCaptorMethodsKey() {
        return this.argumentCaptorInputMethods;
    }

    public boolean needThrow() {
        return this.needThrow;
    }

    public boolean containsThrowMethod() {
        if (containsThrowMethod.isPresent()) {
            return containsThrowMethod.get();
        } else {
            // search new methods and override methods
            for (NewMethodEntity method : typeEntity.newMethods()) {
                if (method.sourceMethodDeclaration().thrownExceptionTypes().size() != 0) {
                    containsThrowMethod = Optional.of(true);
                    break;
                }
            }
            for (OverriddenMethodEntity method : typeEntity.overriddenMethods()) {
                if(method.overriddenMethodBinding().getExceptionTypes().length != 0) {
                    containsThrowMethod = Optional.of(true);
                    break;
                }
            }
            // Neither loop found an exception, so false is cached.
            if (!containsThrowMethod.isPresent()) {
                containsThrowMethod = Optional.of(false);
            }
            return containsThrowMethod.get();
        }
    }

    public Set<ITypeBinding> getThrowTypes(){
        if(this.throwTypes != null){
            return this.throwTypes;
        }
        this.throwTypes = new HashSet<>();
        // Separate binding objects can stand for the same type, so a set of qualified names does
        // the deduplication. Example: two methods that both throw IOException contribute a single
        // binding.
        Set<String> existed = new HashSet<>();
        
        for (NewMethodEntity method : typeEntity.newMethods()) {
            for (Object obj : method.sourceMethodDeclaration().thrownExceptionTypes()) {
                Type type = (Type)obj;
                // getTypeDeclaration maps a binding to its generic declaration before the name is
                // compared.
                if(existed.add(type.resolveBinding().getTypeDeclaration().getQualifiedName())){
                    // add type to throw types
                    throwTypes.add(type.resolveBinding().getTypeDeclaration());
                }
            }
        }
        for (OverriddenMethodEntity method : typeEntity.overriddenMethods()) {
            for (ITypeBinding type : method.overriddenMethodBinding().getExceptionTypes()) {
                if(existed.add(type.getTypeDeclaration().getQualifiedName())){
                    throwTypes.add(type.getTypeDeclaration());
                }
            }
        }

        return this.throwTypes;
    }

    public void setIsMock(boolean isMock){
        this.isMock = isMock;
    }

    public Map<String,CounterFieldContent> getCounterFields() {
        return this.counterFieldContent;
    }

    public Map<String,CheckerFieldContent> getCheckerFields() {
        return this.checkerFieldContent;
    }

    public Map<String,ListFieldContent> getListFields() {
        return this.listFieldContent;
    }

    public TypeEntity getTypeEntity() {
        return typeEntity;
    }

    public void addFieldContent(FieldContent fieldContent) {
        // Each kind is stored under the original field's binding key; only NormalField goes
        // through the duplicate check, and an unknown kind throws IllegalArgumentException.
        switch (fieldContent.getFieldType()) {
            case CounterField:
                this.counterFieldContent.put(fieldContent.getOriginalField().resolveBinding().getKey(), (CounterFieldContent)fieldContent);
                break;
            case NormalField:
                this.addFieldToVariableMapRelation(fieldContent.getOriginalField(), (FieldVariablePairContent)fieldContent);
                break;
            case CheckerField:
                this.checkerFieldContent.put(fieldContent.getOriginalField().resolveBinding().getKey(), (CheckerFieldContent)fieldContent);
                break;
            case ListField:
                this.listFieldContent.put(fieldContent.getOriginalField().resolveBinding().getKey(), (ListFieldContent)fieldContent);
                break;
        
            default:
                throw new IllegalArgumentException("Cannot accept field content type: "+fieldContent.getFieldType());
        }
    }

    /**
     * Climbs to the nearest TypeDeclaration or MethodDeclaration. An anonymous class body is not
     * TYPE_DECLARATION, so the climb passes through it. Example: private Foo f = new Foo(){...};
     * reaches the TypeDeclaration first and gives true, while a creation inside void setUp()
     * reaches the MethodDeclaration and gives false.
     */
    protected boolean isFieldAssignment(ClassInstanceCreation creation) {
        // whether catch exception directly or copy to method declaration/field declaration
        ASTNode node = creation;
        while (true) {
            if (node.getParent().equals(node) ||
                node.getNodeType() == ASTNode.TYPE_DECLARATION ||
                node.getNodeType() == ASTNode.METHOD_DECLARATION) {
                break;
            }
            node = node.getParent();
        }
        // this only check the nearest method in hierarchy structure
        if (node.getNodeType() != ASTNode.METHOD_DECLARATION) { 
            // creation is not inside a method, e.g. in a field initializer
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any one of three signals is enough: an annotation with simple name Test, a declared
     * exception whose simple name is exactly Exception (throws IOException alone does not count),
     * or a method name starting with the case-sensitive prefix test. Throws through
     * getCreationMethod when no enclosing method exists.
     */
    protected boolean creationInTestCaseOrMethodContainsException(ClassInstanceCreation creation) {
        MethodDeclaration methodDeclaration = getCreationMethod(creation);
        for (IAnnotationBinding annotation : methodDeclaration.resolveBinding().getAnnotations()) {
            if (annotation.getName().equals("Test")) {
                return true;
            }
        }
        for (ITypeBinding throwType : methodDeclaration.resolveBinding().getExceptionTypes()) {
            if (throwType.getName().equals("Exception")) {
                return true;
            }
        }
        if(methodDeclaration.getName().toString().startsWith("test")){
            return true;
        }
        return false;
    }

    public MethodDeclaration getCreationMethod(ClassInstanceCreation creation) {
        // Unlike isFieldAssignment, this climb does not stop at type declarations, so it finds the
        // nearest MethodDeclaration at any depth. If it reaches the root without one, it throws.
        ASTNode node = creation;
        while (true) {
            if (node.getParent() == null ||
                node.getNodeType() == ASTNode.METHOD_DECLARATION) { 
                break;
            }
            node = node.getParent();
        }
        if(node.getNodeType() != ASTNode.METHOD_DECLARATION){
            // did not find the user method call this mock method
            throw new UnsupportedOperationException("Cannot find the method contains test subclass creation.");
        }
        return (MethodDeclaration)(node);
    }

    public void addFieldToVariableMapRelation(VariableDeclarationFragment fieldVariableDeclarationFragment, FieldVariablePairContent variableDeclarationStatement){
        // A second pair for the same field binding key throws rather than replacing the first.
        if(this.fieldToVariableMap.containsKey(fieldVariableDeclarationFragment.resolveBinding().getKey())){
            throw new UnsupportedOperationException("Duplicated field is setting: "+fieldVariableDeclarationFragment);
        } else {
            this.fieldToVariableMap.put(fieldVariableDeclarationFragment.resolveBinding().getKey(), variableDeclarationStatement);
        }
    }

    public Map<String, FieldVariablePairContent> getFieldToVariableMapRelation() { return this.fieldToVariableMap;}

    public void setMockInstanceName(String mockInstanceName) {
        this.mockInstanceName = mockInstanceName;
    }

    public String getMockInstanceName() {
        return this.mockInstanceName;
    }
    
    public Set<String> getUsedVariableNames() {
        return this.usedVariableName;
    }

    /**
     * Each subclass returns one of the type codes below.
     */
    public abstract int refactorContentType();

    public static final int INLINE_REFACTOR_CONTENT =0;
    public static final int MOCK_METHOD_REFACTOR_CONTENT = 1;
    public static final int PARAMETERIZED_MOCK_METHOD_REFACTOR_CONTENT = 2;
    public static final int SINGLE_LINE_REFACTOR_CONTENT = 3;

    public boolean isParameterized(){
        return false;
    }

    public AST getAST(){
        return this.ast;
    }

    public Map<String,ITypeBinding> getTypeArgumentsMap(){
        // Returns a new empty map on every call, so anything put into it is lost; the
        // parameterized subclass returns its stored pairs instead.
        return new HashMap<>();
    }
    
}
