/*
 * Tests ContentAnalyzer and ContentResult: what lists, maps and arrays hold, joined at merges and
 * loops, capped, forgotten on escape, and graphs the engine rejects.
 */
package com.pelsatec.dataflow.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsatec.dataflow.container.analysis.ContentOptions;
import com.pelsatec.dataflow.container.domain.ContainerValue;
import com.pelsatec.dataflow.container.engine.GraphSource;
import com.pelsatec.dataflow.container.summary.BuiltinSummaries;
import com.pelsatec.dataflow.container.summary.RuleTable;

import org.junit.jupiter.api.Test;

import spoon.Launcher;
import spoon.reflect.code.CtReturn;
import spoon.reflect.declaration.CtMethod;

class ContentAnalyzerTest {

    /**
     * Starts a list l holding "a"; tests append statements to it, so later reads see "a" at index
     * 0.
     */
    private static final String L = "List<String> l = new ArrayList<>(); l.add(\"a\"); ";
    private static final String M = "Map<String, String> m = new HashMap<>(); m.put(\"k\", \"v\"); ";

    private CtReturn<?> ret;

    private ContentResult analyze(final int cap, final String body) {
        // The body goes into m(boolean p), with field f and use(Object) available, and must end in
        // a return, since its last statement is kept as ret.
        final CtMethod<?> m = Launcher.parseClass("import java.util.*; class A { List<String> f; void use(Object o) {} "
            + "Object m(boolean p) { " + body + " } }").getMethodsByName("m").get(0);
        ret = m.getBody().getLastStatement();
        // JDK summaries, the given cap and graphs built per method; orElseThrow fails the test
        // when the analysis gives no result.
        return ContentAnalyzer.with(RuleTable.of(BuiltinSummaries.JDK), new ContentOptions(cap), GraphSource.building())
            .analyze(m).orElseThrow();
    }

    /** The returned expression's known fact, or "-". */
    private String known(final String body) {
        // A cap of 4, with the fact shown through String.valueOf and "-" when none is known.
        return analyze(4, body).known(ret.getReturnedExpression()).map(String::valueOf).orElse("-");
    }

    /** What the returned container holds. */
    private String contents(final int cap, final String body) {
        final ContentResult result = analyze(cap, body);
        // The first points-to site of the returned expression; each test returns a single
        // container, so one site suffices.
        final var site = result.evaluate(ret.getReturnedExpression()).orElseThrow().pointsTo().iterator().next();
        // Contents are read in the state just before the return, with BOTTOM used when the site
        // has no entry.
        return result.stateBefore(ret).contentsOf(site, ContainerValue.BOTTOM).toString();
    }

    @Test
    void readsBackWhatListsMapsAndArraysHold() {
        // After the adds of "a" and "b", index 1 reads back "b".
        assertEquals("b", known(L + "l.add(\"b\"); return l.get(1);"));
        assertEquals("Exact[]", contents(4, L + "l.clear(); return l;"));
        assertEquals("v", known(M + "return m.get(\"k\");"));
        // A missing key still gives a known fact, printed "null", unlike "-", which means no fact
        // at all.
        assertEquals("null", known(M + "return m.get(\"z\");"));
        // The array initializer sets both slots, then the store overwrites index 1.
        assertEquals("z", known("String[] a = {\"x\", \"y\"}; a[1] = \"z\"; return a[1];"));
    }

    @Test
    void joinsContentsAtMergesAndLoopsAndPastTheCap() {
        // The two arms add different strings, so index 0 has no single known value after the join.
        assertEquals("-", known("List<String> l = new ArrayList<>(); if (p) l.add(\"a\"); else l.add(\"b\"); return l.get(0);"));
        // One path has one "a" and the other has two, so the join gives a summary of "a" instead
        // of an exact list.
        assertEquals("Summary(a)", contents(4, L + "if (p) { l.add(\"a\"); } return l;"));
        assertEquals("Summary(a)", contents(4, "List<String> l = new ArrayList<>(); while (p) { l.add(\"a\"); } return l;"));
        // With a cap of 1, two adds of "a" exceed it and the list falls back to a summary.
        assertEquals("Summary(a)", contents(1, L + "l.add(\"a\"); return l;"));
        // The add runs only when p holds, through &&, and the contents expected are Summary(?).
        assertEquals("Summary(?)", contents(4, L + "boolean b = p && l.add(\"b\"); return l;"));
    }

    @Test
    void forgetsContentsThatEscape() {
        // After l is passed to use, its contents are Unknown.
        assertEquals("Unknown", contents(4, L + "use(l); return l;"));
        // Passing l to an ArrayList constructor makes its contents Unknown as well.
        assertEquals("Unknown", contents(4, L + "List<String> c = new ArrayList<>(l); return l;"));
        assertEquals("-", known(L + "use(l); return l;"));
    }

    @Test
    void rejectsMethodsWithoutAUsableGraph() {
        final CtMethod<?> m = Launcher.parseClass("class A { int m() { return 1; } }").getMethods().iterator().next();
        // A source that returns no graph makes the analysis empty rather than throwing.
        assertTrue(ContentAnalyzer.with(BuiltinSummaries.JDK, ContentOptions.DEFAULT, e -> null).analyze(m).isEmpty());
        // A built graph with its EXIT node removed, which the analysis also rejects as empty.
        final GraphSource noExit = e -> {
            final var graph = GraphSource.building().graphOf(e);
            graph.removeVertex(graph.getExitNode());
            return graph;
        };
        assertTrue(ContentAnalyzer.with(BuiltinSummaries.JDK, ContentOptions.DEFAULT, noExit).analyze(m).isEmpty());
    }
}
