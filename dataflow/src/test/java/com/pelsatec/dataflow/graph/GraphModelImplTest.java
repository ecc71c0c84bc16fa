/*
 * Tests GraphModelImpl: graphs built once per method and cached, constants propagated first, and
 * the executables that get no graph.
 */
package com.pelsatec.dataflow.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pelsatec.dataflow.ccp.PropagatingEvaluator;

import org.junit.jupiter.api.Test;

import spoon.Launcher;
import spoon.reflect.code.CtConditional;
import spoon.reflect.code.CtLambda;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.visitor.filter.TypeFilter;

class GraphModelImplTest {

    private final CtClass<?> type = Launcher.parseClass("abstract class A { int f; abstract int a(); "
        + "int m(int q) { int k = 1; int r = k > 0 ? q : 2; return r; } "
        + "int t() { try { return 1; } finally { f = 2; } } void l() { Runnable x = () -> f++; } }");

    private final GraphModelImpl model = new GraphModelImpl();

    @Test
    void buildsAndCachesTheGraphsOfEachMethod() {
        final var m = type.getMethodsByName("m").get(0);
        assertEquals(3, model.getDefUseGraph(m).getChains().size());
        assertSame(model.getDefUseGraph(m), model.getDefUseGraph(m));
        assertSame(model.getControlGraph(m), model.getControlGraph(m));
        // constants were propagated over the graph: k > 0 was decided
        assertEquals(Boolean.TRUE, m.getElements(new TypeFilter<>(CtConditional.class)).get(0)
            .getMetadata(PropagatingEvaluator.EVALUATED_ELEMENT));
    }

    @Test
    void givesNoGraphWhereNoneCanBeBuilt() {
        assertNull(model.getDefUseGraph(null));
        assertNull(model.getControlGraph(type.getMethodsByName("a").get(0)));
        assertNull(model.getControlGraph(type.getElements(new TypeFilter<>(CtLambda.class)).get(0)));
        // a return inside try with finally is unsupported, on every request
        assertNull(model.getDefUseGraph(type.getMethodsByName("t").get(0)));
        assertNull(model.getControlGraph(type.getMethodsByName("t").get(0)));
    }
}
