/*
 * Small own replacement for the unavailable fr.inria.controlflow library: an edge of a
 * control-flow graph.
 */
package fr.inria.controlflow;

import org.jgrapht.graph.DefaultEdge;

/** A possible transfer of control from one node to the next; a back edge closes a loop. */
public class ControlFlowEdge extends DefaultEdge {

    private boolean backEdge;

    public ControlFlowNode getSourceNode() {
        return (ControlFlowNode) getSource();
    }

    public ControlFlowNode getTargetNode() {
        return (ControlFlowNode) getTarget();
    }

    /** {@code true} when this edge goes back to the head of a loop. */
    public boolean isBackEdge() {
        return backEdge;
    }

    void setBackEdge(final boolean backEdge) {
        this.backEdge = backEdge;
    }
}
