package com.pelsatec.dataflow.base;

import java.util.Set;

/**
 * The program-representing structure a {@link WorklistAlgorithm} iterates over: a directed graph
 * with a start element, read through its neighbours and its edges.
 *
 * @param <ElementT> Node of the structure.
 * @param <EdgeT>    Edge of the structure.
 */
public interface Worklist<ElementT, EdgeT> {
    ElementT start();

    Set<ElementT> successors(ElementT element);

    Set<ElementT> predecessors(ElementT element);

    Set<EdgeT> outgoingEdges(ElementT element);

    Set<EdgeT> incomingEdges(ElementT element);

    ElementT source(EdgeT edge);

    ElementT target(EdgeT edge);
}
