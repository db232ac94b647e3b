package ixtatro.opportunities.detector;

import java.util.ArrayList;
import java.util.List;

import ixtatro.entity.FileUtility;
import ixtatro.logger.DetectionLogger;

import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * A class qualifies only when it names exactly one superclass or interface, that parent resolves,
 * and its source lies in production code.
 */
public class SimpleDetector {
    /*
     * Qualification requirement:
     * Must inherit only ONE class or interface
     */
    protected boolean qualified;

    protected TypeDeclaration typeDeclaration; // type declaration for the class
    protected List<Type> parents; // List of super classes and interfaces of the given class
    private FixedReturnUnqualifiedReason reason;
    private DetectionLogger logger;

    public boolean qualification() {
        // State is reset on every call, so one detector can be reused across type declarations.
        qualified = true;
        extractSuperClasses();

        /* First, check if it inherits any other classes or interfaces
         * Because we wish to extract the new methods, only classes
         * with super classes are acceptable
         */
        if (qualified) notInheritAnyClass();
        /*
         * Second, check that every parent resolves and lies in production code
         */
        if (qualified) inheritTestClass();
        /*
         * Third, check if it inherits multiple classes or interfaces
         * This is to avoid the multiple inheritance problem
         */
        if (qualified) inheritMultipleClasses();
        return qualified;
    }

    public void setLogger(DetectionLogger logger) {
        this.logger = logger;
    }

    public void setTypeDeclaration(TypeDeclaration typeDeclaration) {
        this.typeDeclaration = typeDeclaration;
        // A reason from the previous declaration is cleared here.
        reason = null;
    }

    private void notInheritAnyClass() {
        if (parents.size() == 0) {
            qualified = false;
        }
    }

    private void inheritTestClass() {
        for (Type t : parents) {
            // Stop before the path lookup below, which needs a resolved binding.
            if (t.resolveBinding() == null) {
                qualified = false;
                break;
            }
            if (!FileUtility.isProduction(t.resolveBinding().getJavaElement().getPath())) {
                qualified = false;
            }
        }
    }

    private void inheritMultipleClasses() {
        if (parents.size() > 1) {
            qualified = false;
            reason = FixedReturnUnqualifiedReason.testClassinheritMultipleClasses;
            System.err.println("Unqualified," + typeDeclaration.resolveBinding().getJavaElement().getPath() + "," + typeDeclaration.getName() +
                    ".class," + "inherit multiple classes");
            if (logger != null) logger.addQualificationInformation(typeDeclaration, qualified, reason.toString());
        }
    }

    private void extractSuperClasses() {
        parents = new ArrayList<>();
        // superInterfaceTypes is a raw list in JDT, hence the cast; interfaces are added to
        // parents before the superclass.
        for (Object type : typeDeclaration.superInterfaceTypes())
            parents.add((Type) type);
        if (typeDeclaration.getSuperclassType() != null)
            parents.add(typeDeclaration.getSuperclassType());
    }
}
