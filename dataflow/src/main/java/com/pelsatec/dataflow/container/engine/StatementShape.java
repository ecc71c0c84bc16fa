/*
 * Turns one control-flow node into a small value object naming what its statement binds and what
 * it evaluates. of dispatches on the node kind: branch nodes go to branch, statement nodes go to
 * statement, catch nodes become a Declare without an initializer, and marker kinds become Opaque.
 * branch and statement inspect the element's type and, through isParentInitialized and getParent,
 * its surrounding construct. That way a conditional's arms and condition, a for-each header and
 * case labels each get one shape. nestedCondition and conditionalArm serve only those two helpers.
 */
package com.pelsatec.dataflow.container.engine;

import fr.inria.controlflow.ControlFlowNode;

import org.jspecify.annotations.Nullable;

import spoon.reflect.code.CtAssert;
import spoon.reflect.code.CtAssignment;
import spoon.reflect.code.CtCase;
import spoon.reflect.code.CtCatchVariable;
import spoon.reflect.code.CtConditional;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtForEach;
import spoon.reflect.code.CtLocalVariable;
import spoon.reflect.code.CtOperatorAssignment;
import spoon.reflect.code.CtReturn;
import spoon.reflect.code.CtStatement;
import spoon.reflect.code.CtThrow;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtVariable;

/**
 * The statement-level "shape" of a control-flow node, destructured into the parts analyses
 * care about: which slot a statement writes and which expression it evaluates. Transfers build
 * their semantics over this instead of calling {@link ControlFlowNode#getKind()} and casting
 * {@link ControlFlowNode#getStatement()} themselves.
 *
 * <p>{@link #of} falls back to {@link Opaque} for structural markers and anything it cannot name,
 * so a transfer {@code switch}es on the shape instead of repeating the cast plumbing.
 */
public abstract class StatementShape {
    /**
     * Private constructor: only the nested shape classes can extend this type, so a transfer
     * dispatching on them meets a closed set of nine forms.
     */
    private StatementShape() {
    }

    /**
     * A declaration: {@code variable} becomes defined, bound to {@code initializer} when the
     * declaration carries one (a {@code catch} variable or an uninitialised local has none).
     */
    public static final class Declare extends StatementShape {
        private final CtVariable<?> variable;
        /**
         * Null for a catch variable or a local declared without a value. For an arm of a
         * conditional initializer it holds that arm, not the whole conditional.
         */
        private final @Nullable CtExpression<?> initializer;

        /** Creates a declaration of {@code variable} with an optional {@code initializer}. */
        public Declare(CtVariable<?> variable, @Nullable CtExpression<?> initializer) {
            this.variable = variable;
            this.initializer = initializer;
        }

        /** The declared variable. */
        public CtVariable<?> variable() {
            return variable;
        }

        /** The declaration's initializer, or {@code null} when it declares without one. */
        public @Nullable CtExpression<?> initializer() {
            return initializer;
        }
    }

    /** A plain assignment: {@code target} receives {@code value} as an ordinary write. */
    public static final class Assign extends StatementShape {
        private final CtExpression<?> target;
        /**
         * When built from a conditional arm, this is the arm alone, e.g. 1 in r = c ? 1 : 2.
         */
        private final CtExpression<?> value;

        /** Creates an assignment writing {@code value} to {@code target}. */
        public Assign(CtExpression<?> target, CtExpression<?> value) {
            this.target = target;
            this.value = value;
        }

        /** The location being written. */
        public CtExpression<?> target() {
            return target;
        }

        /** The expression assigned to the target. */
        public CtExpression<?> value() {
            return value;
        }
    }

    /**
     * A compound assignment ({@code target op= value}): a read of the target plus {@code value},
     * written back into the target.
     */
    public static final class CompoundAssign extends StatementShape {
        private final CtExpression<?> target;
        /**
         * Only the right operand is kept; the operator itself is not part of the shape.
         */
        private final CtExpression<?> value;

        /** Creates a compound assignment applying {@code value} to {@code target}. */
        public CompoundAssign(CtExpression<?> target, CtExpression<?> value) {
            this.target = target;
            this.value = value;
        }

        /** The location read and then written. */
        public CtExpression<?> target() {
            return target;
        }

        /** The operand applied to the target. */
        public CtExpression<?> value() {
            return value;
        }
    }

    /** An enhanced-for header: {@code variable} is defined as an element of {@code iterable}. */
    public static final class ForEachHeader extends StatementShape {
        /**
         * Bound here rather than at the variable's own node, which statement() maps to Opaque.
         */
        private final CtLocalVariable<?> variable;
        private final CtExpression<?> iterable;

        /** Creates a header binding {@code variable} over {@code iterable}. */
        public ForEachHeader(CtLocalVariable<?> variable, CtExpression<?> iterable) {
            this.variable = variable;
            this.iterable = iterable;
        }

        /** The element variable bound each iteration. */
        public CtLocalVariable<?> variable() {
            return variable;
        }

        /** The collection being iterated. */
        public CtExpression<?> iterable() {
            return iterable;
        }
    }

    /**
     * Pure evaluation of {@code expression} (a branch condition, an assert, or a conditional arm
     * not bound to one slot); {@code expression} is {@code null} when no condition could be found.
     */
    public static final class Control extends StatementShape {
        /**
         * Null when a branch node has no element, or when nestedCondition found no matching
         * successor.
         */
        private final @Nullable CtExpression<?> expression;

        /** Creates a control shape evaluating {@code expression} (possibly {@code null}). */
        public Control(@Nullable CtExpression<?> expression) {
            this.expression = expression;
        }

        /** The evaluated expression, or {@code null} when none was found. */
        public @Nullable CtExpression<?> expression() {
            return expression;
        }
    }

    /** A {@code return} statement with its {@code value}. */
    public static final class Return extends StatementShape {
        private final CtExpression<?> value;

        /** Creates a return shape carrying the returned {@code value}. */
        public Return(CtExpression<?> value) {
            this.value = value;
        }

        /** The returned expression. */
        public CtExpression<?> value() {
            return value;
        }
    }

    /** A {@code throw} statement with its thrown {@code value}. */
    public static final class Throw extends StatementShape {
        private final CtExpression<?> value;

        /** Creates a throw shape carrying the thrown {@code value}. */
        public Throw(CtExpression<?> value) {
            this.value = value;
        }

        /** The thrown expression. */
        public CtExpression<?> value() {
            return value;
        }
    }

    /** Evaluation of {@code expression} for effect only. */
    public static final class Expression extends StatementShape {
        private final CtExpression<?> expression;

        /** Creates an expression shape evaluating {@code expression} for effect. */
        public Expression(CtExpression<?> expression) {
            this.expression = expression;
        }

        /** The evaluated expression. */
        public CtExpression<?> expression() {
            return expression;
        }
    }

    /** An opaque node: structural markers and unmodelled forms. */
    public static final class Opaque extends StatementShape {
        /**
         * Kept so a transfer can still look at the raw node's kind or statement.
         */
        private final ControlFlowNode node;

        /** Creates an opaque shape for {@code node}. */
        public Opaque(ControlFlowNode node) {
            this.node = node;
        }

        /** The underlying control-flow node. */
        public ControlFlowNode node() {
            return node;
        }
    }

    /** Names a shape form no analysis declared how to transfer. */
    public static IllegalArgumentException unhandled(StatementShape shape) {
        // Returns rather than throws, so a caller writes throw StatementShape.unhandled(shape) and
        // the compiler treats that path as ending.
        return new IllegalArgumentException("unhandled statement shape " + shape);
    }

    /** Destructures {@code node} into its {@link StatementShape}. */
    public static StatementShape of(ControlFlowNode node) {
        CtElement element = node.getStatement();
        // The switch has no default, so any node kind not listed here leaves it and reaches the
        // throw below.
        switch (node.getKind()) {
            case BRANCH:
                return branch(node, element);
            case STATEMENT:
                return statement(node, element);
            case CATCH:
                // A catch node holding anything but its catch variable is treated as a marker.
                return element instanceof CtCatchVariable
                        ? new Declare((CtCatchVariable<?>) element, null)
                        : new Opaque(node);
            case BEGIN:
            case EXIT:
            case BLOCK_BEGIN:
            case BLOCK_END:
            case CONVERGE:
            case TRY:
            case STATEMENT_END:
            case EXPRESSION:
            case FINALLY:
                return new Opaque(node);
        }
        throw new IllegalArgumentException("unknown node kind " + node.getKind());
    }

    /** Shapes a branch node (the condition evaluation). */
    private static StatementShape branch(ControlFlowNode node, @Nullable CtElement element) {
        // A branch node with no element still yields a Control, with a null expression, rather
        // than an Opaque.
        if (element == null) {
            return new Control(null);
        }
        // For a declaration whose initializer is a conditional, e.g. int x = c ? a : b, only the
        // condition c is evaluated at the branch. The arms are shaped at their own nodes through
        // conditionalArm.
        if (element instanceof CtLocalVariable
                && ((CtLocalVariable<?>) element).getAssignment() instanceof CtConditional) {
            return new Control(((CtConditional<?>) ((CtLocalVariable<?>) element).getAssignment()).getCondition());
        }
        // Tested before the generic expression case below: a Spoon assignment is itself an
        // expression, so it would otherwise become a Control over the whole write.
        if (element instanceof CtAssignment
                && ((CtAssignment<?, ?>) element).getAssignment() instanceof CtConditional) {
            return new Control(((CtConditional<?>) ((CtAssignment<?, ?>) element).getAssignment()).getCondition());
        }
        if (element instanceof CtConditional) {
            // The branch node targets the conditional itself: the condition is taken from the
            // successor node that targets a nested conditional.
            return new Control(nestedCondition(node, (CtConditional<?>) element));
        }
        if (element instanceof CtExpression) {
            CtExpression<?> expression = (CtExpression<?>) element;
            // An enhanced-for branch (`for (T v : expr)`) targets the iterated expression, not
            // the loop; recover the header so the body binds the element variable.
            if (expression.getParent() instanceof CtForEach
                    && ((CtForEach) expression.getParent()).getExpression() == expression) {
                // The identity check above limits this to the loop's iterated expression itself,
                // e.g. items in for (T v : items), and not some other child of the loop.
                return new ForEachHeader(((CtForEach) expression.getParent()).getVariable(), expression);
            }
            return new Control(expression);
        }
        // Any other element stays unmodelled, e.g. a local variable whose initializer is not a
        // conditional.
        return new Opaque(node);
    }

    /** Shapes the whole node of a non-branch statement node. */
    private static StatementShape statement(ControlFlowNode node, @Nullable CtElement element) {
        if (element == null) {
            return new Opaque(node);
        }
        // getParent is consulted only after isParentInitialized, so a detached element skips the
        // parent-based cases and is shaped by its own type below.
        if (element.isParentInitialized()) {
            CtElement parent = element.getParent();
            // A `case` label is not modelled as an evaluation.
            if (parent instanceof CtCase) {
                CtCase<?> caseStatement = (CtCase<?>) parent;
                // Only the case's label expressions match, compared by identity. Statements in the
                // case body fall through to the checks below.
                if (caseStatement.getCaseExpressions().stream().anyMatch(e -> e == element)) {
                    return new Opaque(node);
                }
            }
            // The loop variable is bound by the enhanced-for header instead.
            if (parent instanceof CtForEach && element instanceof CtLocalVariable) {
                return new Opaque(node);
            }
            // Under a `c ? x : y` the value flows into the enclosing declaration/write, while
            // the condition is evaluated by the branch node.
            if (parent instanceof CtConditional && element instanceof CtExpression) {
                // E.g. for int r = c ? 1 : 2 the arm 1 yields Declare(r, 1) instead of being
                // shaped by its own type.
                return conditionalArm((CtExpression<?>) element);
            }
        }
        if (element instanceof CtLocalVariable) {
            CtLocalVariable<?> local = (CtLocalVariable<?>) element;
            // The initializer is null for a declaration without one, e.g. int x;.
            return new Declare(local, local.getAssignment());
        }
        // Checked before CtAssignment because in Spoon a compound assignment is also a
        // CtAssignment. In the other order, x += 1 would become a plain Assign.
        if (element instanceof CtOperatorAssignment) {
            CtOperatorAssignment<?, ?> operator = (CtOperatorAssignment<?, ?>) element;
            return new CompoundAssign(operator.getAssigned(), operator.getAssignment());
        }
        if (element instanceof CtAssignment) {
            CtAssignment<?, ?> assignment = (CtAssignment<?, ?>) element;
            return new Assign(assignment.getAssigned(), assignment.getAssignment());
        }
        if (element instanceof CtAssert) {
            // An assert only evaluates its condition; it binds no slot.
            return new Control(((CtAssert<?>) element).getAssertExpression());
        }
        if (element instanceof CtReturn) {
            return new Return(((CtReturn<?>) element).getReturnedExpression());
        }
        if (element instanceof CtThrow) {
            return new Throw(((CtThrow) element).getThrownExpression());
        }
        // Covers expressions written as statements, such as a method call foo(); or i++, which run
        // for effect.
        if (element instanceof CtStatement && element instanceof CtExpression) {
            return new Expression((CtExpression<?>) element);
        }
        // Anything else is left unmodelled.
        return new Opaque(node);
    }

    /** The condition of a nested {@code cond ? …} reached through one of the node's successors. */
    private static @Nullable CtExpression<?> nestedCondition(ControlFlowNode node, CtConditional<?> enclosing) {
        // Successors are scanned in the order next() returns them, and the first match wins. If
        // none matches, the result is null.
        for (ControlFlowNode next : node.next()) {
            CtElement held = next.getStatement();
            // Case one: the successor holds a conditional nested directly in the enclosing one.
            // For a ? (b ? x : y) : z, the successor holding b ? x : y gives b.
            if (held instanceof CtConditional && held.getParent() == enclosing) {
                return ((CtConditional<?>) held).getCondition();
            }
            // Case two: the successor holds an element one level below such a nested conditional.
            // The nested conditional is then its parent and the enclosing one its grandparent.
            if (held != null && held.isParentInitialized()
                    && held.getParent() instanceof CtConditional
                    && held.getParent().getParent() == enclosing) {
                return ((CtConditional<?>) held.getParent()).getCondition();
            }
        }
        return null;
    }

    /** Shapes an arm of a conditional by what the whole conditional feeds, condition excluded. */
    private static StatementShape conditionalArm(CtExpression<?> arm) {
        // Starts from the arm's immediate parent, which statement() has already checked to be a
        // conditional.
        CtElement holder = arm.getParent();
        // Nested conditionals share one control decision; the outermost assignment/variable is
        // where the value lands.
        while (holder instanceof CtConditional && holder.isParentInitialized()) {
            holder = holder.getParent();
        }
        if (holder instanceof CtLocalVariable) {
            return new Declare((CtLocalVariable<?>) holder, arm);
        }
        if (holder instanceof CtOperatorAssignment) {
            return new CompoundAssign(((CtOperatorAssignment<?, ?>) holder).getAssigned(), arm);
        }
        if (holder instanceof CtAssignment) {
            // The assignment's target is kept, and the arm takes the place of the whole right-hand
            // side.
            return new Assign(((CtAssignment<?, ?>) holder).getAssigned(), arm);
        }
        // Arguments, returns: the value is consumed, not bound to one slot.
        return new Control(arm);
    }
}
