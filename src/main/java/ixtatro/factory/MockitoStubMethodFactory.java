/*
 * Rewrites a method that a test subclass overrides into a Mockito stubbing expression built in the
 * AST held by the RefactorContent. convertMethodToMockInvocation first turns the overriding body
 * into a lambda with one parameter "stubInvo": it preprocesses a clone of the declaration, turns
 * parameters into getArgument reads, renames locals and drops unused ones. It then asks
 * AnswerTypeVisitor for a stub type and dispatches to one decorator per type. Each decorator
 * builds a call to the method on the mock instance name, with matcher or captor arguments, and
 * chains it into a when/then or do/when form. needConvert decides beforehand whether an override
 * needs stubbing at all, and preprocessConstructorDeclaration merges processed constructor bodies
 * along the parent chain.
 */
package ixtatro.factory;

import ixtatro.ast.utility.ASTParserUtility;
import ixtatro.astRewrite.refactorUnit.PreprocessRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.FunctionalFieldUsageStatementRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.GenericTypeCastExpressionRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.InternalSetterGetterMethodInvocationRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.NewPrivateMethodInvocationRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.ReplaceFieldToVariableRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.SuperFieldAccessRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.SuperMethodInvocationRefactorUnitCollector;
import ixtatro.astRewrite.refactorUnitCollector.ThisExpressionRefactorUnitCollector;
import ixtatro.astRewrite.services.CastReturnTypeService;
import ixtatro.astRewrite.services.RemoveUnusedVariableService;
import ixtatro.astRewrite.services.RenameLocalVariableService;
import ixtatro.entity.OverriddenMethodEntity;
import ixtatro.entity.TypeEntity;
import ixtatro.refactor.content.ListFieldContent;
import ixtatro.refactor.content.RefactorContent;
import ixtatro.visitor.NeedReturnStatementVisitor;
import ixtatro.visitor.ReturnTypeVisitor;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * MethodInvocation Factory.
 */
public class MockitoStubMethodFactory {
    /**
     * Convert an overriding method declaration to a Mockito stubbing invocation
     *
     * @param overriddenMethodEntity method to be converted
     * @param refactorContent        AST and environment to be refactored
     * @return Mockito stubbing invocation
     */
    public static MethodInvocation convertMethodToMockInvocation(OverriddenMethodEntity overriddenMethodEntity,
            RefactorContent refactorContent) {
        // The overriding declaration is the one whose body becomes the stub; the overridden one is
        // only consulted by needConvert.
        MethodDeclaration originalMethodDeclaration = overriddenMethodEntity.methodDeclaration();
        AST ast = refactorContent.getAST();
        // This empty invocation is handed to every decorator, which names it and places it:
        // thenAnswer wraps it as the "when" call, thenReturn and thenThrow make it the outermost
        // call, and the do-styles make it the head of the chain.
        MethodInvocation mockInvocation = ast.newMethodInvocation();

        // The lambda is built before classification because AnswerTypeVisitor receives its body;
        // the cast to Block holds since createLambdaExpressionBody returns a Block and the
        // cast-return service yields one too.
        LambdaExpression lambdaExpression = convertMethodToLambdaExpression(originalMethodDeclaration, refactorContent);
        AnswerTypeVisitor visitor = new AnswerTypeVisitor(originalMethodDeclaration, refactorContent,
                (Block) lambdaExpression.getBody());
        AnswerTypeVisitor.StubType type = visitor.getAnswerType();
        // The stub type is recorded on the type entity before the switch, so a type that falls to
        // the default branch has still been added.
        refactorContent.getTypeEntity().addStubType(type);
        // The decorators use the lambda in three ways: DO_ANSWER and THEN_ANSWER attach it whole,
        // the RETURN and THROW cases copy only the expression of its first statement, and
        // DO_NOTHING ignores it.
        switch (type) {
            case DO_NOTHING:
                return doNothingDecorator(originalMethodDeclaration, mockInvocation, refactorContent);
            case DO_ANSWER:
                return doAnswerDecorator(originalMethodDeclaration, mockInvocation, lambdaExpression, refactorContent);
            case DO_RETURN:
                return doReturnDecorator(originalMethodDeclaration, mockInvocation, lambdaExpression, refactorContent);
            case DO_THROW:
                return doThrowDecorator(originalMethodDeclaration, mockInvocation, lambdaExpression, refactorContent);
            case THEN_ANSWER:
                return whenAnswerDecorator(originalMethodDeclaration, mockInvocation, lambdaExpression, refactorContent);
            case THEN_RETURN:
                return thenReturnDecorator(originalMethodDeclaration, mockInvocation, lambdaExpression,
                        refactorContent);
            case THEN_THROW:
                return thenThrowDecorator(originalMethodDeclaration, mockInvocation, lambdaExpression, refactorContent);
            default:
                // Reached only for a StubType constant not listed above; the message carries the
                // declaration to show which override failed.
                throw new IllegalArgumentException("Cannot take Answer Type: " + type + "\n" + originalMethodDeclaration);

        }
    }

    /**
     * Checks whether the overriding method declaration requires
     * stubbing/converting
     *
     * @param overriddenMethodEntity overriding method and the method it overrides
     * @param refactorContent        AST and environment to be refactored
     * @return if need to refactor
     */
    public static boolean needConvert(OverriddenMethodEntity overriddenMethodEntity, RefactorContent refactorContent) {

        // With no declaration for the overridden method there is nothing to compare against, so
        // the override is always converted.
        if (!overriddenMethodEntity.overriddenMethodDeclaration().isPresent()) {
            return true;
        }

        MethodDeclaration overriddenMethod = overriddenMethodEntity.overriddenMethodDeclaration().get();
        MethodDeclaration overridingMethod = overriddenMethodEntity.methodDeclaration();

        // The overriding body is inspected only when the overridden method has no body, an empty
        // body, or is abstract; an overridden method with real statements falls through to the
        // final return and is always converted.
        if (overriddenMethod.getBody() == null
                || overriddenMethod.getBody().statements().size() == 0
                || (overriddenMethod.getModifiers() & Modifier.ABSTRACT) != 0) {
            // A one-element array lets the anonymous visitor set a flag that the enclosing method
            // reads afterwards, since captured locals must be effectively final.
            boolean[] onlyInvolvingFunctionalFields = new boolean[1];
            // Sets the flag when the method assigns to or post-increments a counter or checker
            // field, or calls a method on a list field, matching by binding key; every visit
            // returns true, so nested nodes are still searched.
            ASTVisitor visitor = new ASTVisitor() {
                @Override
                public boolean visit(Assignment assignment) {
                    ASTNode node = null;
                    // Only a simple or qualified name on the left side is looked up; an array
                    // element or a "this.x" field access leaves node null and is skipped.
                    if (assignment.getLeftHandSide().getNodeType() == ASTNode.SIMPLE_NAME)
                        node = (SimpleName) assignment.getLeftHandSide();
                    else if (assignment.getLeftHandSide().getNodeType() == ASTNode.QUALIFIED_NAME)
                        node = (QualifiedName) assignment.getLeftHandSide();
                    if (node == null)
                        return true;
                    if (refactorContent.getCounterFields().containsKey(((Name) node).resolveBinding().getKey())
                            || refactorContent.getCheckerFields()
                            .containsKey(((Name) node).resolveBinding().getKey())) {
                        onlyInvolvingFunctionalFields[0] = true;
                    }
                    return true;
                }

                @Override
                public boolean visit(MethodInvocation invocation) {
                    // An unqualified call has no receiver that could be a list field.
                    if (invocation.getExpression() == null)
                        return true;
                    ASTNode node = null;
                    if (invocation.getExpression().getNodeType() == ASTNode.SIMPLE_NAME)
                        node = (SimpleName) invocation.getExpression();
                    else if (invocation.getExpression().getNodeType() == ASTNode.QUALIFIED_NAME)
                        node = (QualifiedName) invocation.getExpression();
                    if (node == null)
                        return true;
                    // For example, "events.add(e)" where events is a tracked list field sets the
                    // flag.
                    if (refactorContent.getListFields().containsKey(((Name) node).resolveBinding().getKey())) {
                        onlyInvolvingFunctionalFields[0] = true;
                    }
                    return true;
                }

                @Override
                public boolean visit(PostfixExpression postfixExp) {
                    ASTNode node = null;
                    if (postfixExp.getOperand().getNodeType() == ASTNode.SIMPLE_NAME)
                        node = (SimpleName) postfixExp.getOperand();
                    else if (postfixExp.getOperand().getNodeType() == ASTNode.QUALIFIED_NAME)
                        node = (QualifiedName) postfixExp.getOperand();
                    if (node == null)
                        return true;
                    if (refactorContent.getCounterFields().containsKey(((Name) node).resolveBinding().getKey())
                            || refactorContent.getCheckerFields().containsKey(((Name) node).resolveBinding().getKey())) {
                        onlyInvolvingFunctionalFields[0] = true;
                    }
                    return true;
                }
            };
            // The visitor walks the whole overriding declaration, so the flag may be set by any
            // statement, not only the first.
            overridingMethod.accept(visitor);
            // A single statement that touches a counter, checker or list field, such as
            // "count++;", needs no stub.
            if (onlyInvolvingFunctionalFields[0] && overridingMethod.getBody().statements().size() == 1) {
                return false;
            } else if (overridingMethod.getBody().statements().size() == 0) {
                return false;
            } else if (overridingMethod.getBody().statements().size() == 1) {
                Statement stmt = (Statement) overridingMethod.getBody().statements().get(0);
                if (stmt.getNodeType() != ASTNode.RETURN_STATEMENT) {
                    return true;
                }
                ReturnStatement returnStmt = (ReturnStatement) stmt;
                Expression expression = returnStmt.getExpression();

                // A bare "return;" in a void method behaves like an empty body.
                if (expression == null) {
                    return false;
                }

                // a single return of the type's default value needs no stubbing
                Type returnType = overridingMethod.getReturnType2();
                // For primitive return types the default is a zero number literal or the literal
                // false; the name comes from the resolved binding.
                if (returnType.isPrimitiveType()) {
                    switch (returnType.resolveBinding().getName()) {
                        case "int":
                        case "byte":
                        case "short":
                        case "long":
                        case "float":
                        case "double":
                        case "char":
                            // Converts unless the expression is a number literal whose token is
                            // exactly "0": "return 0;" gives false, while "return 1;", "return
                            // 0L;" or "return x;" give true, because their tokens or node types
                            // differ.
                            return !(expression.getNodeType() == ASTNode.NUMBER_LITERAL ? ((NumberLiteral) expression)
                                    .getToken().equals("0") : false);
                        case "boolean":
                            // Converts unless the expression is the literal false: "return false;"
                            // gives false, "return true;" or "return flag;" gives true.
                            return expression.getNodeType() != ASTNode.BOOLEAN_LITERAL
                                    || ((BooleanLiteral) expression).booleanValue();
                        default:
                            // Every other primitive name is listed above, so only "void" reaches
                            // this branch.
                            throw new IllegalArgumentException("Void return statement should not have expression: " + returnStmt);
                    }
                } else {
                    // For reference types only "return null;" counts as the default; any other
                    // expression, including a new empty object, is converted.
                    return !(expression.getNodeType() == ASTNode.NULL_LITERAL);
                }

            }
            // Two or more statements are always converted.
            return true;
        }

        return true;

    }

    /**
     * Builds "when(mock.method(...)).thenAnswer(lambda)".
     */
    private static MethodInvocation whenAnswerDecorator(MethodDeclaration originalMethodDeclaration,
            MethodInvocation mockInvocation, LambdaExpression lambdaExpression, RefactorContent refactorContent) {
        AST ast = refactorContent.getAST();

        // The call on the mock becomes the argument of when(...), giving
        // when(mock.m(...)).thenAnswer(stubInvo -> {...}).
        MethodInvocation originalInvocation = ast.newMethodInvocation();
        originalInvocation.setName((SimpleName) ASTNode.copySubtree(ast, originalMethodDeclaration.getName()));
        // e.g., myMock.myMethod(Mockito.anyInt(), Mockito.anyString())
        originalInvocation.setExpression(ast.newSimpleName(refactorContent.getMockInstanceName()));

        // If the method's binding key is registered with argument captors, the captor arguments
        // are used; otherwise one matcher per declared parameter type is added in parameter order,
        // e.g. (int, String) gives two matchers.
        if (!refactorContent.getArgumentCaptorMethodsKey()
                .containsKey(originalMethodDeclaration.resolveBinding().getKey())) {
            for (ITypeBinding parameterType : originalMethodDeclaration.resolveBinding().getParameterTypes()) {
                originalInvocation.arguments().add(MockitoArgumentFactory.any(parameterType, ast));
            }
        } else {
            ListFieldContent content = refactorContent.getArgumentCaptorMethodsKey()
                    .get(originalMethodDeclaration.resolveBinding().getKey());
            originalInvocation.arguments().addAll(content.getAllArguments());
        }

        // The passed-in invocation becomes the inner "when" call and is then wrapped as the
        // receiver of thenAnswer, which is the returned outermost node.
        mockInvocation.setName(ast.newSimpleName("when"));
        mockInvocation.arguments().add(originalInvocation);

        MethodInvocation thenAnswerInvocation = ast.newMethodInvocation();
        thenAnswerInvocation.setExpression(mockInvocation);
        thenAnswerInvocation.setName(ast.newSimpleName("thenAnswer"));
        thenAnswerInvocation.arguments().add(lambdaExpression);
        return thenAnswerInvocation;

    }

    /**
     * Builds "doNothing().when(mock).method(...)".
     */
    private static MethodInvocation doNothingDecorator(MethodDeclaration originalMethodDeclaration,
            MethodInvocation mockInvocation, RefactorContent refactorContent) {

        AST ast = refactorContent.getAST();

        // The target call's receiver is set last, to the when(mock) call, producing
        // doNothing().when(mock).m(...); this call is the returned outermost node.
        MethodInvocation originalInvocation = ast.newMethodInvocation();
        originalInvocation.setName((SimpleName) ASTNode.copySubtree(ast, originalMethodDeclaration.getName()));

        // Same argument choice as the other decorators: captor arguments when registered for the
        // binding key, otherwise typed matchers.
        if (!refactorContent.getArgumentCaptorMethodsKey()
                .containsKey(originalMethodDeclaration.resolveBinding().getKey())) {
            for (ITypeBinding parameterType : originalMethodDeclaration.resolveBinding().getParameterTypes()) {
                originalInvocation.arguments().add(MockitoArgumentFactory.any(parameterType, ast));
            }
        } else {
            ListFieldContent content = refactorContent.getArgumentCaptorMethodsKey()
                    .get(originalMethodDeclaration.resolveBinding().getKey());
            originalInvocation.arguments().addAll(content.getAllArguments());
        }

        MethodInvocation whenMethodInvocation = ast.newMethodInvocation();
        whenMethodInvocation.setName(ast.newSimpleName("when"));
        whenMethodInvocation.arguments().add(ast.newSimpleName(refactorContent.getMockInstanceName()));

        // doNothing takes no argument, so the lambda built by the caller is discarded.
        mockInvocation.setName(ast.newSimpleName("doNothing"));
        whenMethodInvocation.setExpression(mockInvocation);

        originalInvocation.setExpression(whenMethodInvocation);
        return originalInvocation;

    }

    /**
     * Counts the methods declared in this one type that share the name, ignoring parameters; more
     * than one means overloaded. For example foo() and foo(int) in one class give 2 and true.
     * Counts are per type, so one foo here and one in the superclass do not add up.
     */
    private static boolean methodIsOverloaded(MethodDeclaration originalMethodDeclaration, ITypeBinding typeBinding) {
        int counter = 0;
        for (IMethodBinding methodBinding : typeBinding.getDeclaredMethods()) {
            if (methodBinding.getName().equals(originalMethodDeclaration.getName().toString()))
                counter++;
        }

        if (counter > 1) {
            return true;
        }

        boolean res = false;
        for (ITypeBinding parentTypeBinding : typeBinding.getInterfaces()) {
            // The || short-circuits, so once any interface reports an overload the remaining
            // recursive calls are skipped.
            res = res || methodIsOverloaded(originalMethodDeclaration, parentTypeBinding);
        }

        // getSuperclass is null for java.lang.Object and for interfaces, which ends the upward
        // walk.
        if (typeBinding.getSuperclass() != null)
            res = res || methodIsOverloaded(originalMethodDeclaration, typeBinding.getSuperclass());

        return res;
    }

    /**
     * Treats the name as overloaded if any type in the production superclass hierarchy declares it
     * twice, or if two or more overridden methods of the test type have that name.
     */
    public static boolean methodIsOverloaded(MethodDeclaration originalMethodDeclaration, RefactorContent refactorContent) {
        int selfCounter = 0;
        ITypeBinding curTypeBinding = refactorContent.getTypeEntity().superProductionClass();

        if (methodIsOverloaded(originalMethodDeclaration, curTypeBinding))
            return true;

        // Counts by source declaration name only, so two overrides foo() and foo(String) in the
        // test type give selfCounter 2 and true.
        for (OverriddenMethodEntity method : refactorContent.getTypeEntity().overriddenMethods()) {
            if (method.sourceMethodDeclaration().getName().toString()
                    .equals(originalMethodDeclaration.getName().toString()))
                selfCounter++;
        }

        if (selfCounter > 1)
            return true;

        return false;
    }

    /**
     * Builds "when(mock.method(...)).thenThrow(exception)".
     */
    private static MethodInvocation thenThrowDecorator(MethodDeclaration originalMethodDeclaration,
            MethodInvocation thenThrowInvocation, LambdaExpression lambdaExpression, RefactorContent refactorContent) {

        // The cast requires the lambda body's first statement to be a throw statement; anything
        // else raises ClassCastException.
        Block block = (Block) lambdaExpression.getBody();
        ThrowStatement throwStmt = (ThrowStatement) block.statements().get(0);

        AST ast = refactorContent.getAST();

        // Without an overload, genericAny matchers are used; with one, typed any matchers are used
        // instead.
        boolean collision = methodIsOverloaded(originalMethodDeclaration, refactorContent);

        MethodInvocation originalInvocation = ast.newMethodInvocation();
        originalInvocation.setName((SimpleName) ASTNode.copySubtree(ast, originalMethodDeclaration.getName()));

        if (!refactorContent.getArgumentCaptorMethodsKey()
                .containsKey(originalMethodDeclaration.resolveBinding().getKey())) {

            for (ITypeBinding parameterType : originalMethodDeclaration.resolveBinding().getParameterTypes()) {
                if (!collision) {
                    originalInvocation.arguments().add(MockitoArgumentFactory.genericAny(parameterType, ast));
                } else {
                    originalInvocation.arguments().add(MockitoArgumentFactory.any(parameterType, ast));
                }
            }
        } else {
            ListFieldContent content = refactorContent.getArgumentCaptorMethodsKey()
                    .get(originalMethodDeclaration.resolveBinding().getKey());
            originalInvocation.arguments().addAll(content.getAllArguments());
        }

        originalInvocation.setExpression(ast.newSimpleName(refactorContent.getMockInstanceName()));

        MethodInvocation whenMethodInvocation = ast.newMethodInvocation();
        whenMethodInvocation.setName(ast.newSimpleName("when"));
        whenMethodInvocation.arguments().add(originalInvocation);

        thenThrowInvocation.setName(ast.newSimpleName("thenThrow"));
        // The thrown expression is copied into the target AST, e.g. "throw new
        // IllegalStateException()" gives thenThrow(new IllegalStateException()); the lambda itself
        // is not attached.
        thenThrowInvocation.arguments().add((Expression) ASTNode.copySubtree(ast, throwStmt.getExpression()));

        thenThrowInvocation.setExpression(whenMethodInvocation);
        return thenThrowInvocation;
    }

    /**
     * Builds "doThrow(exception).when(mock).method(...)".
     */
    private static MethodInvocation doThrowDecorator(MethodDeclaration originalMethodDeclaration,
            MethodInvocation doThrowInvocation, LambdaExpression lambdaExpression, RefactorContent refactorContent) {
        Block block = (Block) lambdaExpression.getBody();
        ThrowStatement throwStmt = (ThrowStatement) block.statements().get(0);

        AST ast = refactorContent.getAST();

        MethodInvocation originalInvocation = ast.newMethodInvocation();
        originalInvocation.setName((SimpleName) ASTNode.copySubtree(ast, originalMethodDeclaration.getName()));

        // Unlike thenThrow, this builder always uses typed any matchers and does not check for
        // overloads.
        if (!refactorContent.getArgumentCaptorMethodsKey()
                .containsKey(originalMethodDeclaration.resolveBinding().getKey())) {

            for (ITypeBinding parameterType : originalMethodDeclaration.resolveBinding().getParameterTypes()) {
                originalInvocation.arguments().add(MockitoArgumentFactory.any(parameterType, ast));
            }
        } else {
            ListFieldContent content = refactorContent.getArgumentCaptorMethodsKey()
                    .get(originalMethodDeclaration.resolveBinding().getKey());
            originalInvocation.arguments().addAll(content.getAllArguments());
        }

        // Nodes are mutated in place, so the when node can become the receiver before it is filled
        // in; the result is doThrow(ex).when(mock).m(...).
        MethodInvocation whenMethodInvocation = ast.newMethodInvocation();
        originalInvocation.setExpression(whenMethodInvocation);
        whenMethodInvocation.setName(ast.newSimpleName("when"));
        whenMethodInvocation.arguments().add(ast.newSimpleName(refactorContent.getMockInstanceName()));

        doThrowInvocation.setName(ast.newSimpleName("doThrow"));
        // Only a copy of the thrown expression is attached; the original stays in the lambda body.
        doThrowInvocation.arguments().add((Expression) ASTNode.copySubtree(ast, throwStmt.getExpression()));

        whenMethodInvocation.setExpression(doThrowInvocation);
        return originalInvocation;
    }

    /**
     * Builds "when(mock.method(...)).thenReturn(value)".
     */
    private static MethodInvocation thenReturnDecorator(MethodDeclaration originalMethodDeclaration,
            MethodInvocation thenReturnInvocation, LambdaExpression lambdaExpression, RefactorContent refactorContent) {

        // The cast requires the first statement of the lambda body to be a return statement.
        Block block = (Block) lambdaExpression.getBody();
        ReturnStatement returnStmt = (ReturnStatement) block.statements().get(0);

        AST ast = refactorContent.getAST();

        MethodInvocation originalInvocation = ast.newMethodInvocation();
        originalInvocation.setName((SimpleName) ASTNode.copySubtree(ast, originalMethodDeclaration.getName()));

        // This builder always uses typed any matchers when no captor arguments are registered,
        // without checking for overloads.
        if (!refactorContent.getArgumentCaptorMethodsKey()
                .containsKey(originalMethodDeclaration.resolveBinding().getKey())) {

            for (ITypeBinding parameterType : originalMethodDeclaration.resolveBinding().getParameterTypes()) {
                originalInvocation.arguments().add(MockitoArgumentFactory.any(parameterType, ast));
            }
        } else {
            ListFieldContent content = refactorContent.getArgumentCaptorMethodsKey()
                    .get(originalMethodDeclaration.resolveBinding().getKey());
            originalInvocation.arguments().addAll(content.getAllArguments());
        }

        originalInvocation.setExpression(ast.newSimpleName(refactorContent.getMockInstanceName()));

        MethodInvocation whenMethodInvocation = ast.newMethodInvocation();
        whenMethodInvocation.setName(ast.newSimpleName("when"));
        whenMethodInvocation.arguments().add(originalInvocation);

        thenReturnInvocation.setName(ast.newSimpleName("thenReturn"));
        // The returned expression is copied in, e.g. "return 42;" gives
        // when(mock.m(...)).thenReturn(42).
        thenReturnInvocation.arguments().add((Expression) ASTNode.copySubtree(ast, returnStmt.getExpression()));

        thenReturnInvocation.setExpression(whenMethodInvocation);
        return thenReturnInvocation;
    }

    /**
     * Builds "doReturn(value).when(mock).method(...)".
     */
    private static MethodInvocation doReturnDecorator(MethodDeclaration originalMethodDeclaration,
            MethodInvocation doReturnInvocation, LambdaExpression lambdaExpression, RefactorContent refactorContent) {

        Block block = (Block) lambdaExpression.getBody();
        ReturnStatement returnStmt = (ReturnStatement) block.statements().get(0);

        AST ast = refactorContent.getAST();

        // As in doAnswer and thenThrow, overloads switch the matchers from genericAny to typed
        // any.
        boolean collision = methodIsOverloaded(originalMethodDeclaration, refactorContent);
        MethodInvocation originalInvocation = ast.newMethodInvocation();
        originalInvocation.setName((SimpleName) ASTNode.copySubtree(ast, originalMethodDeclaration.getName()));

        if (!refactorContent.getArgumentCaptorMethodsKey()
                .containsKey(originalMethodDeclaration.resolveBinding().getKey())) {

            for (ITypeBinding parameterType : originalMethodDeclaration.resolveBinding().getParameterTypes()) {
                if (!collision) {
                    originalInvocation.arguments().add(MockitoArgumentFactory.genericAny(parameterType, ast));
                } else {
                    originalInvocation.arguments().add(MockitoArgumentFactory.any(parameterType, ast));
                }
            }
        } else {
            ListFieldContent content = refactorContent.getArgumentCaptorMethodsKey()
                    .get(originalMethodDeclaration.resolveBinding().getKey());
            originalInvocation.arguments().addAll(content.getAllArguments());
        }

        MethodInvocation whenMethodInvocation = ast.newMethodInvocation();
        originalInvocation.setExpression(whenMethodInvocation);
        whenMethodInvocation.setName(ast.newSimpleName("when"));
        whenMethodInvocation.arguments().add(ast.newSimpleName(refactorContent.getMockInstanceName()));

        doReturnInvocation.setName(ast.newSimpleName("doReturn"));
        // The value is copied from the lambda's first return statement, e.g. "return list;" gives
        // doReturn(list).when(mock).m(...).
        doReturnInvocation.arguments().add((Expression) ASTNode.copySubtree(ast, returnStmt.getExpression()));

        whenMethodInvocation.setExpression(doReturnInvocation);
        return originalInvocation;
    }

    /**
     * Builds "doAnswer(lambda).when(mock).method(...)".
     */
    private static MethodInvocation doAnswerDecorator(MethodDeclaration originalMethodDeclaration,
            MethodInvocation mockInvocation, LambdaExpression lambdaExpression, RefactorContent refactorContent) {
        AST ast = refactorContent.getAST();

        // Overloads switch the matchers from genericAny to typed any.
        boolean collision = methodIsOverloaded(originalMethodDeclaration, refactorContent);
        MethodInvocation originalInvocation = ast.newMethodInvocation();
        originalInvocation.setName((SimpleName) ASTNode.copySubtree(ast, originalMethodDeclaration.getName()));

        if (!refactorContent.getArgumentCaptorMethodsKey()
                .containsKey(originalMethodDeclaration.resolveBinding().getKey())) {

            for (ITypeBinding parameterType : originalMethodDeclaration.resolveBinding().getParameterTypes()) {
                if (!collision) {

                    originalInvocation.arguments().add(MockitoArgumentFactory.genericAny(parameterType, ast));
                } else {
                    originalInvocation.arguments().add(MockitoArgumentFactory.any(parameterType, ast));
                }
            }
        } else {
            ListFieldContent content = refactorContent.getArgumentCaptorMethodsKey()
                    .get(originalMethodDeclaration.resolveBinding().getKey());
            originalInvocation.arguments().addAll(content.getAllArguments());
        }

        MethodInvocation whenMethodInvocation = ast.newMethodInvocation();
        whenMethodInvocation.setName(ast.newSimpleName("when"));
        whenMethodInvocation.arguments().add(ast.newSimpleName(refactorContent.getMockInstanceName()));

        mockInvocation.setName(ast.newSimpleName("doAnswer"));
        // The lambda is attached as is, not copied; it has no parent yet because it was just
        // created by convertMethodToLambdaExpression.
        mockInvocation.arguments().add(lambdaExpression);
        whenMethodInvocation.setExpression(mockInvocation);

        originalInvocation.setExpression(whenMethodInvocation);
        // The returned outermost node is doAnswer(stubInvo -> {...}).when(mock).m(...).
        return originalInvocation;
    }

    /**
     * Convert method body into lambda expression body
     *
     * @param originalMethodDeclaration method declaration to be converted
     */
    private static LambdaExpression convertMethodToLambdaExpression(MethodDeclaration originalMethodDeclaration,
            RefactorContent refactorContent) {
        AST ast = refactorContent.getAST();
        LambdaExpression lambdaExpression = ast.newLambdaExpression();

        // The parameter is declared with a fragment, so it has no type; its name must match the
        // "stubInvo" receiver used by convertParameterToVariableDeclarationStatement.
        VariableDeclarationFragment invocationParameter = ast.newVariableDeclarationFragment();
        invocationParameter.setName(ast.newSimpleName("stubInvo"));

        lambdaExpression.parameters().add(invocationParameter);
        Block lambdaExpressionBody = createLambdaExpressionBody(originalMethodDeclaration, refactorContent);

        // When ReturnTypeVisitor finds the returns not congruent with the declared type,
        // CastReturnTypeService builds a replacement block that uses a copy of the declared return
        // type.
        ReturnTypeVisitor returnTypeVisitor = new ReturnTypeVisitor(originalMethodDeclaration);
        if (!returnTypeVisitor.isCongruent()) {
            Type actualType = (Type) ASTNode.copySubtree(ast, originalMethodDeclaration.getReturnType2());
            CastReturnTypeService castReturnService = new CastReturnTypeService(lambdaExpressionBody, actualType);
            lambdaExpressionBody = castReturnService.getOverriddenLambdaExpressionBlock();

        }

        // A missing return type (a constructor) or void gets "return null;" appended when the
        // visitor asks for one, since a Mockito Answer must return a value.
        if (originalMethodDeclaration.getReturnType2() == null
                || originalMethodDeclaration.getReturnType2().toString().equals("void")) {
            addReturnStatement(lambdaExpressionBody, ast);
        }

        lambdaExpression.setBody(lambdaExpressionBody);

        return lambdaExpression;
    }

    /**
     * Appends a "return null;" statement to the lambda expression body
     * when it needs one.
     *
     * @param lambdaExpressionBody  lambda expression body
     * @param ast                   AST representing the overridden object
     */
    private static void addReturnStatement(Block lambdaExpressionBody, AST ast) {
        // The visitor decides whether the body needs a trailing return; if not, the block is left
        // unchanged.
        NeedReturnStatementVisitor visitor = new NeedReturnStatementVisitor();
        lambdaExpressionBody.accept(visitor);

        if (!visitor.needsReturn())
            return;

        ReturnStatement returnStatement = ast.newReturnStatement();
        returnStatement.setExpression(ast.newNullLiteral());
        lambdaExpressionBody.statements().add(returnStatement);
    }

    /**
     * Merges the processed given constructor with the processed no-arg parent constructors: the
     * given constructor's statements come first, ancestors' after. If only one exists it is
     * returned alone, and null if neither does.
     */
    public static MethodDeclaration preprocessConstructorDeclaration(TypeEntity typeEntity,
            MethodDeclaration constructorDeclaration, RefactorContent refactorContent) {
        MethodDeclaration pre = preprocessNoArgSuperConstructorDeclaration(typeEntity, refactorContent);
        MethodDeclaration cur = constructorDeclaration == null ? null
                : preprocessMethodDeclaration(constructorDeclaration, refactorContent);

        if (pre != null && cur != null) {
            for (Object obj : pre.getBody().statements()) {
                // Ancestor statements belong to a different tree, so each is copied into cur's AST
                // before being appended.
                cur.getBody().statements().add(ASTNode.copySubtree(cur.getAST(), (ASTNode) obj));
            }
            return cur;
        } else if (pre != null)
            return pre;
        else
            return cur;

    }

    /**
     * Walks up through getParentChildClassEntity while a parent base constructor exists and
     * returns the processed nearest one with all farther ancestors' statements appended; null when
     * the first entity has none.
     */
    private static MethodDeclaration preprocessNoArgSuperConstructorDeclaration(TypeEntity typeEntity,
            RefactorContent refactorContent) {
        if (typeEntity.getParentBaseConstructor() == null)
            return null;

        // Recursing before processing the current constructor means the farthest ancestor is
        // merged first, so a parent with s1 and a grandparent with s2 give [s1, s2].
        MethodDeclaration pre = preprocessNoArgSuperConstructorDeclaration(typeEntity.getParentChildClassEntity(),
                refactorContent);
        MethodDeclaration cur = preprocessMethodDeclaration(typeEntity.getParentBaseConstructor(), refactorContent);

        if (pre != null && cur != null) {
            // Ancestor statements go after the nearer constructor's own: parent first, then
            // grandparent, and so on. Each is copied, as the ancestor's block still holds it.
            for (Object obj : pre.getBody().statements()) {
                cur.getBody().statements().add(ASTNode.copySubtree(cur.getAST(), (ASTNode) obj));
            }
        } else if (pre != null)
            return pre;

        // Reached both after merging and when pre is null, in which case cur alone is returned.
        return cur;
    }

    /**
     * Create a revised copy of a method declaration.
     * Handle this, super field and method accesses, private method invocations and getter/setter methods.
     * Replace fields by variables.
     * Delete functional field usage statements and handle generic type casts.
     *
     * @return new method declaration representing the overridden object
     * @param originalMethodDeclaration  test method declaration
     * @param refactorContent           AST and environment to be refactored
     */
    public static MethodDeclaration preprocessMethodDeclaration(MethodDeclaration originalMethodDeclaration,
            RefactorContent refactorContent) {
        // Every edit is made on a clone, so the original declaration stays intact for later passes
        // such as needConvert or other conversions.
        MethodDeclaration clonedMethodDeclaration = ASTParserUtility.clone(originalMethodDeclaration);
        ASTRewrite rewrite = ASTRewrite.create(clonedMethodDeclaration.getAST());
        // All collectors share this one collector and ASTRewrite, so their edits accumulate and
        // are applied together when the revised declaration is read at the end.
        PreprocessRefactorUnitCollector collector = new PreprocessRefactorUnitCollector(clonedMethodDeclaration,
                rewrite, refactorContent.getTypeEntity());

        // replace "this" to a mockInstanceName
        ThisExpressionRefactorUnitCollector thisExpressionRefactorCollector = new ThisExpressionRefactorUnitCollector(
                collector, clonedMethodDeclaration, refactorContent);
        // Each collect() call registers its edits in turn; the collectors run in the order written
        // here.
        thisExpressionRefactorCollector.collect();

        // replace getter/setter methods to be internal simpleName invocation
        InternalSetterGetterMethodInvocationRefactorUnitCollector setterGetterMethodCollector = new InternalSetterGetterMethodInvocationRefactorUnitCollector(
                collector, clonedMethodDeclaration, refactorContent);
        setterGetterMethodCollector.collect();

        // transform "super" access to appropriate expression
        SuperFieldAccessRefactorUnitCollector superFieldAccessRefactorCollector = new SuperFieldAccessRefactorUnitCollector(
                collector, clonedMethodDeclaration, refactorContent);
        superFieldAccessRefactorCollector.collect();

        // transform a super method invocation to an internal method invocation
        SuperMethodInvocationRefactorUnitCollector superMethodInvocationRefactorCollector = new SuperMethodInvocationRefactorUnitCollector(
                collector, clonedMethodDeclaration, refactorContent);
        superMethodInvocationRefactorCollector.collect();

        // Handles invocations of private methods of the test type.
        NewPrivateMethodInvocationRefactorUnitCollector privateMethodInvocationRefactorCollector = new NewPrivateMethodInvocationRefactorUnitCollector(
                collector, clonedMethodDeclaration, refactorContent);
        privateMethodInvocationRefactorCollector.collect();

        // replace production field to be a local variable
        ReplaceFieldToVariableRefactorUnitCollector replaceFieldToVariableCollector = new ReplaceFieldToVariableRefactorUnitCollector(
                collector, clonedMethodDeclaration, refactorContent);
        replaceFieldToVariableCollector.collect();

        // Removes statements that only use counter, checker or list fields.
        FunctionalFieldUsageStatementRefactorUnitCollector deleteFunctionalFieldUsagesStatementCollector = new FunctionalFieldUsageStatementRefactorUnitCollector(
                collector, clonedMethodDeclaration, refactorContent);
        deleteFunctionalFieldUsagesStatementCollector.collect();

        // Handles casts involving generic types, last of all the collectors.
        GenericTypeCastExpressionRefactorUnitCollector genericTypeCastExpressionRefactorUnitCollector = new GenericTypeCastExpressionRefactorUnitCollector(
                collector, clonedMethodDeclaration, refactorContent);
        genericTypeCastExpressionRefactorUnitCollector.collect();

        return collector.getRevisedMethodDeclaration();

    }

    /**
     * Convert method declaration to lambda expression body by
     * preprocessing the declaration,
     * turning parameters into local variables read from the invocation,
     * copying the body,
     * renaming local variables,
     * and removing unused variables.
     *
     * @param originalMethodDeclaration test method declaration
     * @param refactorContent           AST and environment to be refactored
     * @return lambda expression body
     */
    private static Block createLambdaExpressionBody(MethodDeclaration originalMethodDeclaration,
            RefactorContent refactorContent) {
        // The preprocessed clone supplies both parameters and statements, so the lambda reflects
        // every rewrite from preprocessMethodDeclaration.
        MethodDeclaration modifiedMethodDeclaration = preprocessMethodDeclaration(originalMethodDeclaration,
                refactorContent);
        AST ast = refactorContent.getAST();
        // A fresh block in the target AST; statements from the clone's AST must be copied, never
        // moved, into it.
        Block methodBody = ast.newBlock();

        // refactor arguments of a method declaration to be a variable declaration
        // statement under the lambda
        // local method, e.g.,
        // int x, int y -> int x = stubInvo.getArgument(0); int y = stubInvo.getArgument(1);
        for (int parameterIndex = 0; parameterIndex < modifiedMethodDeclaration.parameters()
                .size(); parameterIndex++) {
            Statement variableDeclarationStatement = convertParameterToVariableDeclarationStatement(
                    modifiedMethodDeclaration, ast, parameterIndex);
            methodBody.statements().add(variableDeclarationStatement);
        }

        // Each body statement is copied after the parameter declarations, so the parameter locals
        // are in scope for the original code.
        for (Object obj : modifiedMethodDeclaration.getBody().statements()) {
            Statement originalStatement = (Statement) obj;

            methodBody.statements().add((Statement) ASTNode.copySubtree(ast, originalStatement));
        }

        // Renaming runs after all statements, including the parameter declarations, are in the
        // block.
        RenameLocalVariableService service = new RenameLocalVariableService(refactorContent);
        methodBody.accept(service);

        RemoveUnusedVariableService removeRedundantVariableService = new RemoveUnusedVariableService(refactorContent,
                methodBody);
        // The service may return a different block, so the variable is reassigned rather than
        // relying on in-place edits.
        methodBody = removeRedundantVariableService.getRefactoredBody();

        return methodBody;
    }

    /**
     * Build a modified statement from a statement (statement -> statement)
     */
    private static Statement convertStatement(Statement originalStatement, RefactorContent refactorContent) {
        // Builds a statement in the target AST through StatementBuilder, with the test type entity
        // as context.
        StatementBuilder builder = new StatementBuilder(refactorContent.getAST(), originalStatement,
                refactorContent.getTypeEntity());
        return builder.getStatement();
    }

    /**
     * Refactor arguments of a method declaration to be a variable declaration
     * statement under the lambda local method, e.g.,
     * int x, int y -> int x = stubInvo.getArgument(0); int y = stubInvo.getArgument(1);
     *
     * @param originalMethodDeclaration  test method declaration
     * @param parameterIndex             index of the parameter
     * @return new statement
     */
    @SuppressWarnings("unchecked")
    private static Statement convertParameterToVariableDeclarationStatement(
            MethodDeclaration originalMethodDeclaration, AST ast, int parameterIndex) {

        // JDT represents method parameters as SingleVariableDeclaration nodes, which this cast
        // relies on.
        SingleVariableDeclaration parameter = (SingleVariableDeclaration) originalMethodDeclaration.parameters()
                .get(parameterIndex);

        VariableDeclarationFragment variableDeclarationFragment = ast.newVariableDeclarationFragment();
        VariableDeclarationStatement variableDeclarationStatement = ast
                .newVariableDeclarationStatement(variableDeclarationFragment);

        // The local keeps the parameter's name, so the copied body's references to it still
        // resolve to the new local.
        variableDeclarationFragment.setName(ast.newSimpleName(parameter.getName().getFullyQualifiedName()));

        // keep the same as the method declaration
        variableDeclarationStatement.setType(TypeFactory.buildType(parameter.getType().resolveBinding(), ast));

        // stubInvo.getArgument(); MethodInvocation
        MethodInvocation getArgumentInvocation = ast.newMethodInvocation();
        getArgumentInvocation.setExpression(ast.newSimpleName("stubInvo"));
        getArgumentInvocation.setName(ast.newSimpleName("getArgument"));
        NumberLiteral index = ast.newNumberLiteral();
        // getArgument takes a zero-based index, so the third parameter gives token "2" and the
        // initializer stubInvo.getArgument(2).
        index.setToken(Integer.toString(parameterIndex));

        getArgumentInvocation.arguments().add(index);

        variableDeclarationFragment.setInitializer(getArgumentInvocation);
        return variableDeclarationStatement;
    }

}
