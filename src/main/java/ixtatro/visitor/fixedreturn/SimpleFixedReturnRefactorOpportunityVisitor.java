/*
 * Declares a class with no fields, methods or constructors.
 */
package ixtatro.visitor.fixedreturn;

public class SimpleFixedReturnRefactorOpportunityVisitor {

}
