/*
 * Builds names for generated variables by joining either a fixed prefix or the name of the test
 * child-class instance variable with a field name whose first lowercase letter is upper-cased,
 * adding a suffix for argument captors. A given name is kept only when the refactor content has
 * not used it yet.
 */
package ixtatro.astRewrite.services;

import ixtatro.refactor.content.InlineRefactorContent;
import ixtatro.refactor.content.RefactorContent;

import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * This service is used to generate new names for various variables
 */
public class GenerateNewNameService {
    /* Constants */
    private static final String fieldPrefix = "mockFieldVariable";
    private static final String argumentCaptorPostfix = "Captor";
    private static final String localVariablePrefix = "mockLocalVariable";

    /* Static Methods */
    public static String getArgumentCaptorVariableName(VariableDeclarationFragment fieldDeclaration, RefactorContent refactorContent) {
        // Only inline content carries the child-class variable read below, so any other content
        // type is rejected before the cast.
        if (refactorContent.refactorContentType() != RefactorContent.INLINE_REFACTOR_CONTENT) {
            throw new UnsupportedOperationException("Only Inline Refactor Content can have ListFieldContent");
        }

        // 1. extract fieldName
        String originalVariableName = capitalizeFirstCharacter(fieldDeclaration.getName().toString());

        // 2. extract child ClassName
        VariableDeclarationFragment testChildClassVariable = ((InlineRefactorContent) refactorContent).getTestChildClassInstanceCreatedVariableDeclarationFragment();
        String childClassName = testChildClassVariable.getName().toString();

        // 3. Build the variableName
        return childClassName + originalVariableName + argumentCaptorPostfix;
    }

    /**
     * For a field count in inline content whose child-class variable is named calc, the result is
     * calcCount; for other content it is mockFieldVariableCount.
     */
    public static String getFieldToVariableName(VariableDeclarationFragment fieldDeclaration, RefactorContent refactorContent) {
        // 1. extract fieldName
        String originalVariableName = capitalizeFirstCharacter(fieldDeclaration.getName().toString());

        // 2. if we're in Inline Refactoring, extract the classInstanceName
        if (refactorContent instanceof InlineRefactorContent) {
            // 2.a extract childClassName
            VariableDeclarationFragment testChildClassVariable = ((InlineRefactorContent) refactorContent).getTestChildClassInstanceCreatedVariableDeclarationFragment();
            String childClassName = testChildClassVariable.getName().toString();

            return childClassName + originalVariableName;
        } else {
            // 2.b we're in non-inline refactoring, so just prefix it with the field prefix
            return fieldPrefix + originalVariableName;
        }
    }

    /**
     * An unused name comes back unchanged; a taken name such as value becomes
     * mockFieldVariableValue, which is not itself checked against the used names.
     */
    public static String getNewVariableName(String originalName, RefactorContent refactorContent) {
        if (!refactorContent.getUsedVariableNames().contains(originalName)) {
            return originalName;
        } else {
            return fieldPrefix + capitalizeFirstCharacter(originalName);
        }
    }

    /* Private Methods */
    private static String capitalizeFirstCharacter(String input) {
        // Upper-cases only the first lowercase character, wherever it is, so _id becomes _Id and
        // URL stays URL; an empty input gives an empty result.
        StringBuilder result = new StringBuilder();
        boolean isCapitalized = false;

        for (char c : input.toCharArray()) {
            if (Character.isLowerCase(c) && !isCapitalized) {
                result.append(Character.toUpperCase(c));
                isCapitalized = true;
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }
}
