/*
 * Lists the reasons a test subclass can be judged unqualified for refactoring, each constant
 * overriding toString with the message that gets written out; SimpleDetector, for one, passes
 * testClassinheritMultipleClasses.toString() to the detection logger. The log shows these messages
 * rather than the constant names, while name() and valueOf still work on the identifiers.
 */
package ixtatro.opportunities.detector;

public enum FixedReturnUnqualifiedReason {
    /**
     * Its message is null, so a caller that logs toString() gets null rather than text, and string
     * concatenation prints the word null.
     */
    inheritTestClass {
        public String toString(){
            return null;
        }
    }
    ,
    testClassCreatedAsFinal{
        public String toString(){
            return "Test class created as final field";
        }
    }
    ,
    testMethodsContainSpecialAnnotation{
        public String toString(){
            return "Overridden methods contains functional annotations";
        }
    }
    ,
    overrideProtectedMethods {
        public String toString(){
            return "Test class overrides protected methods";
        }
    }
    ,
    /**
     * Like inheritTestClass, this constant yields a null message.
     */
    containsNewFields
            {
                public String toString(){
                    return null;
                }
            }
    ,
    noClassCreation {
        public String toString(){
            return "Test class never been created";
        }
    }
    ,
    testClassContainsSpecialAnnotation{
        public String toString(){
            return "Test class contains functional annotations";
        }
    }
    ,
    classCreatedInsideOfTestClass {
        public String toString(){
            return "Test class created inside of test class";
        }
    }
    ,
    testClassUseProtectedParentFields {
        public String toString(){
            return "Test class use protected parent fields";
        }
    }
    ,
    dummyClass {
        public String toString(){
            return "Dummy Class";
        }
    }
    ,
    /**
     * Set by SimpleDetector when a class has more than one parent among its superclass and
     * implemented interfaces; that check also prints an Unqualified line to standard error.
     */
    testClassinheritMultipleClasses {
        public String toString(){
            return "Test class inherit multiple classes";
        }
    }
    ,fixedBehaviorClass{
        public String toString(){
            return "Fixed Behavior Refactor";
        }
    }
    ,
    overrideHashCodeOrEqualsMethod {
        public String toString(){
            return "Test class Overrides hashCode() or equals()";
        }
    }
    ,
    testClassIsAbstract {
        public String toString(){
            return "Test class is abstract";
        }
    }
    ,
    testMethodReturnGenericType
            {
                public String toString(){
                    return "Test methods return generic type";
                }
            }
    ,
    testMethodParameterContainsFunctionalAnnotation
            {
                public String toString(){
                    return "Parameters contain functional annotations";
                }
            }
    ,
    testClassOverridesFinalMethods {
        public String toString(){
            return "Test class overrides final methods";
        }
    }
    ,
    newMethodsUsedOutsideOfCreation
            {
                public String toString(){
                    return "New methods used outside of creation";
                }
            }
    ,
    newFiledsUsedOutsideOfCreation
            {
                public String toString(){
                    return "New fields used outside of creation";
                }
            }
    ,
    newFieldsUsedInBatchProcedure {
        public String toString(){
            return "TestCase create and used in a collection of testSubclass instances";
        }
    }
    ,
    testClassExtendsGenericTypeOfItself {
        public String toString(){
            return "Test class extends generic type of itself";
        }
    }
    ,
    testClassContainsNewFunctionalMethods
            {
                public String toString(){
                    return "Test class contains new public functional methods";
                }
            }
    ,
    newFieldsContainAnnotations{
        public String toString(){
            return "New fields contains annotations";
        }
    }
    ,
    testClassContainsInnerClass{
        public String toString(){
            return "Test class contains inner sub classes";
        }
    }
    ,
    testClassUsesLocalVariables
            {
                public String toString(){
                    return "Test class defined within method and use local variables in the method";
                }
            }
    ,
    detectionFailed {
        public String toString(){
            return "Detection failed";
        }
    }
    ;

    /**
     * Declared abstract so every constant must supply its own message instead of inheriting the
     * default constant name.
     */
    public abstract String toString();
}
