/*
 * Remembers, per method and walked element, the sources, outgoing parameters and followed calls a
 * walk found, so that walking the same element again replays them. Replayed items are collected
 * until the next method is set.
 */
package com.pelsatec.dataflow.taint.cache;

import com.pelsatec.dataflow.interprocedural.InvocationCall;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.reference.CtParameterReference;

/**
 * Keys the cache by method identity and then by element identity, so two equal-looking elements
 * keep separate entries. The expected order is setCurrentMethod, then setCurrentElement for each
 * walked element, then the add methods, which record into that element's entry. A later walk of
 * the same element finds a non-empty entry through hasAnyInfo and replays it with
 * collectFromCurrentExpression into lists that live until the next setCurrentMethod. After
 * removeCurrentExpression, additions are dropped until another element is set.
 */
public class TaintCacheController {
    private final Map<CtExecutable<?>, Map<CtElement, Entry>> cache = new IdentityHashMap<>();
    private CtExecutable<?> currentMethod;
    private Entry current;
    private final List<CtElement> collectedSources = new ArrayList<>();
    private final List<CtElement> collectedParameters = new ArrayList<>();
    private final List<CtElement> collectedConnections = new ArrayList<>();

    private static class Entry {
        private final Set<CtElement> sources = new LinkedHashSet<>();
        private final Set<CtElement> parameters = new LinkedHashSet<>();
        private final Set<CtElement> connections = new LinkedHashSet<>();

        private boolean isEmpty() {
            return sources.isEmpty() && parameters.isEmpty() && connections.isEmpty();
        }
    }

    public void setCurrentMethod(CtExecutable<?> method) {
        currentMethod = method;
        collectedSources.clear();
        collectedParameters.clear();
        collectedConnections.clear();
    }

    public void setCurrentElement(CtElement element) {
        // An element seen for the first time gets an empty entry, so hasAnyInfo is false until an
        // add call fills it. With no method set yet, entries go under a null key, which
        // IdentityHashMap accepts.
        current = cache.computeIfAbsent(currentMethod, m -> new IdentityHashMap<>())
                .computeIfAbsent(element, e -> new Entry());
    }

    public void removeCurrentExpression() {
        current = null;
    }

    public boolean hasAnyInfo() {
        return current != null && !current.isEmpty();
    }

    /**
     * Needs a current entry. The lists keep repeats, so replaying two entries that share a source
     * adds that source twice.
     */
    public void collectFromCurrentExpression() {
        collectedSources.addAll(current.sources);
        collectedParameters.addAll(current.parameters);
        collectedConnections.addAll(current.connections);
    }

    public void addSource(CtElement source) {
        if (current != null) {
            current.sources.add(source);
        }
    }

    public void addOutgoingParameter(CtParameterReference<?> parameter, CtExecutable<?> executable) {
        // A parameter counts only for the method whose entry is open. For example, a callee's
        // parameter reached during a walk of its caller is not recorded.
        if (current != null && executable == currentMethod) {
            current.parameters.add(parameter);
        }
    }

    public void addConnection(InvocationCall<?> call) {
        if (current != null) {
            // Stores the invocation element rather than the call site, so a replay yields plain
            // elements.
            current.connections.add(call.get());
        }
    }

    public List<CtElement> getCollectedSources() {
        return collectedSources;
    }

    public List<CtElement> getCollectedParameters() {
        return collectedParameters;
    }

    public List<CtElement> getCollectedConnections() {
        return collectedConnections;
    }
}
