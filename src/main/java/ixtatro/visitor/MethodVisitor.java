/*
 * Collects, from whatever subtree it is accepted on, the local variable declaration statements and
 * instance creations that refer to one class binding. Results accumulate across accept calls and
 * are read back through creations and declarations.
 */
package ixtatro.visitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class MethodVisitor extends ASTVisitor {
	private ITypeBinding classTypeDeclarationBinding;
	private List<ClassInstanceCreation> creations;
	private String childTestClassBindingKey;
	private List<ASTNode> variableDeclarations;
	
	public MethodVisitor(ITypeBinding classTypeDeclarationBinding) {
		this.classTypeDeclarationBinding = classTypeDeclarationBinding;
		this.creations = new ArrayList<>();
		this.variableDeclarations = new ArrayList<>();
		this.childTestClassBindingKey = classTypeDeclarationBinding.getKey();
	}
	
	@Override
	public boolean visit(VariableDeclarationStatement variableDeclarationStmt) {
		// Matches only when the declared type's key equals the class key exactly, so a
		// parameterized use of a generic class does not match here.
		if (variableDeclarationStmt.getType().resolveBinding().getKey().equals(childTestClassBindingKey)) {
			variableDeclarations.add(variableDeclarationStmt);
		}
		return true;
	}
	
	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		return true;
	}
	
	@Override
	public boolean visit(ClassInstanceCreation classInstanceCreation) {
		// Three tests in turn, each adding the creation at most once: the exact type key, a
		// constructor declared in a type assignable to the class, then the generic declaration of
		// the created type.
		if (classInstanceCreation.resolveTypeBinding().getKey().equals(childTestClassBindingKey)) { 
			creations.add(classInstanceCreation);
		// another way to check
		}else if(classInstanceCreation.resolveConstructorBinding().getDeclaringClass().isSubTypeCompatible(classTypeDeclarationBinding)) { 
			creations.add(classInstanceCreation);
		}else {
			// Covers a parameterized creation such as new Box<String>() whose own key differs from
			// the declaration's key.
			if(classInstanceCreation.resolveTypeBinding().getTypeDeclaration().getKey().equals(childTestClassBindingKey)) {
				creations.add(classInstanceCreation);
			}
		}
		return true;
	}
	
	public List<ClassInstanceCreation> creations(){
		return this.creations;
	}
	
	public List<ASTNode> declarations(){
		return this.variableDeclarations;
	}

}
