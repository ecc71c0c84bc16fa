/*
 * Runs the shared worklist algorithm over one graph and packages the result as a Solution. The
 * analysis's direction supplies the worklist, the iteration order and the widening points. The run
 * yields the exit state of each node. Each node's entry state is then taken from the same strategy
 * once the run has finished.
 */
package com.pelsatec.dataflow.container.engine;

import com.pelsatec.dataflow.base.AbstractValue;
import com.pelsatec.dataflow.base.ContextState;
import com.pelsatec.dataflow.base.WorklistAlgorithm;
import com.pelsatec.dataflow.base.WorklistStrategy;

import fr.inria.controlflow.ControlFlowEdge;
import fr.inria.controlflow.ControlFlowNode;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Solves an {@link Analysis} over a {@link ControlFlow} to a {@link Solution}. Storage,
 * ordering, and the worklist fixpoint are all the {@link com.pelsatec.dataflow.base} algorithm's
 * own, configured from the analysis's {@link Direction}: the shared
 * {@code WorklistStrategy.NodeStorage} transfers through a node and joins over its neighbours, and
 * {@link WorklistAlgorithm} iterates it to convergence in the direction's order.
 */
public final class Solver {
    /**
     * Private constructor: the class only offers the static solve.
     */
    private Solver() {
    }

    /**
     * Solves {@code analysis} over {@code graph} to its fixpoint and records, for each node, the
     * entry and exit states.
     */
    public static <V extends AbstractValue<V>> Solution<V> solve(ControlFlow graph, Analysis<V> analysis) {
        Direction direction = analysis.direction();
        // Widening applies only at nodes for which the direction's isWideningPoint holds for this
        // graph.
        WorklistStrategy.NodeStorage<V, ControlFlowNode, ControlFlowEdge> strategy =
                new WorklistStrategy.NodeStorage<>(
                        analysis,
                        direction.worklist(graph),
                        analysis.boundary(),
                        node -> direction.isWideningPoint(graph, node));

        // Copied into an IdentityHashMap so nodes are matched by reference, as in the entry map
        // built next.
        Map<ControlFlowNode, ContextState<V>> exitState =
                new IdentityHashMap<>(new WorklistAlgorithm<>(strategy, direction.order(graph)).run());
        Map<ControlFlowNode, ContextState<V>> entryState = new IdentityHashMap<>();
        // Entry states are asked of the strategy only after the run has finished, and only for
        // nodes present in its result. Any other node gets an empty state from Solution.
        for (ControlFlowNode node : exitState.keySet()) {
            entryState.put(node, strategy.joinPrevious(node));
        }
        return new Solution<>(graph, analysis, entryState, exitState);
    }
}
