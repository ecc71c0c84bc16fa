/*
 * Presents an engine solution for one executable. It casts the solution's analysis back to
 * ContentAnalysis and hands expression evaluation to it. It reads stores before elements or at CFG
 * node entries. known adds a trackedness check on top of evaluate: it reads the store at the entry
 * of the CFG node that owns the expression, then checks every allocation site the value may point
 * to.
 */
package com.pelsatec.dataflow.container;

import com.pelsatec.dataflow.container.analysis.ContentAnalysis;
import com.pelsatec.dataflow.container.domain.Constant;
import com.pelsatec.dataflow.container.domain.ContainerValue;
import com.pelsatec.dataflow.container.domain.ValueFact;
import com.pelsatec.dataflow.container.engine.ControlFlow;
import com.pelsatec.dataflow.container.engine.Solution;
import com.pelsatec.dataflow.container.state.AllocSite;
import com.pelsatec.dataflow.container.state.Cell;
import com.pelsatec.dataflow.container.state.Store;

import java.util.Optional;

import spoon.reflect.code.CtExpression;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;

/**
 * Container contents analysis result: thin facade over the engine
 * {@link Solution}.
 *
 * {@code analysis()}
 *   - the analysis that produced this result
 * {@code solution()}
 *   - the engine's solution
 * {@code executable()}
 *   - the analyzed executable
 * {@code stateBefore(CtElement element)}
 *   - the content store before the element
 * {@code evaluate(CtExpression<?> expression)}
 *   - the fixpoint value fact of an expression
 * {@code known(CtExpression<?> expression)}
 *   - the evaluated fact when it is a known constant, or a pointer whose
 *     allocation sites are all constructions or arrays with tracked
 *     (non-unknown) contents
 *
 * {@snippet :
 *   ContentAnalyzer analyzer = ContentAnalyzer.create();
 *   Optional<ContentResult> result = analyzer.analyze(method);
 *   // result.flatMap(r -> r.known(expression));
 * }
 */
public final class ContentResult {
    private final ContentAnalysis analysis;
    private final Solution<Cell<ValueFact, ContainerValue>> solution;

    ContentResult(Solution<Cell<ValueFact, ContainerValue>> solution) {
        // The cast relies on the solution coming from an engine whose analysis factory creates
        // ContentAnalysis, as ContentAnalyzer's does; any other analysis type fails here with
        // ClassCastException.
        this.analysis = (ContentAnalysis) solution.analysis();
        this.solution = solution;
    }

    public ContentAnalysis analysis() {
        return analysis;
    }

    public Solution<Cell<ValueFact, ContainerValue>> solution() {
        return solution;
    }

    public CtExecutable<?> executable() {
        return solution.cfg().executable();
    }

    public ControlFlow cfg() {
        return solution.cfg();
    }

    public Store<ValueFact, ContainerValue> stateBefore(CtElement element) {
        return Store.of(solution.stateBefore(element));
    }

    public Optional<ValueFact> evaluate(CtExpression<?> expression) {
        return analysis.evaluate(solution, expression);
    }

    /**
     * {@link #evaluate} gated on trackedness: empty when the analysis has no
     * value, the value is bottom, a non-pointer value is not a known constant,
     * or some allocation site of a pointer is not a construction or array or
     * has unknown contents.
     */
    public Optional<ValueFact> known(CtExpression<?> expression) {
        Optional<ValueFact> fact = evaluate(expression);
        // A bottom fact carries no value to report, so it is treated like a missing one.
        if (fact.isEmpty() || fact.get().isBottom()) {
            return Optional.empty();
        }

        ValueFact value = fact.get();
        // A fact with no allocation sites is judged by its constant alone, so a known constant
        // passes and ANY does not. Past this branch the expression must have an owning CFG node,
        // or orElseThrow raises NoSuchElementException.
        if (value.pointsTo().isEmpty()) {
            return Constant.isKnown(value.constant())
                    ? fact
                    : Optional.empty();
        }

        // store at the entry of the node owning the expression
        Store<ValueFact, ContainerValue> store = Store.of(
                solution.entryOf(
                        solution.cfg().owningNode(expression).orElseThrow()
                )
        );

        // Every site must be a Construction or an Array whose contents in the entry store are not
        // Unknown. A site absent from the store defaults to UNKNOWN and so fails. Example: sites
        // {Construction a with Exact contents, Array b with Unknown contents} give false, so known
        // returns empty.
        boolean tracked = value.pointsTo()
                .stream()
                .allMatch(site ->
                        (site instanceof AllocSite.Construction
                                || site instanceof AllocSite.Array)
                                && !(store.contentsOf(
                                        site,
                                        ContainerValue.UNKNOWN
                                ) instanceof ContainerValue.Unknown)
                );

        return tracked
                ? fact
                : Optional.empty();
    }
}
