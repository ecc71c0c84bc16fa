/*
 * Computes, for one executable, a forward dataflow analysis of what values flow into container and
 * array allocations. Each control-flow node is classified by StatementShape, and its expressions
 * are evaluated in source order by eval. Evaluation threads an immutable Store, which holds facts
 * for variables plus heap contents for each allocation site, and returns an Eval pair of the new
 * store and the expression's value fact. Calls matched in the RuleTable read or change the
 * contents of every site their target may point to, through the Containers operations. Unmatched
 * calls, field writes and variables captured by lambdas or anonymous classes instead make every
 * reachable allocation escape, which resets its contents to unknown.
 */
package com.pelsatec.dataflow.container.analysis;

import com.pelsatec.dataflow.base.ContextState;
import com.pelsatec.dataflow.container.domain.ContainerValue;
import com.pelsatec.dataflow.container.domain.Containers;
import com.pelsatec.dataflow.container.domain.Origin;
import com.pelsatec.dataflow.container.domain.Shape;
import com.pelsatec.dataflow.container.domain.Shapes;
import com.pelsatec.dataflow.container.domain.ValueFact;
import com.pelsatec.dataflow.container.engine.Analysis;
import com.pelsatec.dataflow.container.engine.Captures;
import com.pelsatec.dataflow.container.engine.Direction;
import com.pelsatec.dataflow.container.engine.Evaluating;
import com.pelsatec.dataflow.container.engine.StatementShape;
import com.pelsatec.dataflow.container.state.AllocSite;
import com.pelsatec.dataflow.container.state.AllocSites;
import com.pelsatec.dataflow.container.state.Cell;
import com.pelsatec.dataflow.container.state.Scope;
import com.pelsatec.dataflow.container.state.Store;
import com.pelsatec.dataflow.container.state.Var;
import com.pelsatec.dataflow.container.state.Vars;
import com.pelsatec.dataflow.container.summary.Operand;
import com.pelsatec.dataflow.container.summary.Rule;
import com.pelsatec.dataflow.container.summary.RuleTable;

import fr.inria.controlflow.ControlFlowNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import spoon.reflect.code.BinaryOperatorKind;
import spoon.reflect.code.CtArrayRead;
import spoon.reflect.code.CtArrayWrite;
import spoon.reflect.code.CtAssignment;
import spoon.reflect.code.CtBinaryOperator;
import spoon.reflect.code.CtCase;
import spoon.reflect.code.CtConditional;
import spoon.reflect.code.CtConstructorCall;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtFieldAccess;
import spoon.reflect.code.CtFieldWrite;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.code.CtLambda;
import spoon.reflect.code.CtLiteral;
import spoon.reflect.code.CtNewArray;
import spoon.reflect.code.CtNewClass;
import spoon.reflect.code.CtOperatorAssignment;
import spoon.reflect.code.CtStatement;
import spoon.reflect.code.CtSwitchExpression;
import spoon.reflect.code.CtTypeAccess;
import spoon.reflect.code.CtUnaryOperator;
import spoon.reflect.code.CtVariableRead;
import spoon.reflect.code.CtVariableWrite;
import spoon.reflect.code.CtYieldStatement;
import spoon.reflect.code.UnaryOperatorKind;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.declaration.CtParameter;
import spoon.reflect.declaration.CtVariable;
import spoon.reflect.reference.CtCatchVariableReference;
import spoon.reflect.visitor.filter.TypeFilter;

/**
 * Holds only fields fixed at construction and reads and writes nothing but the Store passed in, so
 * one instance can evaluate many nodes. capturing gives a copy that also reports each evaluated
 * expression's value.
 */
@SuppressWarnings("PMD.CouplingBetweenObjects")
public final class ContentAnalysis implements Evaluating<Cell<ValueFact, ContainerValue>, ValueFact> {

    /**
     * The executable under analysis; only its parameters are read, to seed the boundary state.
     */
    private final CtExecutable<?> executable;
    private final RuleTable rules;
    /**
     * Container operations used to read and update heap contents; taken from the options.
     */
    private final Containers ops;
    /**
     * Maps AST elements to allocation sites and variables; the copy made by capturing shares these
     * mappings.
     */
    private final AllocSites sites;
    private final Vars vars;
    /**
     * Receives the value of every evaluated non-null expression; the public constructor installs
     * Captures.none().
     */
    private final Captures<ValueFact> captures;

    public ContentAnalysis(
        final CtExecutable<?> executable,
        final RuleTable rules,
        final ContentOptions options,
        final Scope scope
    ) {
        this.executable = executable;
        this.rules = rules;
        this.ops = options.containers();
        this.sites = scope.sites();
        this.vars = scope.vars();
        this.captures = Captures.none();
    }

    /**
     * Shares every collaborator with the original and replaces only the capture sink.
     */
    private ContentAnalysis(final ContentAnalysis original, final Captures<ValueFact> captures) {
        this.executable = original.executable;
        this.rules = original.rules;
        this.ops = original.ops;
        this.sites = original.sites;
        this.vars = original.vars;
        this.captures = captures;
    }

    @Override
    public Analysis<Cell<ValueFact, ContainerValue>> capturing(final Captures<ValueFact> into) {
        // Returns a new instance, so the receiver keeps its own sink.
        return new ContentAnalysis(this, into);
    }

    @Override
    public Direction direction() {
        return Direction.FORWARD;
    }

    @Override
    public ContextState<Cell<ValueFact, ContainerValue>> boundary() {
        // The UNKNOWN site is given unknown contents so it is bound in the entry state. Each
        // parameter then gets its own site with unknown contents, and the parameter variable
        // points to that site.
        Store<ValueFact, ContainerValue> store = Store.<ValueFact, ContainerValue>empty()
            .withHeap(AllocSite.UNKNOWN, ContainerValue.UNKNOWN);

        for (final CtParameter<?> parameter : this.executable.getParameters()) {
            final AllocSite site = this.sites.of(parameter);
            store = store.withHeap(site, ContainerValue.UNKNOWN)
                .withVar(this.vars.ofDeclaration(parameter), ValueFact.pointer(site));
        }

        return store.state();
    }

    /**
     * An unbound variable reads as BOTTOM, which is the case for a local declared without an
     * initializer.
     */
    private static ValueFact valueOf(final Store<ValueFact, ContainerValue> store, final Var variable) {
        return store.valueOf(variable, ValueFact.BOTTOM);
    }

    /**
     * A site with no heap entry reads as BOTTOM contents.
     */
    private static ContainerValue contentsOf(final Store<ValueFact, ContainerValue> store, final AllocSite site) {
        return store.contentsOf(site, ContainerValue.BOTTOM);
    }

    @Override
    public ContextState<Cell<ValueFact, ContainerValue>> apply(
        final ContextState<Cell<ValueFact, ContainerValue>> in,
        final ControlFlowNode node
    ) {
        // Wraps the context state in a Store, runs transfer and unwraps the result.
        return this.transfer(node, Store.of(in)).state();
    }

    public Store<ValueFact, ContainerValue> transfer(
        final ControlFlowNode node,
        final Store<ValueFact, ContainerValue> in
    ) {
        // A declaration without an initializer returns the store unchanged, so the variable stays
        // unbound. An unclassified shape throws rather than passing the state through silently.
        final StatementShape shape = StatementShape.of(node);
        if (shape instanceof StatementShape.Declare) {
            final StatementShape.Declare declare = (StatementShape.Declare) shape;
            if (declare.initializer() == null) {
                return in;
            }
            final Eval value = this.eval(declare.initializer(), in);
            return value.state().withVar(this.vars.ofDeclaration(declare.variable()), value.value());
        }
        if (shape instanceof StatementShape.CompoundAssign) {
            final StatementShape.CompoundAssign compound = (StatementShape.CompoundAssign) shape;
            // The right-hand side is evaluated only for its effects. The target receives ANY with
            // no source expression, because the operator computes the new value rather than
            // copying it.
            final Eval added = this.eval(compound.value(), in);
            return this.store(compound.target(), ValueFact.ANY, null, added.state());
        }
        if (shape instanceof StatementShape.Assign) {
            final StatementShape.Assign assign = (StatementShape.Assign) shape;
            final Eval assigned = this.eval(assign.value(), in);
            return this.store(assign.target(), assigned.value(), assign.value(), assigned.state());
        }
        if (shape instanceof StatementShape.ForEachHeader) {
            final StatementShape.ForEachHeader header = (StatementShape.ForEachHeader) shape;
            // Binds the loop variable to what the iterated collection may hold.
            return this.forEach(header.variable(), header.iterable(), in);
        }
        if (shape instanceof StatementShape.Control) {
            // Conditions, returns, throws and expression statements keep only the side effects;
            // the value is dropped.
            return this.eval(((StatementShape.Control) shape).expression(), in).state();
        }
        if (shape instanceof StatementShape.Return) {
            return this.eval(((StatementShape.Return) shape).value(), in).state();
        }
        if (shape instanceof StatementShape.Throw) {
            return this.eval(((StatementShape.Throw) shape).value(), in).state();
        }
        if (shape instanceof StatementShape.Expression) {
            return this.eval(((StatementShape.Expression) shape).expression(), in).state();
        }
        if (shape instanceof StatementShape.Opaque) {
            // Opaque statements change nothing in the store.
            return in;
        }
        throw StatementShape.unhandled(shape);
    }

    private Store<ValueFact, ContainerValue> forEach(
        final CtVariable<?> variable,
        final CtExpression<?> iterable,
        final Store<ValueFact, ContainerValue> in
    ) {
        // The element fact is the join of readAny over every site the collection may point to. For
        // example, a collection pointing to two sites yields the join of both sites' elements.
        final Eval collection = this.eval(iterable, in);
        ValueFact element = ValueFact.BOTTOM;
        for (final AllocSite site : collection.value().pointsTo()) {
            element = element.join(this.ops.readAny(contentsOf(collection.state(), site)));
        }
        // With no site at all the collection is untracked, so the element is UNTRACED rather than
        // BOTTOM.
        if (collection.value().pointsTo().isEmpty()) {
            element = ValueFact.UNTRACED;
        }
        return collection.state().withVar(this.vars.ofDeclaration(variable), element);
    }

    public Eval eval(final CtExpression<?> expression, final Store<ValueFact, ContainerValue> in) {
        // A missing expression, such as an empty return or a switch arm with no value, yields
        // BOTTOM and is not recorded.
        if (expression == null) {
            return new Eval(in, ValueFact.BOTTOM);
        }
        final Eval result = this.evalNode(expression, in);
        // Recording after evalNode means nested subexpressions, which also pass through eval, are
        // recorded before their parent.
        this.captures.record(expression, result.value());
        return result;
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    private Eval evalNode(final CtExpression<?> expression, final Store<ValueFact, ContainerValue> in) {
        if (expression instanceof CtLiteral) {
            // Literals keep their value as a constant fact; a type access, such as a static call's
            // target, has no value.
            return new Eval(in, ValueFact.constant(((CtLiteral<?>) expression).getValue()));
        }
        if (expression instanceof CtTypeAccess) {
            return new Eval(in, ValueFact.BOTTOM);
        }
        if (expression instanceof CtFieldAccess) {
            // Field contents are not tracked, so every field read is UNKNOWN.
            return new Eval(in, ValueFact.UNKNOWN);
        }
        if (expression instanceof CtArrayRead) {
            return this.arrayRead((CtArrayRead<?>) expression, in);
        }
        if (expression instanceof CtVariableRead) {
            return new Eval(in, this.variableValue((CtVariableRead<?>) expression, in));
        }
        if (expression instanceof CtNewClass) {
            final CtNewClass<?> anonymous = (CtNewClass<?>) expression;
            // Arguments are evaluated first, then every outer variable the class body reads
            // escapes. No site is placed, so the result points nowhere known.
            return new Eval(this.capture(anonymous, this.evalArgs(anonymous.getArguments(), in).state), ValueFact.UNKNOWN);
        }
        if (expression instanceof CtLambda) {
            return new Eval(this.capture(expression, in), ValueFact.UNKNOWN);
        }
        if (expression instanceof CtConstructorCall) {
            return this.allocate((CtConstructorCall<?>) expression, in);
        }
        if (expression instanceof CtNewArray) {
            return this.allocateArray((CtNewArray<?>) expression, in);
        }
        if (expression instanceof CtInvocation) {
            return this.invoke((CtInvocation<?>) expression, in);
        }
        if (expression instanceof CtBinaryOperator) {
            final CtBinaryOperator<?> operator = (CtBinaryOperator<?>) expression;
            // The right operand is evaluated on the left operand's state. A short-circuit
            // operator may skip it, so its state is joined with the left one. The result is ANY.
            final Eval left = this.eval(operator.getLeftHandOperand(), in);
            final Eval right = this.eval(operator.getRightHandOperand(), left.state());
            final boolean shortCircuit = operator.getKind() == BinaryOperatorKind.AND || operator.getKind() == BinaryOperatorKind.OR;
            return new Eval(shortCircuit ? right.state().join(left.state()) : right.state(), ValueFact.ANY);
        }
        if (expression instanceof CtOperatorAssignment) {
            final CtOperatorAssignment<?, ?> compound = (CtOperatorAssignment<?, ?>) expression;
            // Same handling as the compound-assignment statement; the expression's own value is
            // ANY.
            final Eval added = this.eval(compound.getAssignment(), in);
            return new Eval(this.store(compound.getAssigned(), ValueFact.ANY, null, added.state()), ValueFact.ANY);
        }
        if (expression instanceof CtAssignment) {
            final CtAssignment<?, ?> assignment = (CtAssignment<?, ?>) expression;
            // The expression's value is the assigned value, so chained assignments such as a = b =
            // list propagate the pointer.
            final Eval assigned = this.eval(assignment.getAssignment(), in);
            return new Eval(
                this.store(assignment.getAssigned(), assigned.value(), assignment.getAssignment(), assigned.state()),
                assigned.value()
            );
        }
        if (expression instanceof CtUnaryOperator) {
            final CtUnaryOperator<?> operator = (CtUnaryOperator<?>) expression;
            // Increments and decrements write ANY straight into the operand; the operand itself is
            // not evaluated, so it is not recorded.
            if (STEPS.contains(operator.getKind())) {
                return new Eval(this.store(operator.getOperand(), ValueFact.ANY, null, in), ValueFact.ANY);
            }
            return new Eval(this.eval(operator.getOperand(), in).state(), ValueFact.ANY);
        }
        if (expression instanceof CtConditional) {
            final CtConditional<?> ternary = (CtConditional<?>) expression;
            // Both branches start from the condition's state, and their stores and values are
            // joined.
            final Eval condition = this.eval(ternary.getCondition(), in);
            final Eval whenTrue = this.eval(ternary.getThenExpression(), condition.state());
            final Eval whenFalse = this.eval(ternary.getElseExpression(), condition.state());
            return new Eval(
                whenTrue.state().join(whenFalse.state()),
                whenTrue.value().join(whenFalse.value())
            );
        }
        if (expression instanceof CtSwitchExpression) {
            return this.switchExpression((CtSwitchExpression<?, ?>) expression, in);
        }
        // Any other expression kind is UNKNOWN; its subexpressions are not evaluated and not
        // recorded.
        return new Eval(in, ValueFact.UNKNOWN);
    }

    private Eval switchExpression(final CtSwitchExpression<?, ?> choice, final Store<ValueFact, ContainerValue> in) {
        // Every arm starts from the selector's state, not from the previous arm's state, and the
        // results are joined. With no cases the selector's state and BOTTOM are returned.
        final Eval selector = this.eval(choice.getSelector(), in);
        Store<ValueFact, ContainerValue> state = selector.state();
        ValueFact value = ValueFact.BOTTOM;
        Store<ValueFact, ContainerValue> joined = null;
        for (final CtCase<?> branch : choice.getCases()) {
            // An arm whose value armValue cannot find evaluates to BOTTOM but still adds the
            // unchanged state to the join.
            final Eval arm = this.eval(armValue(branch), state);
            value = value.join(arm.value());
            joined = joined == null ? arm.state() : joined.join(arm.state());
        }
        return new Eval(joined == null ? state : joined, value);
    }

    /**
     * Only the case's direct statements are scanned, and the first yield wins. Otherwise a case
     * made of one single expression, the arrow form, supplies it; anything else gives null.
     */
    private static CtExpression<?> armValue(final CtCase<?> branch) {
        for (final CtStatement statement : branch.getStatements()) {
            if (statement instanceof CtYieldStatement) {
                return ((CtYieldStatement) statement).getExpression();
            }
        }
        final List<CtStatement> statements = branch.getStatements();
        return statements.size() == 1 && statements.get(0) instanceof CtExpression
            ? (CtExpression<?>) statements.get(0) : null;
    }

    private ValueFact variableValue(final CtVariableRead<?> read, final Store<ValueFact, ContainerValue> in) {
        // Catch parameters are not bound in the store, so they read as UNKNOWN.
        if (read.getVariable() instanceof CtCatchVariableReference) {
            return ValueFact.UNKNOWN;
        }
        return valueOf(in, this.vars.of(read.getVariable()));
    }

    private Eval allocate(final CtConstructorCall<?> allocation, final Store<ValueFact, ContainerValue> in) {
        // Each argument value escapes, so passing a tracked collection to a constructor forgets
        // that collection's contents.
        final Args args = this.evalArgs(allocation.getArguments(), in);
        Store<ValueFact, ContainerValue> state = args.state;
        for (final ValueFact argument : args.values) {
            state = this.escape(state, argument);
        }
        final AllocSite site = this.sites.of(allocation);
        // Contents start empty only for a container type whose arguments are all primitive, or
        // that has none. For example, new ArrayList<>(16) is empty, while a copy built from
        // another collection is unknown.
        final ContainerValue fresh =
            this.rules.isContainer(allocation.getType())
                && allocation.getArguments().stream().allMatch(ContentAnalysis::isPrimitive)
                ? ContainerValue.empty(Shapes.of(site)) : ContainerValue.UNKNOWN;
        return new Eval(this.place(state, site, fresh), ValueFact.pointer(site));
    }

    private static boolean isPrimitive(final CtExpression<?> argument) {
        // An argument with no resolved type counts as non-primitive.
        return argument.getType() != null && argument.getType().isPrimitive();
    }

    private Eval allocateArray(final CtNewArray<?> array, final Store<ValueFact, ContainerValue> in) {
        // Initializer elements are evaluated left to right, and each one is stored with an origin
        // pointing at this array and that element. This gives exact per-slot contents.
        Store<ValueFact, ContainerValue> state = in;
        final ArrayList<ValueFact> slots = new ArrayList<>();
        for (final CtExpression<?> element : array.getElements()) {
            final Eval value = this.eval(element, state);
            state = value.state();
            slots.add(stored(value.value(), array, element));
        }
        final AllocSite site = this.sites.of(array);
        return new Eval(this.place(state, site, this.ops.exact(slots)), ValueFact.pointer(site));
    }

    private Store<ValueFact, ContainerValue> place(
        final Store<ValueFact, ContainerValue> state,
        final AllocSite site,
        final ContainerValue fresh
    ) {
        // A summary site keeps the contents of earlier allocations by joining them with the fresh
        // ones; any other site is overwritten.
        final ContainerValue contents = site.summary() ? contentsOf(state, site).join(fresh) : fresh;
        return state.withHeap(site, contents);
    }

    private Eval arrayRead(final CtArrayRead<?> read, final Store<ValueFact, ContainerValue> in) {
        // The target is evaluated before the index. With no site the result is UNTRACED; with
        // sites whose reads all give BOTTOM the result stays BOTTOM.
        final Eval target = this.eval(read.getTarget(), in);
        final Eval index = this.eval(read.getIndexExpression(), target.state());
        ValueFact value = ValueFact.BOTTOM;
        for (final AllocSite site : target.value().pointsTo()) {
            value = value.join(this.ops.readAt(contentsOf(index.state(), site), index.value()));
        }
        return new Eval(index.state(), target.value().pointsTo().isEmpty() ? ValueFact.UNTRACED : value);
    }

    private Args evalArgs(final List<CtExpression<?>> arguments, final Store<ValueFact, ContainerValue> in) {
        // Arguments are evaluated left to right, each on the state left by the previous one.
        Store<ValueFact, ContainerValue> state = in;
        final ArrayList<ValueFact> values = new ArrayList<>(arguments.size());
        for (final CtExpression<?> argument : arguments) {
            final Eval value = this.eval(argument, state);
            state = value.state();
            values.add(value.value());
        }
        return new Args(state, values);
    }

    private Eval invoke(final CtInvocation<?> call, final Store<ValueFact, ContainerValue> in) {
        // An implicit receiver is BOTTOM, so it points to no site.
        final Eval receiver = call.getTarget() != null ? this.eval(call.getTarget(), in) : new Eval(in, ValueFact.BOTTOM);
        final Args args = this.evalArgs(call.getArguments(), receiver.state());
        return this.dispatch(this.rules.lookup(call.getExecutable()), receiver.value(), args, call);
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    private Eval dispatch(
        final Optional<Rule> found,
        final ValueFact receiver,
        final Args args,
        final CtInvocation<?> call
    ) {
        if (found.isEmpty()) {
            return this.unmodelled(receiver, args);
        }
        final Rule rule = found.get();
        final Store<ValueFact, ContainerValue> state = args.state;
        final ValueFact target = this.operand(rule.target(), receiver, args);
        final ValueFact key = this.operand(rule.key(), receiver, args);
        final ValueFact value = stored(this.operand(rule.value(), receiver, args), call, operandExpression(rule.value(), call));

        switch (rule.op()) {
            case READONLY:
                return new Eval(state, ValueFact.ANY);
            case ALIAS:
                return new Eval(state, target);
            case READ_AT:
                return new Eval(state, this.read(state, target, c -> this.ops.readAt(c, key)));
            case READ_AT_OR:
                final ValueFact fallback = this.operand(rule.value(), receiver, args);
                return new Eval(state, this.read(state, target, c -> this.ops.readAt(c, key).join(fallback)));
            case READ_LAST:
                return new Eval(state, this.read(state, target, this.ops::readLast));
            case READ_FIRST:
                return new Eval(state, this.read(state, target, this.ops::readFirst));
            case READ_ANY:
                return new Eval(state, this.read(state, target, this.ops::readAny));
            // These operations go through update, which replaces each target site's contents with
            // the operation's result.
            case APPEND:
                return new Eval(this.update(state, target, c -> this.ops.append(c, value)), target);
            case MERGE:
                return new Eval(this.update(state, target, c -> this.ops.merge(c, value)), target);
            case MERGE_ALL:
                // MERGE_ALL merges the elements of the source collection. If those elements are
                // BOTTOM, the store is left unchanged; if the source points nowhere, UNTRACED is
                // merged.
                final ValueFact elements = this.elementsOf(state, this.operand(rule.value(), receiver, args));
                return new Eval(elements.isBottom() ? state : this.update(state, target, c -> this.ops.merge(c, elements)), ValueFact.ANY);
            case MAY_INSERT_AT:
                return new Eval(this.update(state, target, c -> this.ops.mayInsertAt(c, key, value)), ValueFact.UNKNOWN);
            case PERMUTE:
                return new Eval(this.update(state, target, this.ops::permute), target);
            case ESCAPE:
                return new Eval(this.escape(state, target), ValueFact.UNKNOWN);
            // These operations go through mutate, so they overwrite contents only for one
            // non-summary site and join otherwise.
            case INSERT_AT:
                return new Eval(this.mutate(state, target, c -> this.ops.insertAt(c, key, value)), ValueFact.UNKNOWN);
            case REMOVE_AT:
                return new Eval(this.mutate(state, target, c -> this.ops.removeAt(c, key)), ValueFact.UNKNOWN);
            case REMOVE_VALUE:
                return new Eval(this.mutate(state, target, this.ops::removeValue), ValueFact.UNKNOWN);
            case CLEAR:
                // CLEAR takes the shape from the first target site, or SEQUENCE when there is
                // none.
                return new Eval(this.mutate(state, target, c -> this.ops.clear(c, this.shapeOf(target))), ValueFact.UNKNOWN);
            default:
                throw new IllegalArgumentException("unhandled operation " + rule.op());
        }
    }

    private Eval unmodelled(final ValueFact receiver, final Args args) {
        // The receiver and every argument escape, and the result is UNKNOWN.
        Store<ValueFact, ContainerValue> state = this.escape(args.state, receiver);
        for (final ValueFact argument : args.values) {
            state = this.escape(state, argument);
        }
        return new Eval(state, ValueFact.UNKNOWN);
    }

    // Forgets the contents of every allocation reachable from the value.
    private Store<ValueFact, ContainerValue> escape(final Store<ValueFact, ContainerValue> state, final ValueFact value) {
        // The worklist follows pointers held inside contents, so nested containers are forgotten
        // too. The seen set stops cycles, and contents are read before a site is reset.
        Store<ValueFact, ContainerValue> out = state;
        final Deque<AllocSite> work = new ArrayDeque<>(value.pointsTo());
        final HashSet<AllocSite> seen = new HashSet<>();
        while (!work.isEmpty()) {
            final AllocSite site = work.poll();
            if (!seen.add(site)) {
                continue;
            }
            for (final ValueFact held : contentsOf(out, site).contents()) {
                work.addAll(held.pointsTo());
            }
            out = out.withHeap(site, ContainerValue.UNKNOWN);
        }
        return out;
    }

    private Store<ValueFact, ContainerValue> capture(final CtElement body, final Store<ValueFact, ContainerValue> in) {
        Store<ValueFact, ContainerValue> out = in;
        // Every variable read in the body whose declaration lies outside it escapes its current
        // value. Reading the same variable again only repeats the escape.
        for (final CtVariableRead<?> read : body.getElements(new TypeFilter<>(CtVariableRead.class))) {
            if (!declaredInside(read, body)) {
                out = this.escape(out, valueOf(out, this.vars.of(read.getVariable())));
            }
        }
        return out;
    }

    private static boolean declaredInside(final CtVariableRead<?> read, final CtElement body) {
        final CtElement declaration;
        // An unresolvable declaration counts as outside, so the variable escapes.
        try {
            declaration = read.getVariable().getDeclaration();
        } catch (final RuntimeException unresolvable) {
            return false;
        }
        // Walks up from the declaration until it meets the body. It stops at a null declaration or
        // at an element without a parent.
        for (CtElement p = declaration; p != null && p.isParentInitialized(); p = p.getParent()) {
            if (p == body) {
                return true;
            }
        }
        return false;
    }

    private static CtExpression<?> operandExpression(
        final Operand operand,
        final CtInvocation<?> call
    ) {
        // Gives the source expression for an operand so an origin can be attached. An argument
        // index beyond the call's arguments gives null.
        if (operand instanceof Operand.Receiver) {
            return call.getTarget();
        }
        if (operand instanceof Operand.Arg) {
            final int index = ((Operand.Arg) operand).index();
            return index < call.getArguments().size() ? call.getArguments().get(index) : null;
        }
        if (operand instanceof Operand.Absent) {
            return null;
        }
        throw Operand.unhandled(operand);
    }

    private static ValueFact stored(final ValueFact value, final CtElement writer, final CtExpression<?> expression) {
        // Without a source expression, origins are stripped instead of recorded.
        return expression == null
            ? value.withoutOrigins()
            : value.storedBy(new Origin(writer, expression));
    }

    @SuppressWarnings("PMD.ConfusingTernary")
    private ValueFact operand(final Operand operand, final ValueFact receiver, final Args args) {
        // An Arg operand beyond the actual arguments gives UNKNOWN through Args.at, and an Absent
        // operand gives BOTTOM.
        if (operand instanceof Operand.Receiver) {
            return receiver;
        }
        if (operand instanceof Operand.Arg) {
            return args.at(((Operand.Arg) operand).index());
        }
        if (operand instanceof Operand.Absent) {
            return ValueFact.BOTTOM;
        }
        throw Operand.unhandled(operand);
    }

    private ValueFact read(
        final Store<ValueFact, ContainerValue> state,
        final ValueFact target,
        final Function<ContainerValue, ValueFact> reader
    ) {
        // No site means UNTRACED. A join that stays BOTTOM, for example reading an empty
        // container, becomes UNKNOWN, so a read never returns BOTTOM.
        if (target.pointsTo().isEmpty()) {
            return ValueFact.UNTRACED;
        }
        ValueFact value = ValueFact.BOTTOM;
        for (final AllocSite site : target.pointsTo()) {
            value = value.join(reader.apply(contentsOf(state, site)));
        }
        return value.isBottom() ? ValueFact.UNKNOWN : value;
    }

    private ValueFact elementsOf(final Store<ValueFact, ContainerValue> state, final ValueFact source) {
        // Unlike read, BOTTOM is returned when every site is empty, so MERGE_ALL can skip the
        // update.
        if (source.pointsTo().isEmpty()) {
            return ValueFact.UNTRACED;
        }
        ValueFact value = ValueFact.BOTTOM;
        for (final AllocSite site : source.pointsTo()) {
            value = value.join(this.ops.readAny(contentsOf(state, site)));
        }
        return value;
    }

    private Store<ValueFact, ContainerValue> update(
        final Store<ValueFact, ContainerValue> state,
        final ValueFact target,
        final UnaryOperator<ContainerValue> operation
    ) {
        // Each site's contents are replaced by the operation's result; a target with no sites
        // leaves the store unchanged.
        Store<ValueFact, ContainerValue> out = state;
        for (final AllocSite site : target.pointsTo()) {
            out = out.withHeap(site, operation.apply(contentsOf(out, site)));
        }
        return out;
    }

    // A single concrete target is overwritten; otherwise the result is joined with the old contents.
    private Store<ValueFact, ContainerValue> mutate(
        final Store<ValueFact, ContainerValue> state,
        final ValueFact target,
        final UnaryOperator<ContainerValue> operation
    ) {
        // For example, a target pointing only to one non-summary site s1 has s1 overwritten. A
        // target pointing to {s1, s2} has each site joined with its result, so a removal is only
        // possible, not certain.
        final Set<AllocSite> candidates = target.pointsTo();
        if (candidates.size() == 1) {
            final AllocSite site = candidates.iterator().next();
            if (!site.summary()) {
                return state.withHeap(site, operation.apply(contentsOf(state, site)));
            }
        }
        return this.update(state, target, contents -> contents.join(operation.apply(contents)));
    }

    private Shape shapeOf(final ValueFact target) {
        // Uses whichever site iterates first; the result depends on set order when there are
        // several.
        final Iterator<AllocSite> iterator = target.pointsTo().iterator();
        if (iterator.hasNext()) {
            return Shapes.of(iterator.next());
        }
        return Shape.SEQUENCE;
    }

    private Store<ValueFact, ContainerValue> store(
        final CtExpression<?> target,
        final ValueFact value,
        final CtExpression<?> expression,
        final Store<ValueFact, ContainerValue> state
    ) {
        // The value is always evaluated before this call, and an array target is evaluated
        // afterwards in arrayWrite. Field writes make the value escape because fields are
        // untracked, local writes rebind the variable, and other targets are ignored.
        if (target instanceof CtArrayWrite) {
            final CtArrayWrite<?> write = (CtArrayWrite<?>) target;
            return this.arrayWrite(write, stored(value, write, expression), state);
        }
        if (target instanceof CtFieldWrite) {
            return this.escape(state, value);
        }
        if (target instanceof CtVariableWrite) {
            return state.withVar(this.vars.of(((CtVariableWrite<?>) target).getVariable()), value);
        }
        return state;
    }

    private Store<ValueFact, ContainerValue> arrayWrite(
        final CtArrayWrite<?> write,
        final ValueFact value,
        final Store<ValueFact, ContainerValue> state
    ) {
        // The target and index are evaluated after the stored value, and the write goes through
        // mutate with insertAt at that index.
        final Eval target = this.eval(write.getTarget(), state);
        final Eval index = this.eval(write.getIndexExpression(), target.state());
        return this.mutate(index.state(), target.value(), c -> this.ops.insertAt(c, index.value(), value));
    }

    /**
     * The result of evaluating an expression: the store after its side effects, plus its value
     * fact.
     */
    public static final class Eval {
        private final Store<ValueFact, ContainerValue> state;
        private final ValueFact value;

        public Eval(final Store<ValueFact, ContainerValue> state, final ValueFact value) {
            this.state = state;
            this.value = value;
        }

        public Store<ValueFact, ContainerValue> state() {
            return this.state;
        }

        public ValueFact value() {
            return this.value;
        }
    }

    /**
     * Argument values in call order, together with the store after all of them were evaluated.
     */
    private static final class Args {
        private final Store<ValueFact, ContainerValue> state;
        private final List<ValueFact> values;

        Args(final Store<ValueFact, ContainerValue> state, final List<ValueFact> values) {
            this.state = state;
            this.values = values;
        }

        ValueFact at(final int index) {
            // An index past the evaluated arguments gives UNKNOWN instead of throwing.
            return index < this.values.size() ? this.values.get(index) : ValueFact.UNKNOWN;
        }
    }

    /**
     * The four unary kinds that write their operand; evalNode treats them as stores of ANY.
     */
    private static final Set<UnaryOperatorKind> STEPS =
        EnumSet.of(
            UnaryOperatorKind.PREINC,
            UnaryOperatorKind.PREDEC,
            UnaryOperatorKind.POSTINC,
            UnaryOperatorKind.POSTDEC
        );
}
