/*
 * Chooses how the solver walks a control-flow graph: each constant supplies a worklist view, the
 * test for where joins widen and a visit-order comparator. FORWARD reads the graph as built,
 * starting at entry and ranking nodes by reverse postorder. BACKWARD swaps sources with targets
 * and predecessors with successors, starts at exit and ranks nodes by postorder. Both views share
 * one View class, which only flips how it reads edges on a flag.
 */
package com.pelsatec.dataflow.container.engine;

import com.pelsatec.dataflow.base.Worklist;

import fr.inria.controlflow.ControlFlowEdge;
import fr.inria.controlflow.ControlFlowNode;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The direction a {@link Solver} analysis flows — {@link #FORWARD}: a point merges its predecessors;
 * {@link #BACKWARD}: a point merges its successors, with the facts flowing from the exit back to the entry.
 *
 * <p>An {@link Analysis#direction() analysis} declares which it is; each direction supplies its {@link Worklist}
 * view of the CFG, its widening points and its visiting order.
 */
public enum Direction {

    /** Flow along execution: visiting order {@link ControlFlow#reversePostorder()}; the join widens at loop headers. */
    FORWARD {
        @Override
        public Worklist<ControlFlowNode, ControlFlowEdge> worklist(final ControlFlow g) {
            return new View(g, false);
        }

        @Override
        public boolean isWideningPoint(final ControlFlow g, final ControlFlowNode n) {
            // Forward facts re-enter a loop at the target of its back-edge, so widening happens
            // there.
            return g.isLoopHeader(n);
        }

        @Override
        public Comparator<ControlFlowNode> order(final ControlFlow g) {
            return byRank(g.reversePostorder());
        }
    },

    /** Flow against execution, from the exit toward the entry: visiting order {@link ControlFlow#postorder()}; the join widens at loop latches. */
    BACKWARD {
        @Override
        public Worklist<ControlFlowNode, ControlFlowEdge> worklist(final ControlFlow g) {
            return new View(g, true);
        }

        @Override
        public boolean isWideningPoint(final ControlFlow g, final ControlFlowNode n) {
            // Backward facts re-enter a loop at the source of its back-edge, so widening happens
            // there.
            return g.isLoopLatch(n);
        }

        @Override
        public Comparator<ControlFlowNode> order(final ControlFlow g) {
            return byRank(g.postorder());
        }
    };

    /** The worklist the {@link Solver} propagates over: the CFG viewed in this direction's flow frame. */
    public abstract Worklist<ControlFlowNode, ControlFlowEdge> worklist(ControlFlow g);

    /** {@code true} when {@code n} is a loop-convergence point whose join widens (the forward header, the backward latch). */
    public abstract boolean isWideningPoint(ControlFlow g, ControlFlowNode n);

    /** The deterministic visiting order, as a total order over the nodes. */
    public abstract Comparator<ControlFlowNode> order(ControlFlow g);

    private static Comparator<ControlFlowNode> byRank(final Map<ControlFlowNode, Integer> rank) {
        // Nodes absent from the rank map, those not reached from entry, compare as
        // Integer.MAX_VALUE and sort after all ranked nodes; several such nodes compare equal.
        return Comparator.comparingInt(n -> rank.getOrDefault(n, Integer.MAX_VALUE));
    }

    /** The CFG as a worklist in one flow frame: its edges, predecessor relation, source and target read in that frame's direction. */
    private static final class View implements Worklist<ControlFlowNode, ControlFlowEdge> {

        private final ControlFlow cfg;
        private final boolean reversed;

        View(final ControlFlow cfg, final boolean reversed) {
            this.cfg = cfg;
            this.reversed = reversed;
        }

        @Override
        public ControlFlowNode start() {
            // A backward analysis starts at the exit node.
            return reversed ? cfg.exit() : cfg.entry();
        }

        @Override
        public Set<ControlFlowEdge> outgoingEdges(final ControlFlowNode n) {
            // When reversed, a node's outgoing edges are the graph's incoming ones. A fresh
            // LinkedHashSet keeps the graph's order and is separate from the graph's own set.
            return new LinkedHashSet<>(reversed ? cfg.graph().incomingEdgesOf(n) : cfg.graph().outgoingEdgesOf(n));
        }

        @Override
        public Set<ControlFlowEdge> incomingEdges(final ControlFlowNode element) {
            return new LinkedHashSet<>(reversed ? cfg.graph().outgoingEdgesOf(element) : cfg.graph().incomingEdgesOf(element));
        }

        @Override
        public Set<ControlFlowNode> predecessors(final ControlFlowNode n) {
            return ordered(reversed ? cfg.successors(n) : cfg.predecessors(n));
        }

        @Override
        public Set<ControlFlowNode> successors(final ControlFlowNode n) {
            return ordered(reversed ? cfg.predecessors(n) : cfg.successors(n));
        }

        @Override
        public ControlFlowNode source(final ControlFlowEdge e) {
            // When reversed, an edge runs from its target to its source, matching the swapped edge
            // sets above.
            return reversed ? e.getTargetNode() : e.getSourceNode();
        }

        @Override
        public ControlFlowNode target(final ControlFlowEdge e) {
            return reversed ? e.getSourceNode() : e.getTargetNode();
        }

        private static Set<ControlFlowNode> ordered(final List<ControlFlowNode> nodes) {
            // Copied into an insertion-ordered set, so iteration follows the node's link order and
            // a node listed twice appears once.
            return new LinkedHashSet<>(nodes);
        }
    }
}
