/*
 * Tests DefUseGraphBuilder and DefUseChain: definitions killed by later ones, joined after
 * branches, iterated around loops, and the chain queries.
 */
package com.pelsatec.dataflow.defuse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelsatec.dataflow.defuse.chain.DefUseChain;
import com.pelsatec.dataflow.defuse.element.ChainElement;

import fr.inria.controlflow.ControlFlowBuilder;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import spoon.Launcher;
import spoon.reflect.code.CtVariableAccess;
import spoon.reflect.declaration.CtMethod;
import spoon.reflect.visitor.filter.TypeFilter;

class DefUseGraphBuilderTest {

    private CtMethod<?> method;
    private DefUseGraph graph;

    /**
     * The body goes into m(boolean p, int q), and the builder runs on that method's control-flow
     * graph.
     */
    private void build(final String body) {
        method = Launcher.parseClass("class A { int m(boolean p, int q) { " + body + " } }").getMethodsByName("m").get(0);
        final DefUseGraphBuilder builder = new DefUseGraphBuilder();
        builder.build(new ControlFlowBuilder().defaultOptions().build(method));
        graph = builder.getResult();
    }

    private static List<String> names(final Collection<ChainElement> elements) {
        // Parameters' begin element shows as "BEGIN" and others by their text; sorting makes the
        // assertions independent of chain order.
        return elements.stream().map(e -> e.isBegin() ? "BEGIN" : e.getElement().toString()).sorted().toList();
    }

    private CtVariableAccess<?> access(final int index) {
        // Accesses in getElements order; in the first test, q is 0, then x, the x written by x =
        // 2, and the return's x at 3, followed by y.
        return method.getElements(new TypeFilter<>(CtVariableAccess.class)).get(index);
    }

    /** The chain of the definition, shown by its statement ("BEGIN" for parameters). */
    private DefUseChain chain(final String definition) {
        // The first chain whose definition prints as the text, so two definitions with the same
        // text would be ambiguous.
        return graph.getChains().stream().filter(c -> names(List.of(c.getFirstChainElement())).get(0).equals(definition))
            .findFirst().orElseThrow();
    }

    @Test
    void chainsEachDefinitionToTheUsesItReaches() {
        build("int x = q; int y = x + 1; x = 2; return x + y;");
        // The chain of int x = q reaches int y = x + 1 and also lists the redefinition x = 2 that
        // ends it.
        assertEquals(List.of("int x = q", "int y = x + 1", "x = 2"), names(chain("int x = q").getElements()));
        assertEquals(List.of("return x + y", "x = 2"), names(chain("x = 2").getElements()));
        final DefUseChain last = chain("x = 2");
        // the x read by the return
        assertEquals(List.of("x = 2"), names(last.getPredecessors(last.find(access(3)))));
        // The default expression of x = 2 is its right side, the literal 2.
        assertEquals("2", last.getDefaultExpression().toString());
    }

    @Test
    void joinsDefinitionsAfterBranches() {
        build("int x; if (p) { x = 1; } else { x = 2; } return x;");
        assertEquals(List.of("return x", "x = 1"), names(chain("x = 1").getElements()));
        assertEquals(List.of("return x", "x = 2"), names(chain("x = 2").getElements()));
        // The BEGIN chain lists only p, since q is never read.
        assertEquals(List.of("BEGIN", "p"), names(chain("BEGIN").getElements()));
    }

    @Test
    void iteratesAroundLoops() {
        build("int i = 0; while (i < q) { i++; } return i;");
        final DefUseChain first = chain("int i = 0");
        // The first definition reaches the loop test, the increment and, when the loop is skipped,
        // the return.
        assertEquals(List.of("i < q", "i++", "int i = 0", "return i"), names(first.getElements()));
        assertEquals(List.of("i < q", "i++", "return i"), names(chain("i++").getElements()));
        // The read of i in i < q has two reaching definitions, the initializer and i++ over the
        // back edge.
        assertEquals(List.of("i++", "int i = 0"), names(first.getPredecessors(first.find(access(0)))));
    }
}
