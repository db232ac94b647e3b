/*
 * Fills a ChildClassEntity with the interfaces, superclass, fields, constructors and methods of
 * its own type declaration. Each visit first finds the nearest enclosing TypeDeclaration and
 * returns false unless that is the entity's declaration, so members of nested named classes are
 * skipped; anonymous classes, enums and records are never entered. Each method that is not a
 * constructor goes through getMethodProperty, which searches the supertypes breadth-first. It
 * returns an entity for an overriding method or one for a new method.
 */
package ixtatro.visitor;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import ixtatro.entity.BindingUtility;
import ixtatro.entity.ChildClassEntity;
import ixtatro.entity.ConstructorEntity;
import ixtatro.entity.MethodEntity;
import ixtatro.entity.NewMethodEntity;
import ixtatro.entity.OverriddenMethodEntity;
import ixtatro.entity.ParentClassEntity;
import ixtatro.entity.TypeEntity;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.RecordDeclaration;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class ClassPropertyVisitor extends ASTVisitor {

    private ChildClassEntity classProperty;

    public ClassPropertyVisitor(ChildClassEntity classProperty) {
        this.classProperty = classProperty;
    }


    /**
     * getEnclosingTypeDeclaration returns td itself, so a nested class fails the test below and
     * its subtree is not visited.
     */
    public boolean visit(TypeDeclaration td) {
        TypeDeclaration declaration = getEnclosingTypeDeclaration(td);
        if (!declaration.equals(classProperty.typeDeclaration())) return false;

        // super interfaces
        TypeDeclaration typeDeclaration = null;
        ASTNode node = null;
        for (Object object : td.superInterfaceTypes()) {
            ITypeBinding itypeBinding = null;
            if (object instanceof SimpleType) {
                SimpleType interfaceType = (SimpleType) object;
                // Only simple and parameterized interface types are resolved; for other type node
                // forms the binding stays null.
                itypeBinding = interfaceType.resolveBinding();
            } else if (object instanceof ParameterizedType) {
                ParameterizedType interfaceType = (ParameterizedType) object;
                itypeBinding = interfaceType.resolveBinding();
            }
            node = BindingUtility.getASTNodeDeclaration(classProperty.typeRoot().getJavaProject(), itypeBinding);
            // A TypeDeclaration found for the interface gives an entity built from source; when no
            // node comes back the entity is built from the binding alone; a declaring node of any
            // other kind leaves the interface unrecorded.
            if(node instanceof TypeDeclaration || node == null) {
                typeDeclaration = (TypeDeclaration) node;
                if(typeDeclaration != null)
                    classProperty.addInterface(new ParentClassEntity(typeDeclaration));
                else
                    classProperty.addInterface(new ParentClassEntity(itypeBinding));
            }
        }
        // extension
        if (td.getSuperclassType() != null) {
            Type superclassType = td.getSuperclassType();
            ITypeBinding superTypeBinding = superclassType.resolveBinding();
            // The superclass follows the same rule: its source declaration when one is found,
            // otherwise its binding.
            TypeDeclaration superclassDeclaration = (TypeDeclaration) BindingUtility.getASTNodeDeclaration(classProperty.typeRoot().getJavaProject(), superclassType.resolveBinding());
            if(superclassDeclaration == null)
                classProperty.setExtension(new ParentClassEntity(superTypeBinding));
            else
                classProperty.setExtension(new ParentClassEntity(superclassDeclaration));
        }
        return true;
    }

    @Override
    public boolean visit(FieldDeclaration fd) {
        TypeDeclaration declaration = getEnclosingTypeDeclaration(fd);
        if (!declaration.equals(classProperty.typeDeclaration())) return false;
        // getTypeDeclaration drops type arguments, so a List<String> field is recorded with the
        // generic List binding; every fragment of int a, b; shares this binding.
        ITypeBinding iTypeBinding = fd.getType().resolveBinding().getTypeDeclaration();
        VariableDeclarationFragment fragment;
        for (Object object : fd.fragments()) {
            fragment = (VariableDeclarationFragment) object;
            classProperty.addField(fragment, iTypeBinding );
        }
        return true;
    }

    @Override
    public boolean visit(MethodDeclaration md) {
        TypeDeclaration declaration = getEnclosingTypeDeclaration(md);
        if (!declaration.equals(classProperty.typeDeclaration())) return false;
        if (md.isConstructor()) {
            classProperty.addConstructor(new ConstructorEntity(classProperty, md));
        } else if (md.getAST().isPreviewEnabled() && md.isCompactConstructor()) {
            classProperty.addConstructor(new ConstructorEntity(classProperty, md));
        } else {
            MethodEntity mp = getMethodProperty(classProperty, md);
            classProperty.addMethodProperty(mp);
        }
        return true;

    }

    @Override
    public boolean visit(AnonymousClassDeclaration anonymousClassDeclaration) {
        return false;
    }

    // Nested enums and records are skipped the same way.
    @Override
    public boolean visit(EnumDeclaration enumDeclaration) {
        return false;
    }

    @Override
    public boolean visit(RecordDeclaration recordDeclaration) {
        return false;
    }

    /**
     * Find type declaration given any entity in the AST.
     */
    private TypeDeclaration getEnclosingTypeDeclaration(ASTNode node) {
        // Starts at the node itself, so a TypeDeclaration maps to itself; the labelled break
        // leaves the while loop from inside the switch, and null comes back if no TypeDeclaration
        // encloses the node.
        loop: while (node != null) {
            switch (node.getNodeType()) {
                case ASTNode.TYPE_DECLARATION:
                    break loop;
            }
            node = node.getParent();

        }
        return (TypeDeclaration) node;
    }



    /**
     * Every declared method of each supertype's generic declaration is tested; each match adds its
     * declaring package key to packages and its modifier mask to modifiers, with interface methods
     * counted as Modifier.PUBLIC. For example, if B.m overrides A.m and B implements I.m, the
     * second level holds A and I, both match, and modifiers gets A.m's mask plus PUBLIC.
     */
    static MethodEntity getMethodProperty(TypeEntity classProperty, MethodDeclaration sourceDeclaration) {
        IMethodBinding currentBinding = sourceDeclaration.resolveBinding();
        ITypeBinding typeBinding = currentBinding.getDeclaringClass();
        MethodDeclaration overriddenDeclaration = null;
        IMethodBinding overriddenBinding = null;
        Set<String> packages = new HashSet<>();
        Set<Integer> modifiers = new HashSet<>();

        Queue<ITypeBinding> queue = new ArrayDeque<>(); // queue is used for Breadth-first traversal
        Set<ITypeBinding> visited = new HashSet<>(); // contains the classes that were checked for overridden methods.
        queue.add(typeBinding);
        while (!queue.isEmpty()) { // traverse through the queue
            // Handles exactly the types queued when this pass began, so each outer pass covers one
            // level of the hierarchy, starting with the declaring class itself.
            for (int i = queue.size(); i-- > 0; ) { // for each class in the queue
                ITypeBinding cur = queue.poll();
                // A type reached along several paths, such as an interface implemented by both a
                // class and its superclass, is checked only once.
                if (!visited.add(cur)) { // set.add() returns false if it's an exisiting element in the set
                    continue; // skip if this class was already checked.
                }
                // check all declared methods for method overriding.
                for (IMethodBinding potentialOverridden : cur.getTypeDeclaration().getDeclaredMethods()) {
                    if (currentBinding.overrides(potentialOverridden)
                            || sourceDeclaration.resolveBinding().overrides(potentialOverridden)) {
                        // Later matches are tested against the overridden method itself, so the
                        // search follows the override chain upward, and against the source
                        // method, so an interface method beside a superclass is found too.
                        currentBinding = potentialOverridden;
                        overriddenBinding = potentialOverridden;
                        // The declaration comes from the first match whose lookup yields a node,
                        // while overriddenBinding ends as the last match.
                        if (overriddenDeclaration == null) {
                            ASTNode node= BindingUtility.getASTNodeDeclaration(classProperty.typeRoot().getJavaProject(),
                                    potentialOverridden.getMethodDeclaration());
                            overriddenDeclaration = (MethodDeclaration) node;
                        }
                        packages.add(potentialOverridden.getDeclaringClass().getPackage().getKey());
                        if(potentialOverridden.getDeclaringClass().isInterface())// interface methods are treated as public
                            modifiers.add( Modifier.PUBLIC);
                        else
                            modifiers.add(potentialOverridden.getModifiers());
                    }
                }
                // add superclass and interface(s) to the queue
                if (cur.getSuperclass() != null) {
                    queue.add(cur.getSuperclass());
                }
                for (ITypeBinding itf : cur.getInterfaces()) {
                    queue.add(itf);
                }
            }
        }
        // A source declaration is preferred; a match without one is described by its binding; no
        // match means the method is new.
        if (overriddenDeclaration != null)
            return new OverriddenMethodEntity(classProperty, sourceDeclaration, overriddenDeclaration, packages,modifiers);
        if (overriddenBinding != null)
            return new OverriddenMethodEntity(classProperty, sourceDeclaration, overriddenBinding, packages,modifiers);

        return new NewMethodEntity(classProperty, sourceDeclaration);
    }

}
