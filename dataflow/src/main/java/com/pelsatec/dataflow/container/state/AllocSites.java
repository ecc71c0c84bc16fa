/*
 * Hands out one AllocSite per allocation expression or parameter. Each site is cached under its
 * Spoon node by reference, so repeated lookups return the same instance. Constructor calls and
 * array creations share one counter, numbered in first-lookup order (obj@1, then obj@2).
 * Parameters do not use the counter.
 */
package com.pelsatec.dataflow.container.state;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import spoon.reflect.code.CtConstructorCall;
import spoon.reflect.code.CtLoop;
import spoon.reflect.code.CtNewArray;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtParameter;

/**
 * Catalogs allocation sites into stable {@link AllocSite} identities: one per textual
 * {@code new} (keyed by the call or array node) and one per formal parameter. A site allocated
 * inside a loop is marked a {@linkplain AllocSite#summary() summary}. Identity maps keep a site
 * stable across repeated lookups of the same element.
 */
public final class AllocSites {
    private final Map<CtElement, AllocSite> sites = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Incremented only inside computeIfAbsent on the synchronized map, which holds the map's lock
     * while the factory runs.
     */
    private int next;

    /** The site of the {@code new T(...)} {@code call}, created once per call. */
    public AllocSite of(CtConstructorCall<?> call) {
        return sites.computeIfAbsent(
                call, node -> new AllocSite.Construction("obj@" + ++next, call, insideLoop(node)));
    }

    /** The site of the {@code new T[...]} {@code array}, created once per expression. */
    public AllocSite of(CtNewArray<?> array) {
        return sites.computeIfAbsent(
                array, node -> new AllocSite.Array("obj@" + ++next, array, insideLoop(node)));
    }

    /** The seed site of the formal {@code parameter}, created once per declaration. */
    public AllocSite of(CtParameter<?> parameter) {
        return sites.computeIfAbsent(parameter, node -> new AllocSite.Parameter(parameter));
    }

    /** {@code true} when {@code node} sits anywhere inside a loop. */
    private static boolean insideLoop(CtElement node) {
        // Walks up from the node itself. Any direct child of a loop counts, whether the body
        // block, the condition or a for initializer. So new Foo() in while (c) { new Foo(); } is a
        // summary.
        for (CtElement p = node; p != null && p.isParentInitialized(); p = p.getParent()) {
            if (p.getParent() instanceof CtLoop) {
                return true;
            }
        }
        return false;
    }
}
