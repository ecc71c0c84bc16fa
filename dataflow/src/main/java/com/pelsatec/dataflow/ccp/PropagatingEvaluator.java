/*
 * Folds Java expressions into literals using a context that maps each local store to a constant
 * value, and writes new values into that context as declarations, assignments, increments and
 * decrements are evaluated. A read of a constant variable becomes a literal of the access's type.
 * Right-hand sides are stored as a constant, a nac or an undefined value. A conditional takes one
 * branch when its condition folds; otherwise each branch is evaluated in a separate evaluator and
 * the two contexts are joined. Statement, call and field visitors are empty, so only expressions
 * handed in directly change the result or the context, which callers read back through ctx().
 */
package com.pelsatec.dataflow.ccp;

import com.pelsatec.dataflow.base.ConstantValue;
import com.pelsatec.dataflow.base.ContextState;
import com.pelsatec.dataflow.base.JavaLocalStore;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import spoon.reflect.code.BinaryOperatorKind;
import spoon.reflect.code.CtAnnotationFieldAccess;
import spoon.reflect.code.CtAssignment;
import spoon.reflect.code.CtBinaryOperator;
import spoon.reflect.code.CtBlock;
import spoon.reflect.code.CtBreak;
import spoon.reflect.code.CtCase;
import spoon.reflect.code.CtCatch;
import spoon.reflect.code.CtCatchVariable;
import spoon.reflect.code.CtCodeSnippetExpression;
import spoon.reflect.code.CtCodeSnippetStatement;
import spoon.reflect.code.CtComment;
import spoon.reflect.code.CtConditional;
import spoon.reflect.code.CtConstructorCall;
import spoon.reflect.code.CtContinue;
import spoon.reflect.code.CtDo;
import spoon.reflect.code.CtExecutableReferenceExpression;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtFieldRead;
import spoon.reflect.code.CtFieldWrite;
import spoon.reflect.code.CtFor;
import spoon.reflect.code.CtForEach;
import spoon.reflect.code.CtIf;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.code.CtJavaDoc;
import spoon.reflect.code.CtJavaDocTag;
import spoon.reflect.code.CtLambda;
import spoon.reflect.code.CtLiteral;
import spoon.reflect.code.CtLocalVariable;
import spoon.reflect.code.CtNewArray;
import spoon.reflect.code.CtNewClass;
import spoon.reflect.code.CtOperatorAssignment;
import spoon.reflect.code.CtReturn;
import spoon.reflect.code.CtStatementList;
import spoon.reflect.code.CtSuperAccess;
import spoon.reflect.code.CtSwitch;
import spoon.reflect.code.CtSwitchExpression;
import spoon.reflect.code.CtSynchronized;
import spoon.reflect.code.CtThrow;
import spoon.reflect.code.CtTry;
import spoon.reflect.code.CtTryWithResource;
import spoon.reflect.code.CtTypeAccess;
import spoon.reflect.code.CtTypePattern;
import spoon.reflect.code.CtUnaryOperator;
import spoon.reflect.code.CtVariableAccess;
import spoon.reflect.code.CtVariableRead;
import spoon.reflect.code.CtVariableWrite;
import spoon.reflect.code.CtWhile;
import spoon.reflect.code.CtYieldStatement;
import spoon.reflect.declaration.CtAnnotation;
import spoon.reflect.declaration.CtAnnotationMethod;
import spoon.reflect.declaration.CtAnnotationType;
import spoon.reflect.declaration.CtAnonymousExecutable;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtCompilationUnit;
import spoon.reflect.declaration.CtConstructor;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtField;
import spoon.reflect.declaration.CtImport;
import spoon.reflect.declaration.CtInterface;
import spoon.reflect.declaration.CtMethod;
import spoon.reflect.declaration.CtModule;
import spoon.reflect.declaration.CtModuleRequirement;
import spoon.reflect.declaration.CtPackage;
import spoon.reflect.declaration.CtPackageDeclaration;
import spoon.reflect.declaration.CtPackageExport;
import spoon.reflect.declaration.CtParameter;
import spoon.reflect.declaration.CtProvidedService;
import spoon.reflect.declaration.CtReceiverParameter;
import spoon.reflect.declaration.CtRecord;
import spoon.reflect.declaration.CtRecordComponent;
import spoon.reflect.declaration.CtTypeParameter;
import spoon.reflect.declaration.CtUsedService;
import spoon.reflect.reference.CtExecutableReference;
import spoon.reflect.reference.CtIntersectionTypeReference;
import spoon.reflect.reference.CtModuleReference;
import spoon.reflect.reference.CtPackageReference;
import spoon.reflect.reference.CtParameterReference;
import spoon.reflect.reference.CtTypeMemberWildcardImportReference;
import spoon.reflect.reference.CtTypeParameterReference;
import spoon.reflect.reference.CtTypeReference;
import spoon.reflect.reference.CtUnboundVariableReference;
import spoon.reflect.reference.CtWildcardReference;
import spoon.support.reflect.code.CtLiteralImpl;
import spoon.support.reflect.eval.VisitorPartialEvaluator;

/**
 * An extended version of {@link VisitorPartialEvaluator} that
 * propagates constants using a {@link ContextState}.
 * Most visit methods are overridden to do nothing.
 */
public class PropagatingEvaluator extends VisitorPartialEvaluator {

    /**
     * Metadata key for annotating conditional expressions with a predicted boolean
     * value before evaluation.
     * <p>
     * If missing, the condition is evaluated to choose a single branch.
     * If contains null, both branches of the conditional expression are evaluated.
     */
    public static final String EVALUATED_ELEMENT = "evaluated";

    /**
     * Current propagation state. Each update replaces this reference with whatever update or join
     * returns, so a caller must read the state back through ctx() after evaluating rather than
     * rely on the instance it passed in.
     */
    private ContextState<ConstantValue<Object>> ctx;

    /**
     * Returns the context as the last evaluation left it; evaluateBothBranchesOf reads each branch
     * evaluator's context this way before joining them.
     */
    public ContextState<ConstantValue<Object>> ctx() {
        return ctx;
    }

    /**
     * Replaces the context used by later visits; the current evaluation result is not touched.
     */
    public void ctx(ContextState<ConstantValue<Object>> ctx) {
        this.ctx = ctx;
    }

    /**
     * Starts from the given context; later updates are stored in this evaluator's field and are
     * not handed back to the caller automatically.
     */
    public PropagatingEvaluator(final ContextState<ConstantValue<Object>> ctx) {
        this.ctx = ctx;
    }

    /**
     * A constant local becomes the literal result. A store missing from the context, or one
     * holding a non-constant value, falls back to the inherited read evaluation.
     */
    @Override
    public <T> void visitCtVariableRead(final CtVariableRead<T> variableRead) {
        // A CtFieldRead is also a CtVariableRead, so field reads are handled
        // by the inherited field read visitor
        if (variableRead instanceof CtFieldRead) {
            // Calling the superclass method directly bypasses this class's empty visitCtFieldRead,
            // so a field read passed here still gets the inherited evaluation.
            super.visitCtFieldRead((CtFieldRead) variableRead);
            return;
        }

        // Example: with x mapped to the constant 4, a read of int x yields the literal 4 typed
        // int.
        final CtLiteral<?> lit = visitCtVariableAccess(variableRead);
        if (lit != null) {
            setLiteral(lit);
        } else {
            super.visitCtVariableRead(variableRead);
        }
    }

    /**
     * Evaluating a write target yields the variable's current constant, which visitCtUnaryOperator
     * relies on when its operand is a write access; the context itself is not changed here.
     */
    @Override
    public <T> void visitCtVariableWrite(final CtVariableWrite<T> variableWrite) {
        final CtLiteral<?> lit = visitCtVariableAccess(variableWrite);
        if (lit != null) {
            setLiteral(lit);
        } else {
            super.visitCtVariableWrite(variableWrite);
        }
    }

    /**
     * Looks up the store for this access in the context and builds a literal only when a value is
     * present and constant. Returns null otherwise, which both callers treat as not foldable.
     */
    @Nullable
    private CtLiteral<?> visitCtVariableAccess(final CtVariableAccess<?> variableAccess) {
        final JavaLocalStore local = JavaLocalStore.of(variableAccess);
        final Optional<ConstantValue<Object>> value = ctx.read(local);
        if (value.isPresent() && value.get().isConstant()) {
            return literal(value.get().value(), variableAccess.getType());
        }
        return null;
    }

    /**
     * Updates the context entry for the declared local with the initializer's evaluated value.
     */
    @Override
    public <T> void visitCtLocalVariable(final CtLocalVariable<T> decl) {
        final JavaLocalStore local = JavaLocalStore.of(decl);
        if (decl.getAssignment() instanceof CtSwitchExpression) {
            // switch expressions are not evaluated, so the local is no longer a constant
            ctx = ctx.update(local, ConstantValue.nac());
        } else {
            // An initializer that evaluates to the literal 5 stores the constant 5. A non-literal
            // result stores nac, and a null result stores undefined.
            final ConstantValue<Object> value = readValue(evaluate(decl.getAssignment()));
            ctx = ctx.update(local, value);
        }
    }

    /**
     * Only assignments whose target is a variable write update the context; other targets, such as
     * array element writes, go to the inherited visitor.
     */
    @Override
    public <T, A extends T> void visitCtAssignment(final CtAssignment<T, A> variableAssignment) {
        if (variableAssignment.getAssigned() instanceof CtVariableWrite) {
            final CtVariableWrite<T> write = (CtVariableWrite<T>) variableAssignment.getAssigned();
            if (variableAssignment.getAssignment() instanceof CtSwitchExpression) {
                // switch expressions are not evaluated, so the variable is no longer a constant
                ctx = ctx.update(JavaLocalStore.of(write), ConstantValue.nac());
            } else {
                // The right-hand side is evaluated before the store is updated, so in x = x + 1
                // with x holding 2 the read sees 2, and the folded 3 is what gets stored.
                final CtExpression<A> evaluated = evaluate(variableAssignment.getAssignment());
                final ConstantValue<Object> value = readValue(evaluated);

                // A constant assigned value becomes the result of the whole assignment
                if (evaluated instanceof CtLiteral) {
                    // Example: in y = (x = 7) the inner assignment's result is the literal 7, so
                    // the enclosing assignment can also store 7 for y.
                    setLiteral((CtLiteral<?>) evaluated);
                }
                ctx = ctx.update(JavaLocalStore.of(write), value);
            }
        } else {
            super.visitCtAssignment(variableAssignment);
        }
    }

    /**
     * Prefix forms yield the new value, postfix forms yield the old one, and both store the new
     * value. Example: with x holding 5, ++x yields 6 and x++ yields 5, and each leaves 6 in the
     * context.
     */
    @Override
    public <T> void visitCtUnaryOperator(final CtUnaryOperator<T> operator) {
        // Operands that are not plain variable accesses, such as array elements, keep the
        // inherited behaviour.
        if (!(operator.getOperand() instanceof CtVariableAccess)) {
            super.visitCtUnaryOperator(operator);
            return;
        }
        final CtVariableAccess<?> access = (CtVariableAccess<?>) operator.getOperand();
        final CtElement eval = evaluate(access);

        // An operand with no known constant cannot be stepped, so the inherited evaluator handles
        // it and this method leaves the context unchanged.
        if (!(eval instanceof CtLiteral)) {
            super.visitCtUnaryOperator(operator);
            return;
        }
        final CtLiteral<?> literal = (CtLiteral<?>) eval;
        final Object value = literal.getValue();

        switch (operator.getKind()) {
            case PREDEC: {
                final Object dec = dec(value);
                // The new literal keeps the operand literal's type, so a byte operand yields a
                // byte literal.
                setLiteral(literal(dec, literal.getType()));
                ctx = ctx.update(JavaLocalStore.of(access), ConstantValue.of(dec));
                break;
            }
            case PREINC: {
                final Object inc = inc(value);
                setLiteral(literal(inc, literal.getType()));
                ctx = ctx.update(JavaLocalStore.of(access), ConstantValue.of(inc));
                break;
            }
            // Postfix forms return the operand literal itself as the result; only the stored value
            // moves.
            case POSTDEC:
                setLiteral(literal);
                ctx = ctx.update(JavaLocalStore.of(access), ConstantValue.of(dec(value)));
                break;
            case POSTINC:
                setLiteral(literal);
                ctx = ctx.update(JavaLocalStore.of(access), ConstantValue.of(inc(value)));
                break;
            // Other kinds, such as negation, logical not or bitwise complement, fall back to the
            // inherited evaluator.
            default:
                super.visitCtUnaryOperator(operator);
                break;
        }
    }

    @Override
    public void visitCtYieldStatement(final CtYieldStatement statement) {
        // Evaluates only the yielded expression, so its result and any context updates come from
        // that expression's visitor.
        statement.getExpression().accept(this);
    }

    /**
     * Routes through the inherited literal visitor, which makes the literal the current evaluation
     * result.
     */
    private void setLiteral(final CtLiteral<?> literal) {
        visitCtLiteral(literal);
    }

    /**
     * Converts an evaluation result to a context value: null gives undefined, a literal gives a
     * constant of its value, and any other element gives nac.
     */
    private static ConstantValue<Object> readValue(@Nullable final CtElement element) {
        if (element == null) {
            return ConstantValue.undefined();
        }
        if (element instanceof CtLiteral) {
            final CtLiteral<?> literal = (CtLiteral<?>) element;
            return ConstantValue.of(literal.getValue());
        }
        return ConstantValue.nac();
    }

    /**
     * Builds a fresh literal node holding the value and the given type; a null value is accepted.
     */
    private static CtLiteral<?> literal(@Nullable final Object value, final CtTypeReference<?> type) {
        final CtLiteralImpl<Object> lit = new CtLiteralImpl<>();
        lit.setValue(value);
        lit.setType(type);
        return lit;
    }

    /**
     * Adds one in the boxed value's own primitive type, so results wrap the Java way: byte 127
     * becomes -128, char 65535 becomes 0 and Integer.MAX_VALUE becomes Integer.MIN_VALUE.
     * Booleans, strings and other types raise IllegalArgumentException, and a null value fails at
     * getClass with NullPointerException.
     */
    private static Object inc(final Object value) {
        final Class<?> type = value.getClass();
        if (type == Integer.class) {
            return (int) value + 1;
        } else if (type == Long.class) {
            return (long) value + 1L;
        } else if (type == Byte.class) {
            // Byte, short and char arithmetic happens in int, so the cast back keeps the boxed
            // result in the operand's own type.
            return (byte) ((byte) value + 1);
        } else if (type == Short.class) {
            return (short) ((short) value + 1);
        } else if (type == Character.class) {
            return (char) ((char) value + 1);
        } else if (type == Double.class) {
            // Floating types add exactly one, so large values may not change: 16777216f + 1.0f is
            // still 16777216f.
            return (double) value + 1.0d;
        } else if (type == Float.class) {
            return (float) value + 1.0f;
        } else {
            throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    /**
     * Mirrors inc with subtraction: byte -128 becomes 127 and char 0 becomes 65535. Unsupported
     * and null values fail in the same way.
     */
    private static Object dec(final Object value) {
        final Class<?> type = value.getClass();
        if (type == Integer.class) {
            return (int) value - 1;
        } else if (type == Long.class) {
            return (long) value - 1L;
        } else if (type == Byte.class) {
            return (byte) ((byte) value - 1);
        } else if (type == Short.class) {
            return (short) ((short) value - 1);
        } else if (type == Character.class) {
            return (char) ((char) value - 1);
        } else if (type == Double.class) {
            return (double) value - 1.0d;
        } else if (type == Float.class) {
            return (float) value - 1.0f;
        } else {
            throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    /**
     * The inherited evaluation always evaluates both operands. A short-circuit operator may skip
     * its right operand, so its context is joined with the context before the operator.
     */
    @Override
    public <T> void visitCtBinaryOperator(final CtBinaryOperator<T> operator) {
        final ContextState<ConstantValue<Object>> before = ctx;
        super.visitCtBinaryOperator(operator);
        if (operator.getKind() == BinaryOperatorKind.AND || operator.getKind() == BinaryOperatorKind.OR) {
            ctx = ctx.join(before);
        }
    }

    /**
     * Records in metadata, across visits, which outcome the condition had, so a conditional seen
     * with both outcomes is treated as undecided from then on.
     */
    @Override
    public <T> void visitCtConditional(final CtConditional<T> conditional) {
        // Evaluate the condition
        final CtExpression<Boolean> condition = evaluate(conditional.getCondition());
        // Both branches are taken when an earlier visit stored an explicit null mark, or when the
        // condition did not fold to a literal; a missing key does not count as null.
        if (containsMetadataWithValue(conditional, null) || !(condition instanceof CtLiteral)) {
            evaluateBothBranchesOf(conditional);
            return;
        }

        final CtLiteral<?> literal = (CtLiteral<?>) condition;
        // A literal that is neither TRUE nor FALSE, such as null, leaves both flags false, which
        // records false and selects the else branch.
        final boolean isTrue = Boolean.TRUE.equals(literal.getValue());
        final boolean isFalse = Boolean.FALSE.equals(literal.getValue());

        // A previous visit with the opposite outcome marks the conditional as undecided
        if (isTrue && containsMetadataWithValue(conditional, false) ||
                isFalse && containsMetadataWithValue(conditional, true)) {
            // Example: a first visit with true stores true; a later visit with false stores null,
            // and every visit after that goes through evaluateBothBranchesOf.
            putMetaData(conditional, null);
        } else {
            // Records this outcome so that the next visit can detect a change.
            putMetaData(conditional, isTrue);
        }

        // Evaluate the appropriate expression based on the condition
        final CtExpression<T> evaluated = evaluate(isTrue ? conditional.getThenExpression() : conditional.getElseExpression());
        // Only a folded branch becomes the result of the whole conditional. Context updates made
        // inside the chosen branch stay in ctx, and the other branch is not evaluated at all.
        if (evaluated instanceof CtLiteral) {
            setLiteral((CtLiteral<?>) evaluated);
        }
    }

    /**
     * True only when the key is present and its stored value equals the argument, so asking for
     * null tells an explicit undecided mark apart from no mark at all.
     */
    private <T> boolean containsMetadataWithValue(final CtElement element, @Nullable final T value) {
        final Map<String, Object> metadata = element.getAllMetadata();
        return metadata.containsKey(EVALUATED_ELEMENT) && Objects.equals(metadata.get(EVALUATED_ELEMENT), value);
    }

    /**
     * Stores true, false or null on the AST node itself, so the mark is kept across evaluators and
     * across repeated evaluations of the same tree.
     */
    private <T> void putMetaData(final CtElement element, @Nullable final T value) {
        element.putMetadata(EVALUATED_ELEMENT, value);
    }

    /**
     * Marks the conditional undecided first, then evaluates each branch in a separate evaluator
     * that starts from the current context, and joins their final contexts into this one. No
     * literal result is set, even when both branches fold to the same value.
     */
    private void evaluateBothBranchesOf(final CtConditional<?> conditional) {
        putMetaData(conditional, null);

        final PropagatingEvaluator thenEval = new PropagatingEvaluator(ctx);
        thenEval.evaluate(conditional.getThenExpression());

        final PropagatingEvaluator elseEval = new PropagatingEvaluator(ctx);
        elseEval.evaluate(conditional.getElseExpression());

        ctx = thenEval.ctx().join(elseEval.ctx());
    }

    /**
     * Field reads reached through accept yield no literal here; only a direct visitCtVariableRead
     * call gets the inherited field evaluation.
     */
    @Override
    public <T> void visitCtFieldRead(final CtFieldRead<T> fieldRead) {
        // do not evaluate field access
    }

    @Override
    public <T> void visitCtFieldWrite(final CtFieldWrite<T> fieldWrite) {
        // do not evaluate field access
    }

    /**
     * Field declarations are skipped, so their initializers do not enter the context.
     */
    @Override
    public <T> void visitCtField(final CtField<T> f) {
        // do not evaluate field declarations
    }

    @Override
    public <T> void visitCtAnnotationFieldAccess(final CtAnnotationFieldAccess<T> annotationFieldAccess) {
        // do not evaluate annotation field access
    }

    @Override
    public <T, S> void visitCtSwitchExpression(final CtSwitchExpression<T, S> switchExpression) {
        // do not evaluate switch expressions
    }

    /**
     * Case bodies are not walked, so assignments inside a switch statement do not reach the
     * context through this evaluator.
     */
    @Override
    public <S> void visitCtSwitch(final CtSwitch<S> switchStatement) {
        // do not evaluate switch statements
    }

    /**
     * Arguments are not evaluated, so an increment or assignment inside a call argument does not
     * update the context.
     */
    @Override
    public <T> void visitCtInvocation(final CtInvocation<T> invocation) {
        // do not evaluate invocations
    }

    /**
     * The if statement and the blocks and loops below are not traversed, so only elements passed
     * to evaluate directly update the context, not ones nested in these statements.
     */
    @Override
    public void visitCtIf(final CtIf ifElement) {
        // do not evaluate if statements
    }

    @Override
    public <R> void visitCtBlock(final CtBlock<R> block) {
        // do not evaluate blocks
    }

    /**
     * Loop conditions and bodies are not evaluated, so a loop's updates to locals do not reach the
     * context from here.
     */
    @Override
    public void visitCtDo(final CtDo doLoop) {
        // do not evaluate loops
    }

    @Override
    public void visitCtFor(final CtFor forLoop) {
        // do not evaluate loops
    }

    @Override
    public <T> void visitCtCatchVariable(final CtCatchVariable<T> catchVariable) {
        // do not evaluate catch variables
    }

    /**
     * The returned expression is not evaluated, so a return statement produces no result.
     */
    @Override
    public <R> void visitCtReturn(final CtReturn<R> returnStatement) {
        // do not evaluate return statements
    }

    /**
     * Neither the lock expression nor the body is visited.
     */
    @Override
    public void visitCtSynchronized(final CtSynchronized synchro) {
        // do not evaluate synchronization
    }

    /**
     * The thrown expression is not evaluated.
     */
    @Override
    public void visitCtThrow(final CtThrow throwStatement) {
        // do not evaluate throw statements
    }

    @Override
    public void visitCtCatch(final CtCatch catchBlock) {
        // do not evaluate catch statements
    }

    @Override
    public void visitCtWhile(final CtWhile whileLoop) {
        // do not evaluate loops
    }

    @Override
    public <A extends Annotation> void visitCtAnnotationType(final CtAnnotationType<A> annotationType) {
        // do not evaluate annotations
    }

    /**
     * Annotation values are not folded.
     */
    @Override
    public <A extends Annotation> void visitCtAnnotation(final CtAnnotation<A> annotation) {
        // do not evaluate annotations
    }

    /**
     * Initializer blocks are not run against the context.
     */
    @Override
    public void visitCtAnonymousExecutable(final CtAnonymousExecutable anonymousExec) {
        // do not evaluate anonymous blocks
    }

    @Override
    public void visitCtBreak(final CtBreak breakStatement) {
        // no need for evaluation
    }

    @Override
    public <S> void visitCtCase(final CtCase<S> caseStatement) {
        // do not evaluate cases
    }

    /**
     * Type and method declarations are not descended into, so code in their bodies, including
     * local classes, does not affect the context.
     */
    @Override
    public <T> void visitCtClass(final CtClass<T> ctClass) {
        // do not evaluate classes
    }

    @Override
    public void visitCtTypeParameter(final CtTypeParameter typeParameter) {
        // do not evaluate type parameters
    }

    @Override
    public <T> void visitCtConstructor(final CtConstructor<T> c) {
        // do not evaluate constructors
    }

    @Override
    public void visitCtContinue(final CtContinue continueStatement) {
        // do not evaluate continue statements
    }

    @Override
    public <T> void visitCtExecutableReference(final CtExecutableReference<T> reference) {
        // do not evaluate executable references
    }

    @Override
    public void visitCtForEach(final CtForEach foreach) {
        // do not evaluate for-each loops
    }

    @Override
    public <T> void visitCtInterface(final CtInterface<T> ctInterface) {
        // do not evaluate interfaces
    }

    @Override
    public <T> void visitCtMethod(final CtMethod<T> m) {
        // do not evaluate methods
    }

    @Override
    public <T> void visitCtAnnotationMethod(final CtAnnotationMethod<T> annotationMethod) {
        // do not evaluate annotation methods
    }

    /**
     * Array dimensions and initializer elements are not evaluated.
     */
    @Override
    public <T> void visitCtNewArray(final CtNewArray<T> newArray) {
        // do not evaluate array creation
    }

    /**
     * Constructor arguments are not evaluated, as with method calls.
     */
    @Override
    public <T> void visitCtConstructorCall(final CtConstructorCall<T> ctConstructorCall) {
        // do not evaluate constructor calls
    }

    @Override
    public <T> void visitCtNewClass(final CtNewClass<T> newClass) {
        // do not evaluate class creation
    }

    /**
     * Lambda bodies are not evaluated, so nothing inside them is applied to the context.
     */
    @Override
    public <T> void visitCtLambda(final CtLambda<T> lambda) {
        // do not evaluate lambda expressions
    }

    @Override
    public <T, E extends CtExpression<?>> void visitCtExecutableReferenceExpression(
            final CtExecutableReferenceExpression<T, E> expression) {
        // do not evaluate executable reference expressions
    }

    /**
     * Compound assignments produce no result here.
     */
    @Override
    public <T, A extends T> void visitCtOperatorAssignment(final CtOperatorAssignment<T, A> assignment) {
        // do not evaluate operator assignments
    }

    @Override
    public void visitCtPackage(final CtPackage ctPackage) {
        // do not evaluate packages
    }

    @Override
    public void visitCtPackageReference(final CtPackageReference reference) {
        // do not evaluate package references
    }

    /**
     * Parameters get no context entry from this visitor; a read of a parameter folds only if the
     * context already holds a constant for it.
     */
    @Override
    public <T> void visitCtParameter(final CtParameter<T> parameter) {
        // do not evaluate parameters
    }

    @Override
    public <T> void visitCtParameterReference(final CtParameterReference<T> reference) {
        // do not evaluate parameter references
    }

    @Override
    public <R> void visitCtStatementList(final CtStatementList statements) {
        // do not evaluate statement list
    }

    @Override
    public void visitCtTry(final CtTry tryBlock) {
        // do not evaluate try statements
    }

    /**
     * The resources, the body, the catch blocks and the finally block are not visited.
     */
    @Override
    public void visitCtTryWithResource(final CtTryWithResource tryWithResource) {
        // do not evaluate try-with-resources statements
    }

    @Override
    public void visitCtTypeParameterReference(final CtTypeParameterReference ref) {
        // do not evaluate type references
    }

    @Override
    public void visitCtWildcardReference(final CtWildcardReference wildcardReference) {
        // do not evaluate type references
    }

    @Override
    public <T> void visitCtIntersectionTypeReference(final CtIntersectionTypeReference<T> reference) {
        // do not evaluate type references
    }

    /**
     * Type references carry no value to fold.
     */
    @Override
    public <T> void visitCtTypeReference(final CtTypeReference<T> reference) {
        // do not evaluate type references
    }

    /**
     * A type access, such as the qualifier of a static member, yields no literal.
     */
    @Override
    public <T> void visitCtTypeAccess(final CtTypeAccess<T> typeAccess) {
        // do not evaluate type access
    }

    @Override
    public <T> void visitCtCodeSnippetExpression(final CtCodeSnippetExpression<T> expression) {
        // do not evaluate code snippets
    }

    /**
     * Snippet text is not evaluated.
     */
    @Override
    public void visitCtCodeSnippetStatement(final CtCodeSnippetStatement statement) {
        // do not evaluate code snippets
    }

    @Override
    public <T> void visitCtUnboundVariableReference(final CtUnboundVariableReference<T> reference) {
        // cannot evaluate unbound variable
    }

    @Override
    public <T> void visitCtSuperAccess(final CtSuperAccess<T> f) {
        // do not evaluate super access
    }

    /**
     * The empty visitors from here to the end cover comments, imports, modules, package
     * declarations, patterns and records; visiting them changes neither the result nor the
     * context.
     */
    @Override
    public void visitCtComment(final CtComment comment) {
    }

    @Override
    public void visitCtJavaDoc(final CtJavaDoc javaDoc) {
    }

    @Override
    public void visitCtJavaDocTag(final CtJavaDocTag docTag) {
    }

    @Override
    public void visitCtImport(final CtImport ctImport) {
    }

    @Override
    public void visitCtModule(final CtModule module) {
    }

    @Override
    public void visitCtModuleReference(final CtModuleReference moduleReference) {
    }

    @Override
    public void visitCtPackageExport(final CtPackageExport moduleExport) {
    }

    @Override
    public void visitCtModuleRequirement(final CtModuleRequirement moduleRequirement) {
    }

    @Override
    public void visitCtProvidedService(final CtProvidedService moduleProvidedService) {
    }

    @Override
    public void visitCtUsedService(final CtUsedService usedService) {
    }

    @Override
    public void visitCtCompilationUnit(final CtCompilationUnit compilationUnit) {
    }

    @Override
    public void visitCtPackageDeclaration(final CtPackageDeclaration packageDeclaration) {
    }

    @Override
    public void visitCtTypeMemberWildcardImportReference(final CtTypeMemberWildcardImportReference wildcardReference) {
    }

    /**
     * An instanceof type pattern introduces a binding, but no context entry is made for it.
     */
    @Override
    public void visitCtTypePattern(final CtTypePattern pattern) {
    }

    /**
     * Record declarations, like classes, are not descended into.
     */
    @Override
    public void visitCtRecord(final CtRecord recordType) {
    }

    @Override
    public void visitCtRecordComponent(final CtRecordComponent recordType) {
    }

    @Override
    public void visitCtReceiverParameter(final CtReceiverParameter receiverParameter) {
    }
}
