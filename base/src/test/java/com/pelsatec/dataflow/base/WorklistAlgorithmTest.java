/*
 * Runs the worklist algorithm over small integer graphs built from edge lists, using both
 * node-storage and edge-storage strategies, and checks the Worklists helpers and JavaLocalStore
 * equality. The graph helper answers every query by filtering the whole edge list. Each test
 * builds its own graph and transfer function, so no state is shared between tests.
 */
package com.pelsatec.dataflow.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import spoon.Launcher;
import spoon.reflect.code.CtLocalVariable;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.visitor.filter.TypeFilter;

class WorklistAlgorithmTest {
    /** Edges as {source, target} pairs over nodes 0..n; node 0 is the start. */
    private static Worklist<Integer, List<Integer>> graph(List<List<Integer>> edges) {
        // Each query filters the edge list again, so answers always reflect the list passed in;
        // LinkedHashSet keeps edge-list order, making iteration order deterministic.
        return new Worklist<>() {
            public Integer start() {
                return 0;
            }

            public Set<Integer> successors(Integer n) {
                return outgoingEdges(n).stream().map(e -> e.get(1)).collect(Collectors.toCollection(LinkedHashSet::new));
            }

            public Set<Integer> predecessors(Integer n) {
                return incomingEdges(n).stream().map(e -> e.get(0)).collect(Collectors.toCollection(LinkedHashSet::new));
            }

            public Set<List<Integer>> outgoingEdges(Integer n) {
                return edges.stream().filter(e -> e.get(0).equals(n)).collect(Collectors.toCollection(LinkedHashSet::new));
            }

            public Set<List<Integer>> incomingEdges(Integer n) {
                return edges.stream().filter(e -> e.get(1).equals(n)).collect(Collectors.toCollection(LinkedHashSet::new));
            }

            public Integer source(List<Integer> e) {
                return e.get(0);
            }

            public Integer target(List<Integer> e) {
                return e.get(1);
            }
        };
    }

    /**
     * A lambda store has identity equality, so updates and reads must go through this same
     * constant to reach the same slot.
     */
    private static final LocalStore X = () -> "x";

    /** 0 sets x = 1, the loop 1 -> 2 -> 1 sets x = 2 in node 2, 3 is the loop exit. */
    private static final List<List<Integer>> LOOP = List.of(List.of(0, 1), List.of(1, 2), List.of(2, 1), List.of(1, 3));

    @Test
    void nodeStorageReachesFixpointAroundLoop() {
        // Node 1 joins x = 1 from node 0 with x = 2 coming back from node 2, so it holds
        // ConstantValue.nac(); node 3 is reached only from node 1 and so gets the same value,
        // while node 2 overwrites x with 2 again.
        TransferFunction<ConstantValue<Integer>, Integer> transfer = (state, node) ->
            node == 0 ? state.update(X, ConstantValue.of(1)) : node == 2 ? state.update(X, ConstantValue.of(2)) : state;
        var result = new WorklistAlgorithm<>(new WorklistStrategy.NodeStorage<>(transfer, graph(LOOP))).run();
        assertEquals(ConstantValue.of(1), result.get(0).read(X).orElseThrow());
        assertEquals(ConstantValue.nac(), result.get(3).read(X).orElseThrow());
        assertEquals(ConstantValue.of(2), result.get(2).read(X).orElseThrow());
    }

    @Test
    void edgeStorageUpdatesOnlyTheEdgesTheTransferChooses() {
        Worklist<Integer, List<Integer>> g = graph(List.of(List.of(0, 1), List.of(0, 2)));
        // Only node 0 names an edge, and only 0 -> 1; nodes 1 and 2 return empty maps, so edge 0
        // -> 2 never receives a state.
        EdgeTransferFunction<ConstantValue<Integer>, Integer, List<Integer>> transfer = (state, node) -> {
            Map<List<Integer>, ContextState<ConstantValue<Integer>>> out = new LinkedHashMap<>();
            if (node == 0) {
                out.put(List.of(0, 1), state.update(X, ConstantValue.of(7)));
            }
            return out;
        };
        var result = new WorklistAlgorithm<>(new WorklistStrategy.EdgeStorage<>(transfer, g)).run();
        // Edges are List keys compared by content, so a fresh List.of(0, 1) finds the stored
        // entry.
        assertEquals(Set.of(List.of(0, 1)), result.keySet());
        assertEquals(ConstantValue.of(7), result.get(List.of(0, 1)).read(X).orElseThrow());
    }

    @Test
    void loopHeadersAndReversePostorderFollowTheDepthFirstSearch() {
        Worklist<Integer, List<Integer>> g = graph(LOOP);
        // The back edge 2 -> 1 makes node 1 the only loop header.
        assertEquals(Set.of(1), Worklists.loopHeaders(g));
        var order = Worklists.<Integer>reversePostorder(g);
        // Nodes 2 and 3 are not compared, since their relative order depends on which successor
        // the search visits first.
        assertTrue(order.compare(0, 1) < 0 && order.compare(1, 2) < 0 && order.compare(1, 3) < 0);
    }

    @Test
    void localStoreOfDeclarationEqualsStoreOfItsAccess() {
        // The accesses in scan order are the local in x++, the field write this.x (key A#x,
        // carrying its declaring type) and the local read on the right.
        CtClass<?> type = Launcher.parseClass("class A { int x; void m() { int x = 1; x++; this.x = x; } }");
        var local = type.getElements(new TypeFilter<>(CtLocalVariable.class)).get(0);
        var accesses = type.getElements(new TypeFilter<>(spoon.reflect.code.CtVariableAccess.class));
        assertEquals(JavaLocalStore.of(local), JavaLocalStore.of(accesses.get(0)));
        assertTrue(accesses.stream().anyMatch(a -> !JavaLocalStore.of(a).equals(JavaLocalStore.of(local))));
    }
}
