/*
 * Small own replacement for the unavailable fr.inria.controlflow library: the control-flow graph
 * of one method body, a directed graph over the JGraphT API.
 */
package fr.inria.controlflow;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.jgrapht.graph.DefaultDirectedGraph;

import spoon.reflect.declaration.CtElement;

/** Nodes and edges of one body, with its {@link NodeKind#BEGIN} entry and {@link NodeKind#EXIT} exit. */
public class ControlFlowGraph extends DefaultDirectedGraph<ControlFlowNode, ControlFlowEdge> {

    private final String name;
    /** Each statement built to the first node control reaches when it enters the statement. */
    final Map<CtElement, ControlFlowNode> firstNodes = new IdentityHashMap<>();

    public ControlFlowGraph(final String name) {
        super(ControlFlowEdge.class);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ControlFlowNode getEntryNode() {
        return nodeOfKind(NodeKind.BEGIN);
    }

    public ControlFlowNode getExitNode() {
        return nodeOfKind(NodeKind.EXIT);
    }

    private ControlFlowNode nodeOfKind(final NodeKind kind) {
        return vertexSet().stream().filter(n -> n.getKind() == kind).findFirst()
            .orElseThrow(() -> new NoSuchElementException("no " + kind + " node in " + name));
    }
}
