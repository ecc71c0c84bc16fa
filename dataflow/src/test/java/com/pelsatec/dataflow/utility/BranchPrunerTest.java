/*
 * Checks BranchPruner.aliveEdges, which takes a condition element, the outgoing edges of a node
 * and a boolean value, and returns the edges that stay live for that value. Each test builds the
 * control-flow graph of m with default options, finds BRANCH nodes by the printed text of their
 * statement, and names each surviving edge by its target's statement or, for structural nodes, its
 * kind. The cases cover if with and without else, while, for-each and do loops, try with catch and
 * finally, a conditional initializer, and a switch selector.
 */
package com.pelsatec.dataflow.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.inria.controlflow.ControlFlowBuilder;
import fr.inria.controlflow.ControlFlowEdge;
import fr.inria.controlflow.ControlFlowGraph;
import fr.inria.controlflow.ControlFlowNode;
import fr.inria.controlflow.NodeKind;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import spoon.Launcher;
import spoon.reflect.code.CtConditional;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtLocalVariable;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtMethod;

class BranchPrunerTest {

    private ControlFlowGraph graph;

    /** Builds the graph of method m of class A as GraphModelImpl does. */
    private void build(final String body) {
        // m takes the boolean x and the array xs, and A has the field f and method a, so bodies
        // can read, assign and call them.
        final CtMethod<?> m = Launcher.parseClass("class A { int f; void a() {} int m(boolean x, int[] xs) { " + body + " } }")
            .getMethodsByName("m").get(0);
        graph = new ControlFlowBuilder().defaultOptions().build(m);
    }

    /**
     * The first BRANCH node whose statement prints exactly as the text; the test fails if none
     * does.
     */
    private ControlFlowNode branch(final String condition) {
        return graph.vertexSet().stream()
            .filter(n -> n.getKind() == NodeKind.BRANCH && n.getStatement().toString().equals(condition))
            .findFirst().orElseThrow();
    }

    /** The statements reached by the edges that survive, structural nodes shown by their kind. */
    private List<String> alive(final String condition, final boolean value) {
        // The condition passed is the branch node's own statement.
        return alive(branch(condition), branch(condition).getStatement(), value);
    }

    /**
     * Targets are listed in the order aliveEdges returns them, and the assertions depend on that
     * order.
     */
    private List<String> alive(final ControlFlowNode node, final CtElement condition, final boolean value) {
        final Set<ControlFlowEdge> out = graph.outgoingEdgesOf(node);
        return new BranchPruner(graph).aliveEdges(condition, out, value).stream()
            .map(e -> e.getTargetNode().getStatement() == null
                ? e.getTargetNode().getKind().toString() : e.getTargetNode().getStatement().toString())
            .collect(Collectors.toList());
    }

    @Test
    void keepsOnlyTheBranchTheConditionTakes() {
        build("int r; if (x) { r = 1; } else { r = 2; } return r;");
        assertEquals(List.of("r = 1"), alive("x", true));
        assertEquals(List.of("r = 2"), alive("x", false));
        // without else, the false edge runs to the join after the if
        build("if (x) { f = 1; } return f;");
        // Without an else, the false edge goes to the CONVERGE node that joins the two arms.
        assertEquals(List.of("CONVERGE"), alive("x", false));
    }

    @Test
    void loopsStayInsideWhenTrueAndLeaveWhenFalse() {
        build("while (f > 0) { f--; } for (int y : xs) { f += y; } do { a(); } while (x); return f;");
        assertEquals(List.of("f--"), alive("f > 0", true));
        // The false edge leaves the while to the next statement, the for-each, whose first node is
        // its CONVERGE loop head.
        assertEquals(List.of("CONVERGE"), alive("f > 0", false));
        // Likewise the for-each's false edge leads to the do loop's CONVERGE head.
        assertEquals(List.of("CONVERGE"), alive("xs", false));
        // the back edge of the do loop targets the loop head, classified by the body behind it
        assertEquals(List.of("CONVERGE"), alive("x", true));
        assertEquals(List.of("return f"), alive("x", false));
    }

    @Test
    void keepsExceptionEdgesAndEdgesItCannotTell() {
        build("try { if (x) { a(); } } catch (RuntimeException e) { f = 1; } finally { f = 2; } return f;");
        // the edges into catch and finally come first, kept whatever the value
        assertEquals(List.of("RuntimeException e", "{\n    f = 2;\n}", "a()"), alive("x", true));
        assertEquals(List.of("RuntimeException e", "{\n    f = 2;\n}", "CONVERGE"), alive("x", false));
        // both arms of a conditional are kept
        build("int r = x ? 1 : 2; return r;");
        // The conditional's BRANCH node holds the whole local declaration, so the condition itself
        // is taken from its initializer.
        final ControlFlowNode node = branch("int r = (x) ? 1 : 2");
        final CtConditional<?> conditional = (CtConditional<?>) ((CtLocalVariable<?>) node.getStatement()).getDefaultExpression();
        // Even with value false, both arm nodes, 1 and 2, are kept.
        assertEquals(List.of("1", "2"), alive(node, conditional.getCondition(), false));
    }

    @Test
    void returnsTheEdgesUnchangedWithoutOwner() {
        build("switch (f) { case 1: a(); break; default: f = 0; } return f;");
        // The switch selector's BRANCH node, whose edges go to the case label nodes.
        final ControlFlowNode node = branch("f");
        final Set<ControlFlowEdge> out = graph.outgoingEdgesOf(node);
        final CtExpression<?> selector = (CtExpression<?>) node.getStatement();
        // The very same edge set instance comes back, not a copy.
        assertSame(out, new BranchPruner(graph).aliveEdges(selector, out, false));
    }
}
