/*
 * Tests CcpAlgorithm: constants folded along the graph, joined where branches meet, iterated to
 * a fixed point around loops, killed by unknown values, and the marks left on conditionals.
 */
package com.pelsatec.dataflow.ccp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.inria.controlflow.ControlFlowBuilder;
import fr.inria.controlflow.ControlFlowGraph;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import spoon.Launcher;
import spoon.reflect.code.CtConditional;
import spoon.reflect.declaration.CtMethod;
import spoon.reflect.visitor.filter.TypeFilter;

class CcpAlgorithmTest {

    private CtMethod<?> method;

    /** The values at the exit of m: a constant's value, or "?" when not a constant. */
    private Map<String, String> exit(final String body) {
        method = Launcher.parseClass("class A { int f; int g(int v) { return v; } int m(boolean p, int q) { " + body + " } }")
            .getMethodsByName("m").get(0);
        final ControlFlowGraph graph = new ControlFlowBuilder().defaultOptions().build(method);
        final Map<String, String> out = new TreeMap<>();
        CcpAlgorithm.run(method, graph).get(graph.getExitNode()).values()
            .forEach((k, v) -> out.put(k.name(), v.isConstant() ? String.valueOf(v.value()) : "?"));
        return out;
    }

    private Object mark() {
        return method.getElements(new TypeFilter<>(CtConditional.class)).get(0).getAllMetadata()
            .getOrDefault(PropagatingEvaluator.EVALUATED_ELEMENT, "none");
    }

    @Test
    void foldsConstantsAlongTheGraph() {
        assertEquals(Map.of("x", "2", "y", "7"), exit("int x = 2; int y = x * 3 + 1; return y;"));
    }

    @Test
    void joinsValuesWhereBranchesMeetAndLoopsReturn() {
        assertEquals(Map.of("x", "?", "y", "3"), exit("int x; int y; if (p) { x = 1; y = 3; } else { x = 2; y = 3; } return x;"));
        assertEquals(Map.of("i", "?", "s", "4"), exit("int i = 0; int s = 4; while (i < q) { i = i + 1; s = 4; } return i;"));
    }

    @Test
    void unknownValuesKillConstants() {
        assertEquals(Map.of("x", "?", "y", "?", "z", "?", "A#f", "3"), exit("int x = 1; x = g(x); int y = q + 1; f = 3; int z = f; return y;"));
        assertEquals(Map.of("x", "?", "b", "?"), exit("int x = 1; boolean b = p && x++ > 0; return x;"));
        assertEquals(Map.of("x", "?"), exit("int x = 1; x = switch (q) { case 0 -> 2; default -> 3; }; return x;"));
    }

    @Test
    void stepsVariablesAndMarksConditionals() {
        assertEquals(Map.of("x", "7", "y", "5", "w", "7", "r", "6"), exit("int x = 5; int y = x++; int w = ++x; int r = x > 6 ? 6 : 9; return r;"));
        assertEquals(Boolean.TRUE, mark());
        // true on the first pass, unknown around the loop: marked undecided
        exit("int k = 0; int r = 0; while (p) { r = k == 0 ? 1 : 2; k = 1; } return r;");
        assertNull(mark());
    }
}
