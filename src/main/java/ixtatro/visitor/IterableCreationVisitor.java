/*
 * Keeps a sticky flag across every local declaration statement the visitor is accepted on, read
 * afterwards through isChildClassCreatedInIterableClass.
 */
package ixtatro.visitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Finds variable declarations of parameterized {@code Iterator}, {@code List}, {@code Map} or {@code Set}
 * types whose type arguments refer to the class of interest
 */
public class IterableCreationVisitor extends ASTVisitor{

  /**
   * Matched against the declared type's generic declaration, so List<Foo> matches but
   * ArrayList<Foo> does not; fields and parameters are never checked.
   */
  private static final Set<String> ITERABLE_CLASS_QUALIFIED_NAME_SET = new HashSet<>(Arrays.asList("java.util.Iterator", "java.util.List", "java.util.Map", "java.util.Set"));

  private final ITypeBinding childClassTypeBinding;
  private boolean childClassCreatedInIterableClass;

  public IterableCreationVisitor(ITypeBinding childClassTypeBinding) {
    this.childClassTypeBinding = childClassTypeBinding;
  }

  @Override
  public boolean visit(VariableDeclarationStatement variableDeclaration) {
    Type type = variableDeclaration.getType();
    if (type.isParameterizedType() && ITERABLE_CLASS_QUALIFIED_NAME_SET.contains(type.resolveBinding().getTypeDeclaration().getQualifiedName())) {
      ParameterizedType parameterizedClass = (ParameterizedType) type;
      for (ITypeBinding typeArgument : parameterizedClass.resolveBinding().getTypeArguments()) {
        // A substring test, so an argument such as Map<String,Foo>, or a class named FooBar in
        // Foo's package, also matches Foo's qualified name.
        if (typeArgument.getQualifiedName().contains(this.childClassTypeBinding.getQualifiedName())) {
          this.childClassCreatedInIterableClass = true;
        }
      }
      // Both branches return false, so no declaration's initializer, including any anonymous class
      // in it, is ever visited.
      return false;
    }
    return false;
  }

  public boolean isChildClassCreatedInIterableClass() {
    return this.childClassCreatedInIterableClass;
  }
}
