/*
 * Derives iteration defaults from the graph's shape with an iterative depth first search from the
 * start node. It yields a comparator ranking elements by reverse postorder, and the set of loop
 * headers used as widening points. Each public method runs its own search, so each sees the graph
 * as it is at call time and nothing is cached.
 */
package com.pelsatec.dataflow.base;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helper functions to provide default values for {@link WorklistAlgorithm}.
 * Since it is very common to have a worklist algorithm that iterates over a
 * directed graph, their default values are considerably improved by leveraging 
 * the graph theory properties of the {@link Worklist}.
 */
public final class Worklists {

    private Worklists() {
    }

    /**
     * Calculates a reverse postorder of a directed graph, treating the graph as rooted at its start node.
     * The reverse postorder is a topological ordering of the directed graph if it is acyclic.
     * Elements not reachable from the start node are located at the end, in no particular order. The rank of the
     * elements can be used in a <a href=https://en.wikipedia.org/wiki/Inverted_index>inverted index</a> to keep the
     * elements sorted by their reverse postorder ranks like a priority queue.
     *
     * @return a {@link Comparator} that follows the reverse postorder of a depth first search of the {@link Worklist}
     */
    public static <ElementT> Comparator<ElementT> reversePostorder(Worklist<ElementT, ?> graph) {
        List<ElementT> postorder = new DepthFirst<>(graph).postorder;
        Map<ElementT, Integer> rank = new HashMap<>();
        for (int i = 0; i < postorder.size(); i++) {
            // Rank is the reversed position. For a chain A to B to C the postorder is C, B, A,
            // giving A rank 0, B 1 and C 2, so the priority queue visits the start first and a
            // node after its acyclic predecessors.
            rank.put(postorder.get(i), (postorder.size() - 1) - i);
        }
        // Elements never reached from the start rank Integer.MAX_VALUE, so they sort after all
        // reached ones and tie among themselves.
        return Comparator.comparingInt(element -> rank.getOrDefault(element, Integer.MAX_VALUE));
    }

    /**
     * Returns the loop headers: the targets of back edges found by a depth first search from the start node.
     */
    public static <ElementT> Set<ElementT> loopHeaders(Worklist<ElementT, ?> graph) {
        return new DepthFirst<>(graph).headers;
    }

    /**
     * Stack-based implementation like the one described in <a href=
     * "https://en.wikipedia.org/wiki/Depth-first_search#Pseudocode">pseudocode</a>.
     */
    private final static class DepthFirst<ElementT> {
        final List<ElementT> postorder = new ArrayList<>();
        final Set<ElementT> headers = new HashSet<>();

        DepthFirst(Worklist<ElementT, ?> graph) {
            ElementT start = graph.start();
            Set<ElementT> seen = new HashSet<>();
            seen.add(start);
            Set<ElementT> onStack = new HashSet<>();
            onStack.add(start);
            Deque<ElementT> nodes = new ArrayDeque<>();
            nodes.push(start);
            // Kept parallel to nodes: the top iterator walks the successors of the top node, so a
            // node resumes where it left off after a child finishes.
            Deque<Iterator<ElementT>> next = new ArrayDeque<>();
            next.push(graph.successors(start).iterator());

            while (!nodes.isEmpty()) {
                Iterator<ElementT> successors = next.element();
                if (successors.hasNext()) {
                    ElementT successor = successors.next();
                    // A successor still on the current path closes a back edge, so it is a loop
                    // header; for A to B and B back to A, A becomes the header.
                    if (onStack.contains(successor)) {
                        headers.add(successor);
                    } else if (seen.add(successor)) {
                        onStack.add(successor);
                        nodes.push(successor);
                        next.push(graph.successors(successor).iterator());
                    }
                } else {
                    ElementT done = nodes.pop();
                    next.pop();
                    onStack.remove(done);
                    postorder.add(done);
                }
            }
        }

    } // DepthFirst class
}
