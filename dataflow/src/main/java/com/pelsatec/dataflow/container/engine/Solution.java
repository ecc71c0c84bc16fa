/*
 * Holds the per-node fixpoint states produced by Solver and answers lookups by node or by source
 * element. Node lookups read the entry or exit map directly. Element lookups first resolve the
 * element to a node through the graph, then read the entry map. A node with no stored state yields
 * a fresh empty state rather than null.
 */
package com.pelsatec.dataflow.container.engine;

import com.pelsatec.dataflow.base.AbstractValue;
import com.pelsatec.dataflow.base.ContextState;

import fr.inria.controlflow.ControlFlowNode;

import java.util.Map;
import java.util.Optional;

import spoon.reflect.code.CtStatement;
import spoon.reflect.declaration.CtElement;

/**
 * The fixpoint of one {@link Analysis} over one {@link ControlFlow}: the abstract state holding
 * <em>before</em> and <em>after</em> every control-flow node.
 *
 * <p>Besides the node-keyed {@link #entryOf(ControlFlowNode)} and {@link #exitOf(ControlFlowNode)},
 * a client can ask the element-keyed {@link #stateBefore(CtElement)}.
 */
public final class Solution<V extends AbstractValue<V>> {
    private final ControlFlow cfg;
    private final Analysis<V> analysis;
    /**
     * The maps passed to the constructor are kept as given, not copied, so the accessors below
     * return these same maps.
     */
    private final Map<ControlFlowNode, ContextState<V>> entryState;
    private final Map<ControlFlowNode, ContextState<V>> exitState;

    /** Assembles a solution from its graph, analysis, and per-node states. */
    public Solution(
            ControlFlow cfg,
            Analysis<V> analysis,
            Map<ControlFlowNode, ContextState<V>> entryState,
            Map<ControlFlowNode, ContextState<V>> exitState) {
        this.cfg = cfg;
        this.analysis = analysis;
        this.entryState = entryState;
        this.exitState = exitState;
    }

    /** The control-flow graph this solution was computed over. */
    public ControlFlow cfg() {
        return cfg;
    }

    /** The analysis that produced this solution. */
    public Analysis<V> analysis() {
        return analysis;
    }

    /** The converged entry state of every node. */
    public Map<ControlFlowNode, ContextState<V>> entryState() {
        return entryState;
    }

    /** The converged exit state of every node. */
    public Map<ControlFlowNode, ContextState<V>> exitState() {
        return exitState;
    }

    /** The abstract state holding immediately before control-flow node {@code n}. */
    public ContextState<V> entryOf(ControlFlowNode n) {
        ContextState<V> state = entryState.get(n);
        // A missing node gets a new empty ContextState on each call, and that state is not put
        // into the map.
        return state != null ? state : new ContextState<>();
    }

    /** The abstract state holding immediately after control-flow node {@code n}. */
    public ContextState<V> exitOf(ControlFlowNode n) {
        ContextState<V> state = exitState.get(n);
        return state != null ? state : new ContextState<>();
    }

    /**
     * The abstract state holding immediately before the given source element — the fixpoint
     * entry of the element's control-flow node. Lookup by the element's node first, then, for a
     * statement, by the statement's first node. An empty state when the element is not in the
     * graph.
     */
    public ContextState<V> stateBefore(CtElement element) {
        // nodeOf is tried first. Only a statement with no node of its own falls back to
        // firstNodeOf, so an expression that is not in the graph ends with an empty state.
        Optional<ControlFlowNode> node = cfg.nodeOf(element);
        if (node.isEmpty() && element instanceof CtStatement) {
            node = cfg.firstNodeOf((CtStatement) element);
        }
        // entryOf is reused, so a node missing from the entry map also yields an empty state.
        return node.map(this::entryOf).orElseGet(ContextState::new);
    }
}
