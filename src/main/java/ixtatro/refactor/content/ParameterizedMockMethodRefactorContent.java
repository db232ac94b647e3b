/*
 * Builds the mock method that replaces a creation of a generic type, so the method's return type
 * and body can use the concrete type arguments of that creation. The constructor sets the return
 * type and pairs each type-variable name of the production superclass with the argument actually
 * used, in that order. Each creation given to addCreation may make the method static and then
 * passes through finalizeContent, which picks one of three body layouts from whether any subclass
 * method throws and where the creation sits. Every layout ends by running a
 * ParameterizedBlockRefactorService built from this object over the whole method declaration.
 */
package ixtatro.refactor.content;

import java.util.HashMap;
import java.util.Map;

import ixtatro.astRewrite.services.ParameterizedBlockRefactorService;
import ixtatro.entity.TypeEntity;
import ixtatro.factory.TypeFactory;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class ParameterizedMockMethodRefactorContent extends MockMethodRefactorContent {
    /**
     * The creation given to the constructor; it stays fixed while addCreation records further
     * creations, and it takes part in equals and hashCode.
     */
    private ClassInstanceCreation classInstanceCreation;
    /**
     * Declaring class of the constructor the creation resolves to; its type arguments are what
     * pairParameterizedType pairs with the superclass's type variables.
     */
    private ITypeBinding parameterizedTypeBinding;
    /**
     * Type-variable name to concrete type binding, filled once during construction and handed out
     * as the same instance by getTypeArgumentsMap.
     */
    private Map<String, ITypeBinding> typeArgumentsMap;

    public ParameterizedMockMethodRefactorContent(
            MethodDeclaration constructorMethodDeclaration,
            TypeEntity typeEntity, TypeDeclaration typeDeclaration,
            ClassInstanceCreation classInstanceCreation) {
        super(constructorMethodDeclaration, typeEntity, typeDeclaration, classInstanceCreation);
        this.classInstanceCreation = classInstanceCreation;
        // Must be set before pairParameterizedType runs at the end of the constructor, because
        // that method reads it.
        this.parameterizedTypeBinding = classInstanceCreation.resolveConstructorBinding().getDeclaringClass();
        this.typeArgumentsMap = new HashMap<>();
        
        Type originalType = this.classInstanceCreation.getType();
        Type parentType = this.typeEntity.superProductionClassType();
        // The return type is built from the production superclass type, the binding of the type
        // written in the creation and the binding key of the subclass declaration, replacing
        // whatever the superclass constructor set.
        this.mockMethodDeclaration.setReturnType2(TypeFactory.buildConcreteParentTypeFromOriginalType(parentType,originalType.resolveBinding(),typeEntity.typeDeclarationBinding().getKey(),ast));
        
        pairParameterizedType();
    }

    /**
     * Pairs strictly by position. Example: a superclass whose type arguments are named T and U,
     * with a creation typed with String and Integer, gives {"T" -> String, "U" -> Integer}. If the
     * two arrays differ in length, construction fails with IllegalArgumentException; if a name
     * repeats, the later pair replaces the earlier.
     */
    private void pairParameterizedType() {
        ITypeBinding[] typeArguments = this.parameterizedTypeBinding.getTypeArguments();
        ITypeBinding[] typeVariableArguments = this.typeEntity.superProductionClass().getTypeArguments();
        if(typeArguments.length != typeVariableArguments.length){
            throw new IllegalArgumentException("Generic type size not equals to parameterized type size");
        }
        int length = typeArguments.length;
        for(int i =0;i<length;i++){
            this.typeArgumentsMap.put(typeVariableArguments[i].getName(), typeArguments[i]);
        }
    }

    @Override
    public Map<String, ITypeBinding> getTypeArgumentsMap() {
        // Callers receive the live map, so any change they make is seen by later users of this
        // object.
        return typeArgumentsMap;
    }

    @Override
    protected void initializeMockMethodDeclaration(){
        // Only PUBLIC is added here; STATIC depends on the refactor type, which is known only once
        // addCreation sees a creation.
        mockMethodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
    }

    // call when add a creation to content
    @Override
    public void addCreation(ClassInstanceCreation creation) {
        // Every creation is recorded, including those that arrive after the body is already built.
        classInstanceCreations.add(creation);
        //Analyze refactor type when not assigned
        if(this.refactorType == null){
            // Only the first creation decides refactorType; later creations reuse it.
            this.refactorType = this.typeEntity.getRefactorType(creation);
        }
        // The bit test keeps a second STATIC modifier from being added when several creations
        // share a static refactor type.
        if( this.refactorType.isStatic() && (mockMethodDeclaration.getModifiers() & Modifier.STATIC) == 0){
            mockMethodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));
        }
        // Runs for each creation, but the flags checked inside mean most later calls change
        // nothing.
        finalizeContent(creation);
    }

    // constructor will not change after type entity determine
    @SuppressWarnings("unchecked")
    @Override
    protected void finalizeContent(ClassInstanceCreation creation) { 

        // First case: no new or overridden method throws, so the body is built once without try or
        // throws and is then locked.
        if (super.containsThrowMethod() == false &&
            contentBeenFinalized == false) {
            finalizeMockMethodWithoutThrowingException();
            contentBeenFinalized = true;
        }
        else if (super.containsThrowMethod()) {
            // The creation is inside a method that is a test or declares Exception, so the mock
            // method declares the exceptions and they reach that caller. contentBeenFinalized
            // stays false on this path, so a later creation enters this decision again and may
            // rebuild the body or take the try/catch layout.
            if (isFieldAssignment(creation) == false &&
                super.creationInTestCaseOrMethodContainsException(creation)) {
                if (contentBeenFinalized == false) {
                    finalizeMockMethodWithThrowingException();
                    needThrow = true;
                }
            } else { 
                if (contentBeenFinalized == false) {
                    // Field initializers, and methods that are neither tests nor declare
                    // Exception, get a body that catches exceptions itself; this layout then locks
                    // the content.
                    finalizeMockMethodWithTryCatch();
                    contentBeenFinalized = true;
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private void finalizeMockMethodWithTryCatch() {
        // Starts from a fresh block so that no statements from an earlier layout remain in the
        // body.
        cleanException();

        mainBlock = ast.newBlock();

        // Copies are needed because a JDT node can have only one parent; the stubs block stays
        // intact for reuse.
        tryStatement.setBody((Block)ASTNode.copySubtree(ast, overriddenMethodStubsBlock));

        // Each call adds one more clause to the shared tryStatement, so the single-run guard in
        // finalizeContent keeps it to one.
        tryStatement.catchClauses().add(ASTNode.copySubtree(ast, catchClause));
        
        for (Object object : constructorBlock.statements()) {
            Statement statement = (Statement)object;
            mainBlock.statements().add(ASTNode.copySubtree(ast, statement));
        }

        // With zero stub statements the try is left out, and the body is just the constructor
        // statements followed by the return.
        if (!overriddenMethodStubsBlock.statements().isEmpty()) {
            mainBlock.statements().add(ASTNode.copySubtree(ast, tryStatement));
        }
        mainBlock.statements().add(ASTNode.copySubtree(ast, returnStatement));
        mockMethodDeclaration.setBody(mainBlock);
        // The visitor runs only after the body is attached, so it sees every statement as well as
        // the return type.
        ParameterizedBlockRefactorService visitor = new ParameterizedBlockRefactorService(this);
        mockMethodDeclaration.accept(visitor);
    }
    
    @SuppressWarnings("unchecked")
    private void finalizeMockMethodWithoutThrowingException() {
        contentIsFinal = true;
        // Appends to the existing mainBlock rather than a new one.
        for (Object object : constructorBlock.statements()) {
            Statement statement = (Statement)object;
            mainBlock.statements().add(ASTNode.copySubtree(ast, statement));
        }
        for (Object statement : overriddenMethodStubsBlock.statements())   {
            mainBlock.statements().add(ASTNode.copySubtree(ast, (ASTNode)statement));
        }        
        // The return statement node is added directly here, while the other two layouts add a
        // copy.
        mainBlock.statements().add(returnStatement);
        mockMethodDeclaration.setBody(mainBlock);
        ParameterizedBlockRefactorService visitor = new ParameterizedBlockRefactorService(this);
        mockMethodDeclaration.accept(visitor);
    }

    @SuppressWarnings("unchecked")
    private void finalizeMockMethodWithThrowingException() {
        mainBlock = ast.newBlock();

        for (Object object : constructorBlock.statements()) {
            Statement statement = (Statement)object;
            mainBlock.statements().add(ASTNode.copySubtree(ast, statement));
        }
        for (Object statement : overriddenMethodStubsBlock.statements())   {
            mainBlock.statements().add(ASTNode.copySubtree(ast, (ASTNode)statement));
        }

        mainBlock.statements().add(ASTNode.copySubtree(ast, returnStatement));
        
        mockMethodDeclaration.setBody(mainBlock);
        ParameterizedBlockRefactorService visitor = new ParameterizedBlockRefactorService(this);
        mockMethodDeclaration.accept(visitor);
        // Exceptions are added after the visitor has rewritten the body.
        addExceptions();
    }

    @Override
    public boolean isParameterized(){
        // Overrides the base class's false so that callers treat this content as parameterized.
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the super hash with each field, using 31 as the multiplier and 0 for null. JDT
        // AST nodes hash and compare by identity, so equality needs the same node objects.
        // Replacing mainBlock during finalization changes the result.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((ast == null) ? 0 : ast.hashCode());
        result = prime * result + ((typeEntity == null) ? 0 : typeEntity.hashCode());
        result = prime * result + ((classInstanceCreation == null) ? 0 : classInstanceCreation.hashCode());
        result = prime * result + ((compilationUnit == null) ? 0 : compilationUnit.hashCode());
        result = prime * result + ((constructorBlock == null) ? 0 : constructorBlock.hashCode());
        result = prime * result + ((constructorMethodDeclaration == null) ? 0 : constructorMethodDeclaration.hashCode());
        result = prime * result + ((mainBlock == null) ? 0 : mainBlock.hashCode());
        result = prime * result + ((mockInstanceName == null) ? 0 : mockInstanceName.hashCode());
        result = prime * result + ((mockMethodDeclaration == null) ? 0 : mockMethodDeclaration.hashCode());
        result = prime * result + mockMethodIndex;
        result = prime * result + ((overriddenMethodStubsBlock == null) ? 0 : overriddenMethodStubsBlock.hashCode());
        result = prime * result + ((returnStatement == null) ? 0 : returnStatement.hashCode());
        result = prime * result + ((typeDeclaration == null) ? 0 : typeDeclaration.hashCode());
        result = prime * result + ((usedVariableName == null) ? 0 : usedVariableName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // The exact-class check keeps instances of other RefactorContent subclasses from ever
        // comparing equal to this one.
        if (getClass() != obj.getClass())
            return false;
        ParameterizedMockMethodRefactorContent other = (ParameterizedMockMethodRefactorContent) obj;
        if (ast == null) {
            if (other.ast != null)
                return false;
        } else if (!ast.equals(other.ast))
            return false;
        if (typeEntity == null) {
            if (other.typeEntity != null)
                return false;
        } else if (!typeEntity.equals(other.typeEntity))
            return false;
        if (classInstanceCreation == null) {
            if (other.classInstanceCreation != null)
                return false;
        } else if (!classInstanceCreation.equals(other.classInstanceCreation))
            return false;
        if (compilationUnit == null) {
            if (other.compilationUnit != null)
                return false;
        } else if (!compilationUnit.equals(other.compilationUnit))
            return false;
        if (constructorBlock == null) {
            if (other.constructorBlock != null)
                return false;
        } else if (!constructorBlock.equals(other.constructorBlock))
            return false;
        if (constructorMethodDeclaration == null) {
            if (other.constructorMethodDeclaration != null)
                return false;
        } else if (!constructorMethodDeclaration.equals(other.constructorMethodDeclaration))
            return false;
        if (mainBlock == null) {
            if (other.mainBlock != null)
                return false;
        } else if (!mainBlock.equals(other.mainBlock))
            return false;
        if (mockInstanceName == null) {
            if (other.mockInstanceName != null)
                return false;
        } else if (!mockInstanceName.equals(other.mockInstanceName))
            return false;
        if (mockMethodDeclaration == null) {
            if (other.mockMethodDeclaration != null)
                return false;
        } else if (!mockMethodDeclaration.equals(other.mockMethodDeclaration))
            return false;
        // Compared as a plain int, matching how hashCode folds it in.
        if (mockMethodIndex != other.mockMethodIndex)
            return false;
        if (overriddenMethodStubsBlock == null) {
            if (other.overriddenMethodStubsBlock != null)
                return false;
        } else if (!overriddenMethodStubsBlock.equals(other.overriddenMethodStubsBlock))
            return false;
        if (returnStatement == null) {
            if (other.returnStatement != null)
                return false;
        } else if (!returnStatement.equals(other.returnStatement))
            return false;
        if (typeDeclaration == null) {
            if (other.typeDeclaration != null)
                return false;
        } else if (!typeDeclaration.equals(other.typeDeclaration))
            return false;
        if (usedVariableName == null) {
            if (other.usedVariableName != null)
                return false;
        } else if (!usedVariableName.equals(other.usedVariableName))
            return false;
        return true;
    }

    @Override
    public int refactorContentType() {
        // Type code 2, which lets callers tell this content apart from the other kinds.
        return PARAMETERIZED_MOCK_METHOD_REFACTOR_CONTENT;
    }
    
    
}
