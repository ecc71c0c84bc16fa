/*
 * Wraps an engine that runs a ContentAnalysis for each executable over graphs from a GraphSource,
 * and turns each engine solution into a ContentResult. The static factories chain from fewest to
 * most arguments. Along the way they fill in the JDK rule table, the default options, a building
 * GraphSource and a cache size of 1000. Only the last factory calls the private constructor. The
 * rule table is captured by the analysis factory and also kept in a field so callers can read it
 * back.
 */
package com.pelsatec.dataflow.container;

import com.pelsatec.dataflow.container.analysis.ContentAnalysis;
import com.pelsatec.dataflow.container.analysis.ContentOptions;
import com.pelsatec.dataflow.container.domain.ContainerValue;
import com.pelsatec.dataflow.container.domain.ValueFact;
import com.pelsatec.dataflow.container.engine.Engine;
import com.pelsatec.dataflow.container.engine.GraphSource;
import com.pelsatec.dataflow.container.state.Cell;
import com.pelsatec.dataflow.container.summary.BuiltinSummaries;
import com.pelsatec.dataflow.container.summary.RuleTable;

import java.util.Optional;

import spoon.reflect.declaration.CtExecutable;

/**
 * Container content analysis driver: builds the engine, runs it on request.
 *
 * {@code static ContentAnalyzer create()}
 *   - convenience entry using the JDK summaries and default options
 *
 * {@code ContentResult analyze(CtExecutable<?> executable)}
 *   - analyze an executable; empty when the engine yields no solution
 *
 * {@snippet :
 *   ContentAnalyzer analyzer = ContentAnalyzer.create();
 *   Optional<ContentResult> result = analyzer.analyze(method);
 *   // result.ifPresent(r -> r.evaluate(expression));
 * }
 */
public final class ContentAnalyzer {
    private final Engine<Cell<ValueFact, ContainerValue>> engine;
    private final RuleTable rules;

    private ContentAnalyzer(
            RuleTable rules,
            ContentOptions options,
            GraphSource graphs,
            long cacheSize
    ) {
        this.rules = rules;
        // The lambda builds a new ContentAnalysis for each executable and scope the engine asks
        // about. Every analysis shares the same rules and options, and cacheSize goes straight to
        // Engine.of.
        this.engine = Engine.of(
                (executable, scope) -> new ContentAnalysis(
                        executable,
                        rules,
                        options,
                        scope
                ),
                graphs,
                cacheSize
        );
    }

    public static ContentAnalyzer create() {
        return with(BuiltinSummaries.JDK, ContentOptions.DEFAULT);
    }

    public static ContentAnalyzer with(RuleTable rules, ContentOptions options) {
        return with(rules, options, GraphSource.building());
    }

    /**
     * Use the caller-provided {@link GraphSource} instead of building a
     * fresh one.
     */
    public static ContentAnalyzer with(
            RuleTable rules,
            ContentOptions options,
            GraphSource graphs
    ) {
        return with(rules, options, graphs, Engine.DEFAULT_CACHE_SIZE);
    }

    public static ContentAnalyzer with(
            RuleTable rules,
            ContentOptions options,
            GraphSource graphs,
            long cacheSize
    ) {
        return new ContentAnalyzer(rules, options, graphs, cacheSize);
    }

    public RuleTable rules() {
        return rules;
    }

    public Optional<ContentResult> analyze(CtExecutable<?> executable) {
        // An empty engine result stays empty; otherwise the solution is wrapped as it is.
        return engine
                .analyze(executable)
                .map(ContentResult::new);
    }
}
