package ixtatro.refactor.content;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ixtatro.factory.TypeFactory;
import ixtatro.visitor.EffectivelyFinalVisitor;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.Dimension;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

//Wraps an instance field into a local variable declaration
public class FieldVariablePairContent extends FieldContent{
	private VariableDeclarationFragment variableDeclarationFragment;
	private String newVariableName;
	private VariableDeclarationStatement variableDeclarationStatement;
	private AST ast;
	private EffectivelyFinalVisitor visitor;
	private ASTNode replacingVariableASTNode;
	private Map<String,ITypeBinding> typeArgumentMap;
	private IVariableBinding fieldVariableBinding;

	private final static Set<String> effectivelyTypeQualifiedName = new HashSet<>(Arrays.asList(
			"java.util.Map", "java.util.concurrent.ConcurrentHashMap",
			"java.util.concurrent.ConcurrentSkipListSet", "java.util.Set", "java.util.SortedMap"));
	
	/**
	 * The visitor and typeArgumentMap must be set before constructReplacingVariable runs, because
	 * that method reads both.
	 */
	public FieldVariablePairContent(AST ast, VariableDeclarationFragment fieldVariableDeclarationFragment, String newVariableName, RefactorContent refactorContent) {
		this.ast = ast;
		this.fieldVariableDeclarationFragment = fieldVariableDeclarationFragment;
		this.variableDeclarationFragment = ast.newVariableDeclarationFragment();
		this.newVariableName = newVariableName;
		this.typeArgumentMap = refactorContent.getTypeArgumentsMap();
		this.refactorContent = refactorContent;
		this.visitor = new EffectivelyFinalVisitor(this.refactorContent, fieldVariableDeclarationFragment);
		constructReplacingVariable();
	}

	/**
	 * The answer comes from the visitor built for the constructor's field. The argument is not
	 * consulted.
	 */
	private boolean isEffectivelyFinal(VariableDeclarationFragment declarationFragment) {
		return visitor.isEffectivelyFinal();
	}

	public IVariableBinding getFieldVariableBinding() {
		return fieldVariableBinding;
	}

	private void constructReplacingVariable() {
		//set variable name
		variableDeclarationFragment.setName(ast.newSimpleName(newVariableName));
		// The statement is created first because both decorate methods set its type.
		variableDeclarationStatement = ast.newVariableDeclarationStatement(variableDeclarationFragment); 
		fieldVariableBinding = fieldVariableDeclarationFragment.resolveBinding();
		if (isEffectivelyFinal(fieldVariableDeclarationFragment)) {
			decorateWithOriginalType();
			replacingVariableASTNode = ast.newSimpleName(variableDeclarationFragment.getName().toString());
		
		} else {
			// Example: a non-effectively-final int field initialised to 3 yields an array local
			// initialised with new int[]{3}, and its uses become name[0].
			decorateWithArrayType();
			ArrayAccess arrayAccess = ast.newArrayAccess();
			arrayAccess.setArray(ast.newSimpleName(variableDeclarationFragment.getName().toString()));
			arrayAccess.setIndex(ast.newNumberLiteral("0"));
			replacingVariableASTNode = arrayAccess;
		}
		
	}

	private void decorateWithArrayType() {
		FieldDeclaration fieldDeclaration = (FieldDeclaration) fieldVariableDeclarationFragment.getParent();
		ArrayCreation arrayCreation = ast.newArrayCreation();
		if (fieldDeclaration.getType().isArrayType()) {
			// Copies the field's array type and adds a Dimension, so T[] becomes T[][]. The
			// statement gets a second copy because a JDT node can have only one parent.
			ArrayType type = (ArrayType) ASTNode.copySubtree(ast, fieldDeclaration.getType());
			arrayCreation.setType(type);
			Dimension dimension = ast.newDimension();
			type.dimensions().add(dimension);
			variableDeclarationStatement.setType((Type) ASTNode.copySubtree(ast, type));
		} else { //if the variable is not array type
			arrayCreation.setType(ast.newArrayType(TypeFactory.buildType(fieldDeclaration.getType().resolveBinding(), ast, typeArgumentMap, true)));
			variableDeclarationStatement.setType(ast.newArrayType(TypeFactory.buildType(fieldDeclaration.getType().resolveBinding(), ast, typeArgumentMap, false)));
		}
		// With an initializer, the array holds a copy of it. Without one, the array is created
		// with length 1, so its element takes the type's default value. Example: a String[] field
		// with no initializer becomes new String[1][].
		if (fieldVariableDeclarationFragment.getInitializer() != null) {
			//no array dimension
			ArrayInitializer arrayInitializer = ast.newArrayInitializer();
			arrayCreation.setInitializer(arrayInitializer);
			arrayInitializer.expressions().add(((Expression) ASTNode.copySubtree(ast, fieldVariableDeclarationFragment.getInitializer())));
		} else {
			arrayCreation.dimensions().add(ast.newNumberLiteral("1"));
		}
		variableDeclarationFragment.setInitializer(arrayCreation);
	}

	/**
	 * The initializer is copied when the field has one. Otherwise, if the visitor counts no
	 * assignments, a primitive gets false for boolean or the default number literal "0", and a
	 * reference type gets null. An uninitialised field that is assigned somewhere gets a local
	 * with no initializer.
	 */
	private void decorateWithOriginalType() {
		//if there is a field initializer, then we need to copy it
		FieldDeclaration fieldDeclaration = (FieldDeclaration) fieldVariableDeclarationFragment.getParent();
		if (fieldVariableDeclarationFragment.getInitializer() != null) {
			variableDeclarationFragment.setInitializer((Expression) ASTNode.copySubtree(ast, fieldVariableDeclarationFragment.getInitializer()));
		} else if (fieldDeclaration.getType().resolveBinding().isPrimitive() && visitor.assignedCount() == 0) {
			//the variable is primitive type and it is not initialized
			switch (fieldDeclaration.getType().resolveBinding().getName()) {
			case "boolean":
				variableDeclarationFragment.setInitializer(ast.newBooleanLiteral(false));
				break;

			default:
				variableDeclarationFragment.setInitializer(ast.newNumberLiteral());
				break;
			}
		} else if (visitor.assignedCount() == 0) {
			//other types
			variableDeclarationFragment.setInitializer(ast.newNullLiteral());
		}
		variableDeclarationStatement.setType(TypeFactory.buildType(fieldDeclaration.getType().resolveBinding(), ast, typeArgumentMap));
	}
	
	/**
	 * Returns the same node on every call. Inserting it in more than one place needs copies, since
	 * a node can have only one parent.
	 */
	public ASTNode getReplacingVariableASTNode() {
		return replacingVariableASTNode;
	}
	/**
	 * Builds a new SimpleName on each call, so each result can be inserted separately.
	 */
	public ASTNode getSimpleNameReplacingNode() {
		return ast.newSimpleName(variableDeclarationFragment.getName().toString());
	}
	public VariableDeclarationStatement getVariableDeclarationStatement() {
		return variableDeclarationStatement;
	}
	
	@Override
	public FieldType getFieldType() {
		return FieldType.NormalField;
	}
	
	public AST getAST() {
		return ast;
	}
}
