/*
 * Small own replacement for the unavailable fr.inria.controlflow library: a node of a control-flow
 * graph.
 */
package fr.inria.controlflow;

import java.util.List;
import java.util.stream.Collectors;

import spoon.reflect.declaration.CtElement;

/**
 * A program point: its {@link NodeKind kind}, the element it evaluates (none for structural nodes)
 * and, through its graph, its successors and predecessors in edge order.
 */
public class ControlFlowNode {

    private final int id;
    private final NodeKind kind;
    private final CtElement statement;
    private final ControlFlowGraph graph;

    ControlFlowNode(final int id, final NodeKind kind, final CtElement statement, final ControlFlowGraph graph) {
        this.id = id;
        this.kind = kind;
        this.statement = statement;
        this.graph = graph;
    }

    public int getId() {
        return id;
    }

    public NodeKind getKind() {
        return kind;
    }

    /** The statement, expression or catch variable of this node; {@code null} for structural nodes. */
    public CtElement getStatement() {
        return statement;
    }

    /** The successors, in the order of the outgoing edges. */
    public List<ControlFlowNode> next() {
        return graph.outgoingEdgesOf(this).stream().map(ControlFlowEdge::getTargetNode).collect(Collectors.toList());
    }

    /** The predecessors, in the order of the incoming edges. */
    public List<ControlFlowNode> prev() {
        return graph.incomingEdgesOf(this).stream().map(ControlFlowEdge::getSourceNode).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return id + " " + kind + (statement == null ? "" : " " + statement.toString().replaceAll("\\s+", " "));
    }
}
