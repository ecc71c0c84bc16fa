/*
 * Supplies the control-flow graph for an executable, with a default that builds it from the Spoon
 * body.
 */
package com.pelsatec.dataflow.container.engine;

import fr.inria.controlflow.ControlFlowBuilder;
import fr.inria.controlflow.ControlFlowGraph;
import fr.inria.controlflow.NaiveExceptionControlFlowStrategy;

import java.util.EnumSet;

import spoon.reflect.code.CtBlock;
import spoon.reflect.declaration.CtExecutable;

/**
 * Builds an executable's control-flow graph for the {@link Engine} to analyse.
 */
@FunctionalInterface
public interface GraphSource {

    /** The CFG of {@code executable}'s body, or {@code null} when none can be built. */
    ControlFlowGraph graphOf(CtExecutable<?> executable);

    /**
     * A graph source that builds the body as-is, with no compiler, using the naive exception control-flow strategy
     * with no options. An executable without a body is built as an empty block.
     */
    static GraphSource building() {
        return executable -> {
            CtBlock<?> body = executable.getBody();
            if (body == null) {
                // Executables without a body, such as abstract methods, get an empty block from
                // their own factory, so a graph is still built.
                body = executable.getFactory().createBlock();
            }
            final ControlFlowBuilder builder = new ControlFlowBuilder();
            // A fresh builder and strategy are made on each call, so no builder state carries over
            // between executables.
            builder.setExceptionControlFlowStrategy(new NaiveExceptionControlFlowStrategy(EnumSet.noneOf(NaiveExceptionControlFlowStrategy.Options.class)));
            return builder.build(body);
        };
    }
}
