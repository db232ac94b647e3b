/*
 * Records replacements for cast types in one method. collect walks the method. A cast to a type
 * variable has its type replaced by that variable's superclass. A cast to any parameterized type
 * is rebuilt with the raw name, with each type-variable argument replaced by its superclass and
 * other arguments rebuilt by TypeFactory. Each replacement goes to the shared preprocess collector
 * as a CastGenericTypeExpressionRefactorUnit that swaps only the type node.
 */
package ixtatro.astRewrite.refactorUnitCollector;

import ixtatro.astRewrite.refactorUnit.CastGenericTypeExpressionRefactorUnit;
import ixtatro.astRewrite.refactorUnit.PreprocessRefactorUnitCollector;
import ixtatro.factory.TypeFactory;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;

public class GenericTypeCastExpressionRefactorUnitCollector 
	extends ASTVisitor implements PreprocessCollector{
	
	MethodDeclaration originalMethodDeclaration;
	RefactorContent refactorContent;
	/**
	 * New type nodes are created on the method's own AST, the one the collector's rewrite edits.
	 */
	AST ast;
	protected PreprocessRefactorUnitCollector collector;

	public GenericTypeCastExpressionRefactorUnitCollector(PreprocessRefactorUnitCollector collector,
		MethodDeclaration originalMethodDeclaration, 
		RefactorContent refactorContent) {
		
		this.collector = collector;
		this.originalMethodDeclaration = originalMethodDeclaration;
		this.refactorContent = refactorContent;
		this.ast = originalMethodDeclaration.getAST();
	}
	
	@Override
	public boolean visit(CastExpression castExpression) {
		// A cast expression's resolved type is its cast type, so this tests for casts like `(T)`.
		// Only the superclass's simple name is used, so that name must resolve in the file.
		if (castExpression.resolveTypeBinding().isTypeVariable()) {
			/*
			 * e.g. cast of value type. change (T)a to (SampleSuperTest)a;
			 */
			Type replacement = 
					ast.newSimpleType(ast.newSimpleName(castExpression.resolveTypeBinding().getSuperclass().getName()));
			collector.addPreProcessRefactorUnit(
				new CastGenericTypeExpressionRefactorUnit(castExpression.getType(), replacement, collector.getASTRewrite()));
		}
		else if (castExpression.getType().resolveBinding().isParameterizedType()) {
			CastExpression replacement = ast.newCastExpression();
			replacement.setExpression(
				(Expression)ASTNode.copySubtree(replacement.getAST(), castExpression.getExpression()));
			ParameterizedType typeReplacement = ast.newParameterizedType(
					ast.newSimpleType(ast.newName(castExpression.getType().resolveBinding()
							.getTypeDeclaration().getName())));
			// A type variable argument becomes its superclass, as in the case above.
			for (ITypeBinding typeArgument : castExpression.getType().resolveBinding().getTypeArguments()) {
				typeReplacement.typeArguments().add(typeArgument.isTypeVariable()
						? ast.newSimpleType(ast.newSimpleName(typeArgument.getSuperclass().getName()))
						: TypeFactory.buildType(typeArgument, ast));
			}
			replacement.setType(typeReplacement);
			// After setType, typeReplacement already belongs to replacement, so the unit receives
			// a parentless copy.
			collector.addPreProcessRefactorUnit(
				new CastGenericTypeExpressionRefactorUnit(castExpression.getType(), ASTNode.copySubtree(ast, typeReplacement), collector.getASTRewrite()));
			return true;
		}
		return true;
	}
	
	@Override
	public void collect() {
		// Every branch of visit returns true, so casts nested inside other casts are visited too.
		originalMethodDeclaration.accept(this);
	}
}
