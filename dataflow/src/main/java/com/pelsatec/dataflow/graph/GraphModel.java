/*
 * Source of the control-flow and def-use graphs of executables.
 */
package com.pelsatec.dataflow.graph;

import com.pelsatec.dataflow.defuse.DefUseGraph;

import fr.inria.controlflow.ControlFlowGraph;

import org.jetbrains.annotations.Nullable;

import spoon.reflect.declaration.CtExecutable;

public interface GraphModel {
    @Nullable
    DefUseGraph getDefUseGraph(@Nullable CtExecutable<?> executable);

    @Nullable
    ControlFlowGraph getControlGraph(CtExecutable<?> executable);
}
