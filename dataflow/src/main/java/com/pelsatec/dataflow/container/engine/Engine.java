/*
 * Turns an executable into a cached dataflow solution. analyze queries a Guava loading cache whose
 * loader fetches the graph from the graph source and wraps it in ControlFlow. The loader then asks
 * the factory for a fresh analysis with a new Scope and runs Solver.solve. Rejected executables
 * are cached as empty, and runtime exceptions raised while loading reach the caller unwrapped.
 */
package com.pelsatec.dataflow.container.engine;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.pelsatec.dataflow.base.AbstractValue;
import com.pelsatec.dataflow.container.state.Scope;

import fr.inria.controlflow.ControlFlowGraph;

import java.util.Optional;

import spoon.reflect.declaration.CtExecutable;

/**
 * The dataflow facade: builds a CFG, runs the generic {@link Solver} with a rule-supplied {@link Analysis}, and answers
 * per-executable queries with a self-contained {@link Solution}.
 *
 * <p>A rule supplies its analysis through a {@link Factory}, which is asked for a fresh analysis for every executable
 * solved. The graph comes from a {@link GraphSource}; a method the engine cannot analyse yields an empty result.
 *
 * <p>Solutions are memoized per executable in a bounded cache with weak keys, so the several queries made of one
 * method build and solve once, and a finished method's graph and solution can be reclaimed.
 */
public final class Engine<V extends AbstractValue<V>> {

    /**
     * Builds a rule's {@link Analysis} for one {@link #analyze(CtExecutable) analysed} {@code executable}, with a fresh
     * {@link Scope}.
     */
    @FunctionalInterface
    public interface Factory<V extends AbstractValue<V>> {
        Analysis<V> create(CtExecutable<?> executable, Scope scope);
    }

    /** Default maximum number of solutions kept per engine. */
    public static final long DEFAULT_CACHE_SIZE = 1000;

    private final Factory<V> factory;
    private final GraphSource graphs;
    /**
     * Weak keys make the cache compare executables by identity. Values are Optional because a
     * Guava loader may not return null.
     */
    private final LoadingCache<CtExecutable<?>, Optional<Solution<V>>> cache;

    private Engine(final Factory<V> factory, final GraphSource graphs, final long cacheSize) {
        this.factory = factory;
        this.graphs = graphs;
        this.cache = CacheBuilder.newBuilder()
            .weakKeys()
            .maximumSize(cacheSize)
            .build(new CacheLoader<>() {
                @Override
                public Optional<Solution<V>> load(final CtExecutable<?> executable) {
                    // Runs as the cache load; Guava loads a given key once at a time, so
                    // concurrent first queries for one executable share the result.
                    return Engine.this.solve(executable);
                }
            });
    }

    /** An engine with a {@linkplain Factory factory}, over a {@link GraphSource#building() building} graph source. */
    public static <V extends AbstractValue<V>> Engine<V> of(final Factory<V> factory) {
        return of(factory, GraphSource.building());
    }

    /** An engine with a {@linkplain Factory factory} and an explicit {@link GraphSource}. */
    public static <V extends AbstractValue<V>> Engine<V> of(final Factory<V> factory, final GraphSource graphs) {
        return of(factory, graphs, DEFAULT_CACHE_SIZE);
    }

    /** As {@link #of(Factory, GraphSource)} with an explicit solution-cache capacity. */
    public static <V extends AbstractValue<V>> Engine<V> of(final Factory<V> factory,
            final GraphSource graphs, final long cacheSize) {
        // cacheSize bounds the number of entries; an evicted executable is solved again on its
        // next query.
        return new Engine<>(factory, graphs, cacheSize);
    }

    /**
     * The cached {@link Solution} for {@code executable} — empty when it is rejected (no graph, or an unsupported CFG).
     * The first call for a given {@code executable} analyses and caches it; later calls return the shared solution.
     */
    public Optional<Solution<V>> analyze(final CtExecutable<?> executable) {
        try {
            // A failed load leaves nothing cached, so the next call for the same executable tries again.
            return cache.getUnchecked(executable);
        } catch (final UncheckedExecutionException failed) {
            // rethrow the loader's own runtime exception unwrapped
            if (failed.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            // Checked causes stay wrapped in UncheckedExecutionException.
            throw failed;
        }
    }

    private Optional<Solution<V>> solve(final CtExecutable<?> executable) {
        // A source that returns null yields empty, which is cached like a solution.
        final ControlFlowGraph graph = graphs.graphOf(executable);
        if (graph == null) {
            return Optional.empty(); // no graph: rejected
        }
        try {
            // Only UnsupportedGraphException becomes empty, whether ControlFlow or the solver
            // throws it; other failures propagate through analyze.
            final ControlFlow cfg = ControlFlow.of(executable, graph);
            // Each solve gets its own Scope instance rather than sharing one across executables.
            final Analysis<V> analysis = factory.create(executable, new Scope());
            return Optional.of(Solver.solve(cfg, analysis));
        } catch (final UnsupportedGraphException unsupported) {
            return Optional.empty(); // the CFG is unsupported: rejected, not an error
        }
    }
}
