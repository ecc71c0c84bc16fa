/*
 * Lets an analysis report the value of any expression after solving. evaluate finds the
 * expression's owning node, replays that node's transfer from its solved entry state with a
 * capturing copy, and reads the value back.
 */
package com.pelsatec.dataflow.container.engine;

import com.pelsatec.dataflow.base.AbstractValue;

import fr.inria.controlflow.ControlFlowNode;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import spoon.reflect.code.CtExpression;

/**
 * An {@link Analysis} that can report the value it computes for <em>any</em> expression, not only a CFG node's.
 *
 * <p>It re-runs the transfer of the node owning the expression over the converged solution with a
 * {@link #capturing capturing} copy, and {@link #evaluate evaluate} reads the captured value back by identity.
 *
 * @param <V> the abstract value of the analysis
 * @param <R> the value captured per expression
 */
public interface Evaluating<V extends AbstractValue<V>, R> extends Analysis<V> {

    /** An analysis that reports every evaluated expression's value to {@code captures}. */
    Analysis<V> capturing(Captures<R> captures);

    /**
     * The value of {@code expression}, computed by re-running the transfer of its owning node over a
     * {@linkplain #capturing capturing} copy of this analysis, seeded with {@code solution}'s entry state of that node.
     *
     * <p>Empty when {@code expression} has no owning node in the solution's graph or no value was captured for it.
     */
    default Optional<R> evaluate(final Solution<V> solution, final CtExpression<?> expression) {
        final Optional<ControlFlowNode> node = solution.cfg().owningNode(expression);
        if (node.isEmpty()) {
            return Optional.empty();
        }
        // Identity map, so the lookup matches the exact expression object; if one expression is
        // recorded twice, the later value wins.
        final Map<CtExpression<?>, R> captured = new IdentityHashMap<>();
        // The state the transfer returns is discarded; only the captures matter.
        capturing(captured::put).apply(solution.entryOf(node.get()), node.get());
        return Optional.ofNullable(captured.get(expression));
    }
}
