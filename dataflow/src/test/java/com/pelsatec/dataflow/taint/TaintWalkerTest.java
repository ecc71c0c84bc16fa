/*
 * Drives TaintWalker with a fixed rule set over a freshly parsed class A and collects the methods
 * that hold the sources it reaches. Each call of sources starts one walk at the sink's argument,
 * then keeps feeding back the call sites the walker reports until none remain, gathering sources
 * along the way. A GraphModelImpl supplies graphs, a CallGraph of A supplies callers, and one
 * TaintPath per test records the methods visited. The tests cover flow through a callee, up to a
 * caller, through a list, through bodiless calls, past sanitizing guards and under contradictory
 * conditions.
 */
package com.pelsatec.dataflow.taint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsatec.callgraph.graph.CallGraph;
import com.pelsatec.dataflow.graph.GraphModelImpl;
import com.pelsatec.dataflow.interprocedural.CallSite;
import com.pelsatec.dataflow.interprocedural.StartCall;
import com.pelsatec.dataflow.interprocedural.strategy.CallSiteStrategy;
import com.pelsatec.dataflow.taint.cache.TaintCacheController;
import com.pelsatec.dataflow.taint.stategy.Context;
import com.pelsatec.dataflow.taint.stategy.TaintRuleStrategy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import spoon.Launcher;
import spoon.reflect.code.CtAbstractInvocation;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.reference.CtTypeReference;
import spoon.reflect.visitor.filter.TypeFilter;

/** Walks back from the argument of sink(..) in method m to calls of source(), as a caller of the library does. */
class TaintWalkerTest {

    /**
     * Rules of the tests: source() is the source, sink(..) the sink, a passed isSafe(..) check sanitizes, and the
     * arguments of apply(..) carry taint.
     */
    private static final TaintRuleStrategy RULES = new TaintRuleStrategy() {
        // Any invocation named source counts, whatever method encloses it.
        public boolean isSource(CtElement element, CtExecutable<?> method) {
            return element instanceof CtInvocation && ((CtInvocation<?>) element).getExecutable().getSimpleName().equals("source");
        }
        public boolean isSink(CtAbstractInvocation<?> invocation) {
            return invocation.getExecutable().getSimpleName().equals("sink");
        }
        // True when any isSafe call appears anywhere inside the element, so both the guard
        // isSafe(a) and the guard !isSafe(a) count as sanitizing; which branch is cut is left to
        // isBranchDirectionReversed.
        public boolean isSanitized(CtElement element, Context context) {
            return element.getElements(new TypeFilter<>(CtInvocation.class)).stream()
                .anyMatch(i -> i.getExecutable().getSimpleName().equals("isSafe"));
        }
        public boolean isCommonSanitization(CtElement element) { return false; }
        public boolean isBlackListCommonSanitization(CtElement element) { return false; }
        // Answers true for every element; with it, a guard !isSafe(a) that returns cuts the flow
        // to the sink, while isSafe(a) that returns does not, as the sanitizing test expects.
        public boolean isBranchDirectionReversed(CtElement element) { return true; }
        public boolean isSourceFirstElementsOnly() { return false; }
        public boolean isPushingCollectionMethod(CtInvocation<?> invocation) { return false; }
        // Only apply(..) is listed, so a bodiless call such as String.valueOf(a) is not scanned
        // and yields no source.
        public boolean shouldScanArgumentsOf(CtInvocation<?> invocation) {
            return invocation.getExecutable().getSimpleName().equals("apply");
        }
        public boolean isStringConcatenationMethod(CtInvocation<?> invocation) { return false; }
        public boolean isStringsOnly() { return true; }
        public boolean isTypeIgnored(CtTypeReference<?> type) { return false; }
    };

    /**
     * JUnit makes a new test instance for each test method, so the path collects only the methods
     * visited by one test's walks.
     */
    private final TaintPath<CtExecutable<?>> path = new TaintPath<>();

    /** Names of the methods holding the sources found from sink(..) in m of a class with the given members. */
    private List<String> sources(String members) {
        // A provides source, sink, isSafe and the identity id; each test adds m and any callers
        // through members.
        CtClass<?> type = Launcher.parseClass("class A { String source() { return \"s\"; } void sink(String s) {}"
            + " boolean isSafe(String s) { return true; } String id(String v) { return v; } " + members + " }");
        TaintWalker walker = new TaintWalker(RULES, new GraphProvider(new GraphModelImpl()), new CallGraph(type), path,
            new TaintCacheController());
        // The first sink call in m; the test fails here if m has none.
        CtInvocation<?> sink = type.getMethodsByName("m").get(0).getElements(new TypeFilter<>(CtInvocation.class)).stream()
            .filter(i -> i.getExecutable().getSimpleName().equals("sink")).findFirst().orElseThrow();
        // The walk starts at the sink's first argument.
        Deque<CallSite<?>> work = new ArrayDeque<>(List.of(new StartCall<>(sink.getArguments().get(0))));
        List<TaintSource> found = new ArrayList<>();
        // Each step walks one call site, queues the call sites it reported and keeps its sources;
        // the loop ends once a round reports no new call sites.
        while (!work.isEmpty()) {
            walker.walk(new CallSiteStrategy<>(work.poll()));
            work.addAll(walker.resetCallSites());
            found.addAll(walker.resetSources());
        }
        // Method names in the order found, duplicates kept, so the assertions also fix how many
        // sources are found.
        return found.stream().map(s -> s.getMethod().getSimpleName()).collect(Collectors.toList());
    }

    @Test
    void followsValueIntoCalleeAndBackToItsArgument() {
        // The value passes through id and back to its argument a, which is assigned from source()
        // in m.
        assertEquals(List.of("m"), sources("void m() { String a = source(); String b = id(a); sink(b); }"));
        // The path's vertex for m must carry the CONTAINS_SOURCE flag.
        assertTrue(path.getFlags(path.vertexSet().stream().filter(e -> e.getSimpleName().equals("m")).findFirst().orElseThrow())
            .contains(TaintFlag.CONTAINS_SOURCE));
    }

    @Test
    void followsParameterUpToCallers() {
        // The parameter p leads through the CallGraph to the caller c, where the argument is
        // source().
        assertEquals(List.of("c"), sources("void m(String p) { sink(p); } void c() { m(source()); }"));
    }

    @Test
    void followsValuesStoredInAContainer() {
        // The source is stored with add and read back with get(0) before reaching the sink.
        assertEquals(List.of("m"), sources("void m() { java.util.List<String> l = new java.util.ArrayList<>(); l.add(source()); sink(l.get(0)); }"));
    }

    @Test
    void scansArgumentsOfCallsWithoutBodyOnlyWhereTheRulesSaySo() {
        assertEquals(List.of("m"), sources("void m(java.util.function.UnaryOperator<String> f) { String a = source(); sink(f.apply(a)); }"));
        // valueOf is not apply, so its argument is not scanned and no source is found.
        assertEquals(List.of(), sources("void m() { String a = source(); sink(String.valueOf(a)); }"));
    }

    @Test
    void sanitizingConditionCutsOnlyTheBranchItGuards() {
        assertEquals(List.of(), sources("void m() { String a = source(); if (!isSafe(a)) return; sink(a); }"));
        assertEquals(List.of("m"), sources("void m() { String a = source(); if (isSafe(a)) return; sink(a); }"));
    }

    @Test
    void contradictoryConditionsCutTheDefinition() {
        // The source is assigned only when f holds and the sink runs only when it does not, so the
        // definition is cut; the same condition on both ifs, at 400, keeps it.
        assertEquals(List.of(), sources("void m(boolean f) { String a = \"\"; if (f) { a = source(); } if (!f) { sink(a); } }"));
        assertEquals(List.of("m"), sources("void m(boolean f) { String a = \"\"; if (f) { a = source(); } if (f) { sink(a); } }"));
    }
}
