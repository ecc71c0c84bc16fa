/*
 * Relations between nodes of a control-flow graph.
 */
package com.pelsatec.dataflow.graph;

import com.pelsatec.dataflow.defuse.element.ChainElement;
import com.pelsatec.dataflow.defuse.element.ChainElementIf;

import fr.inria.controlflow.ControlFlowGraph;
import fr.inria.controlflow.ControlFlowNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import spoon.reflect.code.CtIf;
import spoon.reflect.declaration.CtElement;

public final class GraphUtils {
    private GraphUtils() {
    }

    /**
     * THEN or ELSE when the element lies inside that branch of the if; THEN_ACCESSIBLE or
     * ELSE_ACCESSIBLE when the element's node is reached from the first node of that branch.
     * An if without a graph or AST element gives an empty set.
     */
    public static EnumSet<FlowResult> getNodeRelationToIf(ChainElement element, ChainElementIf ifElement,
            ControlFlowGraph cfg) {
        EnumSet<FlowResult> result = EnumSet.noneOf(FlowResult.class);
        if (cfg == null || ifElement.getElement() == null) {
            return result;
        }
        CtIf ifStatement = (CtIf) ifElement.getElement().getParent();
        CtElement inner = element.getElement();
        if (inner != null && ifStatement.getThenStatement() != null && inner.hasParent(ifStatement.getThenStatement())) {
            result.add(FlowResult.THEN);
        }
        if (inner != null && ifStatement.getElseStatement() != null && inner.hasParent(ifStatement.getElseStatement())) {
            result.add(FlowResult.ELSE);
        }
        for (ControlFlowNode next : ifElement.getNode().next()) {
            CtElement statement = next.getStatement();
            boolean inThen = statement != null && ifStatement.getThenStatement() != null
                    && (statement == ifStatement.getThenStatement() || statement.hasParent(ifStatement.getThenStatement()));
            if (reaches(next, element.getNode(), ifElement.getNode())) {
                result.add(inThen ? FlowResult.THEN_ACCESSIBLE : FlowResult.ELSE_ACCESSIBLE);
            }
        }
        return result;
    }

    /**
     * Whether target is reached from start without passing through the stop node.
     */
    private static boolean reaches(ControlFlowNode start, ControlFlowNode target, ControlFlowNode stop) {
        Set<ControlFlowNode> seen = new HashSet<>();
        Deque<ControlFlowNode> work = new ArrayDeque<>();
        work.add(start);
        while (!work.isEmpty()) {
            ControlFlowNode node = work.poll();
            if (node == target) {
                return true;
            }
            if (node != stop && seen.add(node)) {
                work.addAll(node.next());
            }
        }
        return false;
    }
}
