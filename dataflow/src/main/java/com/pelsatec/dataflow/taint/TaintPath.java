/*
 * The graph of walked methods (an edge goes from a method to the one the walk went on to), with
 * the flags each method carries.
 */
package com.pelsatec.dataflow.taint;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

public class TaintPath<T> extends DefaultDirectedGraph<T, DefaultEdge> {
    private final Map<T, Set<TaintFlag>> flags = new HashMap<>();

    public TaintPath() {
        super(DefaultEdge.class);
    }

    public void addFlag(T vertex, TaintFlag flag) {
        addVertex(vertex);
        flags.computeIfAbsent(vertex, v -> EnumSet.noneOf(TaintFlag.class)).add(flag);
    }

    public Set<TaintFlag> getFlags(T vertex) {
        return flags.getOrDefault(vertex, EnumSet.noneOf(TaintFlag.class));
    }

    /**
     * Flags every method from which the given one is reached, transitively.
     */
    public void markIncomingWithFlag(T vertex, TaintFlag flag) {
        addVertex(vertex);
        for (T pred : Graphs.predecessorListOf(this, vertex)) {
            if (!getFlags(pred).contains(flag)) {
                addFlag(pred, flag);
                markIncomingWithFlag(pred, flag);
            }
        }
    }
}
