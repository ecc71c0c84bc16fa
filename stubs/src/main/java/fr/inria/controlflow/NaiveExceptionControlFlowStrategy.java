/*
 * Small own replacement for the unavailable fr.inria.controlflow library: the naive way of adding
 * exception edges to a control-flow graph.
 */
package fr.inria.controlflow;

import java.util.EnumSet;
import java.util.List;

/**
 * Assumes that every node of a try body may throw: it links each of them to each handler of that
 * try, its catch nodes and its finally node.
 */
public class NaiveExceptionControlFlowStrategy {

    /** Switches of the strategy; the project's code uses none. */
    public enum Options { }

    private final EnumSet<Options> options;

    public NaiveExceptionControlFlowStrategy(final EnumSet<Options> options) {
        this.options = options;
    }

    /** Links each node of {@code body} to each of {@code handlers}. */
    void handle(final ControlFlowGraph graph, final List<ControlFlowNode> body, final List<ControlFlowNode> handlers) {
        for (final ControlFlowNode node : body) {
            for (final ControlFlowNode handler : handlers) {
                graph.addEdge(node, handler);
            }
        }
    }
}
