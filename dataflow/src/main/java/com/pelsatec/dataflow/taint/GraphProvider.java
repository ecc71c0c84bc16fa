/*
 * Holds the control-flow and def-use graphs of one executable at a time: update fetches both from
 * the shared GraphModel, and the getters return them until the next update. Before the first
 * update, both getters return null.
 */
package com.pelsatec.dataflow.taint;

import com.pelsatec.dataflow.defuse.DefUseGraph;
import com.pelsatec.dataflow.graph.GraphModel;

import fr.inria.controlflow.ControlFlowGraph;

import spoon.reflect.declaration.CtExecutable;

public class GraphProvider {
    private final GraphModel graphModel;

    private ControlFlowGraph cfg;
    private DefUseGraph dug;

    public GraphProvider(final GraphModel graphModel) {
        this.graphModel = graphModel;
    }

    public void update(final CtExecutable<?> executable) {
        // Either field may become null when the model has no graph for this executable.
        cfg = graphModel.getControlGraph(executable);
        dug = graphModel.getDefUseGraph(executable);
    }

    public ControlFlowGraph getControlFlowGraph() {
        return cfg;
    }

    public DefUseGraph getDefUseGraph() {
        return dug;
    }

    public GraphModel graphModel() {
        return graphModel;
    }
}
