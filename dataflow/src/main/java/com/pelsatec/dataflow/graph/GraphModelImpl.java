/*
 * Builds and caches, per method signature, a control-flow graph and a def-use graph derived from
 * it. Both public getters go through getGraph, which returns null for null executables, lambdas
 * and anonymous class creations, then resolves a signature and, under a lock, builds both graphs
 * together on first request. The control-flow graph is passed through CcpAlgorithm before the
 * def-use graph is built from it. Abstract or native methods, and methods whose graph construction
 * throws UnsupportedReturnException, store nothing, so their lookups return null.
 */
package com.pelsatec.dataflow.graph;

import com.pelsatec.callgraph.util.MethodSignature;
import com.pelsatec.dataflow.ccp.CcpAlgorithm;
import com.pelsatec.dataflow.defuse.DefUseGraph;
import com.pelsatec.dataflow.defuse.DefUseGraphBuilder;

import fr.inria.controlflow.ControlFlowBuilder;
import fr.inria.controlflow.ControlFlowGraph;
import fr.inria.controlflow.UnsupportedReturnException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spoon.reflect.code.CtLambda;
import spoon.reflect.code.CtNewClass;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.declaration.CtMethod;

/**
 * Lazy graph holder storing a control-flow and a def-use graph per executable.
 */
public class GraphModelImpl implements GraphModel {
    private static final Logger logger = LoggerFactory.getLogger(GraphModelImpl.class);

    /**
     * Both maps use the same signature keys and are filled together, so a key in one is also in
     * the other.
     */
    private final Map<MethodSignature, ControlFlowGraph> controlGraphs = new HashMap<>();
    private final Map<MethodSignature, DefUseGraph> defuseGraphs = new HashMap<>();

    /**
     * Makes the contains-check and build one step, so concurrent callers do not build the same
     * signature twice.
     */
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public @Nullable DefUseGraph getDefUseGraph(final @Nullable CtExecutable<?> executable) {
        return getGraph(executable, defuseGraphs);
    }

    @Override
    public @Nullable ControlFlowGraph getControlGraph(final CtExecutable<?> executable) {
        return getGraph(executable, controlGraphs);
    }

    private <G> @Nullable G getGraph(final @Nullable CtExecutable<?> executable, final Map<MethodSignature, G> graphs) {
        // These executables never get graphs, and the cache is not touched for them.
        if (executable == null || executable instanceof CtLambda || executable instanceof CtNewClass) {
            return null;
        }

        final MethodSignature signature = MethodSignature.of(executable);
        if (signature == null) {
            return null;
        }

        try {
            lock.lock();
            // Skipped or failed builds leave no entry, so such executables are attempted again on
            // every request.
            if (!graphs.containsKey(signature)) {
                buildExecutableGraphs(executable, signature);
            }
            return graphs.get(signature);
        } finally {
            lock.unlock();
        }
    }

    private void buildExecutableGraphs(final CtExecutable<?> executable, final MethodSignature signature) {
        if (executable == null || signature == null) {
            return;
        }

        // Abstract and native methods have no body to build a graph from.
        if (executable instanceof CtMethod && (((CtMethod) executable).isAbstract() || ((CtMethod) executable).isNative())) {
            return;
        }

        try {
            final ControlFlowGraph cfg = buildControlFlowGraph(executable);
            final DefUseGraph dug = buildDefUseGraph(cfg);

            // Both puts come after both builds succeed, so an exception leaves neither map
            // changed.
            controlGraphs.put(signature, cfg);
            defuseGraphs.put(signature, dug);
        } catch (final UnsupportedReturnException ex) {
            logger.error("Found unsupported return statement inside a try-catch-finally block in the method: {}",
                    executable.getSimpleName());
        }
    }

    private ControlFlowGraph buildControlFlowGraph(final CtExecutable<?> executable) {
        final ControlFlowGraph graph = new ControlFlowBuilder()
                .defaultOptions()
                .build(executable);

        // Runs on the graph before the def-use graph is built, so that construction sees its
        // effect.
        CcpAlgorithm.run(executable, graph);

        return graph;
    }

    private DefUseGraph buildDefUseGraph(final ControlFlowGraph cfg) {
        final DefUseGraphBuilder duGraphBuilder = new DefUseGraphBuilder();
        duGraphBuilder.build(cfg);
        return duGraphBuilder.getResult();
    }
}
