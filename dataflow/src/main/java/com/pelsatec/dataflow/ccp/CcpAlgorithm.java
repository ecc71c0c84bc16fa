/*
 * Conditional constant propagation over a control-flow graph: the PropagatingEvaluator is the
 * node transfer function of a node-storage worklist run, so constants flow along edges and are
 * joined at merges and loop heads.
 */
package com.pelsatec.dataflow.ccp;

import com.pelsatec.dataflow.base.ConstantValue;
import com.pelsatec.dataflow.base.ContextState;
import com.pelsatec.dataflow.base.WorklistAlgorithm;
import com.pelsatec.dataflow.base.WorklistStrategy;
import com.pelsatec.dataflow.container.engine.ControlFlow;
import com.pelsatec.dataflow.container.engine.Direction;

import fr.inria.controlflow.ControlFlowEdge;
import fr.inria.controlflow.ControlFlowGraph;
import fr.inria.controlflow.ControlFlowNode;

import java.util.Map;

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
        final WorklistStrategy.NodeStorage<ConstantValue<Object>, ControlFlowNode, ControlFlowEdge> strategy =
                new WorklistStrategy.NodeStorage<>((state, node) -> {
                    final CtElement statement = node.getStatement();
                    if (statement == null) {
                        return state;
                    }
                    final PropagatingEvaluator evaluator = new PropagatingEvaluator(state);
                    evaluator.evaluate(statement);
                    return evaluator.ctx();
                }, Direction.FORWARD.worklist(ControlFlow.of(executable, graph)));
        return new WorklistAlgorithm<>(strategy).run();
    }
}
