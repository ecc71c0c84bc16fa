/*
 * Breadth-first walk over one def-use chain toward its definition: starts at one element, and
 * the caller decides through addIncomingOf which elements' predecessors are walked next.
 */
package com.pelsatec.dataflow.taint.iterator;

import com.pelsatec.dataflow.defuse.chain.DefUseChain;
import com.pelsatec.dataflow.defuse.element.ChainElement;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class SimpleBFSIterator implements Iterator<ChainElement> {
    private final DefUseChain chain;
    private final Deque<ChainElement> queue = new ArrayDeque<>();

    public SimpleBFSIterator(DefUseChain chain, ChainElement start) {
        this.chain = chain;
        queue.add(start);
    }

    @Override
    public boolean hasNext() {
        return !queue.isEmpty();
    }

    @Override
    public ChainElement next() {
        return queue.remove();
    }

    public void addIncomingOf(ChainElement element) {
        queue.addAll(chain.getPredecessors(element));
    }
}
