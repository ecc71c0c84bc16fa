/*
 * Conditional constant propagation over a control-flow graph: the PropagatingEvaluator is the
 * node transfer function of a node-storage worklist run, so constants flow along edges and are
 * joined at merges and loop heads.
 */
package com.pelsatec.dataflow.ccp;

import com.pelsatec.dataflow.base.ConstantValue;
import com.pelsatec.dataflow.base.ContextState;
import com.pelsatec.dataflow.base.Worklist;
import com.pelsatec.dataflow.base.WorklistAlgorithm;
import com.pelsatec.dataflow.base.WorklistStrategy;

import fr.inria.controlflow.ControlFlowEdge;
import fr.inria.controlflow.ControlFlowGraph;
import fr.inria.controlflow.ControlFlowNode;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;

public final class CcpAlgorithm {
    private CcpAlgorithm() {
    }

    /**
     * @return the constants holding after each node
     */
    public static Map<ControlFlowNode, ContextState<ConstantValue<Object>>> run(final CtExecutable<?> executable,
            final ControlFlowGraph graph) {
        final Worklist<ControlFlowNode, ControlFlowEdge> worklist = new Worklist<>() {
            @Override
            public ControlFlowNode start() {
                return graph.getEntryNode();
            }

            @Override
            public Set<ControlFlowNode> successors(final ControlFlowNode element) {
                return new LinkedHashSet<>(element.next());
            }

            @Override
            public Set<ControlFlowNode> predecessors(final ControlFlowNode element) {
                return new LinkedHashSet<>(element.prev());
            }

            @Override
            public Set<ControlFlowEdge> outgoingEdges(final ControlFlowNode element) {
                return graph.outgoingEdgesOf(element);
            }

            @Override
            public Set<ControlFlowEdge> incomingEdges(final ControlFlowNode element) {
                return graph.incomingEdgesOf(element);
            }

            @Override
            public ControlFlowNode source(final ControlFlowEdge edge) {
                return graph.getEdgeSource(edge);
            }

            @Override
            public ControlFlowNode target(final ControlFlowEdge edge) {
                return graph.getEdgeTarget(edge);
            }
        };
        final WorklistStrategy.NodeStorage<ConstantValue<Object>, ControlFlowNode, ControlFlowEdge> strategy =
                new WorklistStrategy.NodeStorage<>((state, node) -> {
                    final CtElement statement = node.getStatement();
                    if (statement == null) {
                        return state;
                    }
                    final PropagatingEvaluator evaluator = new PropagatingEvaluator(state);
                    evaluator.evaluate(statement);
                    return evaluator.ctx();
                }, worklist);
        return new WorklistAlgorithm<>(strategy).run();
    }
}
