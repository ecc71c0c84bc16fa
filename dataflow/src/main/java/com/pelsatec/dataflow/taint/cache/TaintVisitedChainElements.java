/*
 * Chain elements already walked, and those where the walk stopped, per chain.
 */
package com.pelsatec.dataflow.taint.cache;

import com.pelsatec.dataflow.defuse.chain.DefUseChain;
import com.pelsatec.dataflow.defuse.element.ChainElement;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Keeps an element separately for each chain, so one element walked in two chains is two pairs.
 * Pairs match through the equals of both parts. Neither set ever shrinks, so a mark lasts for the
 * object's lifetime.
 */
public class TaintVisitedChainElements {
    private final Set<Pair<ChainElement, DefUseChain>> visited = new HashSet<>();
    private final Set<Pair<ChainElement, DefUseChain>> stops = new HashSet<>();

    public boolean isVisited(ChainElement element, DefUseChain chain) {
        return visited.contains(Pair.of(element, chain));
    }

    public void setVisited(ChainElement element, DefUseChain chain) {
        visited.add(Pair.of(element, chain));
    }

    /**
     * Being visited and being a stop place are tracked apart, so a place may be either one without
     * the other.
     */
    public boolean isStopTraversalPlace(ChainElement element, DefUseChain chain) {
        return stops.contains(Pair.of(element, chain));
    }

    public void setStopTraversalPlace(ChainElement element, DefUseChain chain) {
        stops.add(Pair.of(element, chain));
    }
}
