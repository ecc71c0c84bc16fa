/*
 * Interns variable references into Var slots through two synchronized maps. One is keyed by
 * declaration-node identity and numbered v1, v2 in first-lookup order. The other is keyed by
 * simple name, for references whose declaration cannot be found. Two references to the same
 * declared local therefore share a slot, while every unresolved reference named count shares one
 * name:count slot.
 */
package com.pelsatec.dataflow.container.state;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import spoon.reflect.declaration.CtVariable;
import spoon.reflect.reference.CtVariableReference;

/**
 * Interns variable references into stable {@link Var} identities. A reference whose declaration
 * resolves keys by the declaration node, so each declaration is one slot and a write through any
 * of its references joins the same cell. An unresolvable reference falls back to a per-name
 * external slot.
 */
public final class Vars {
    private final Map<CtVariable<?>, Var> byDeclaration = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<String, Var> byName = Collections.synchronizedMap(new HashMap<>());
    private int next;

    /** The slot of a resolved {@code reference}, or the name-keyed external slot when unresolvable. */
    public Var of(CtVariableReference<?> reference) {
        CtVariable<?> declaration = declarationOf(reference);
        if (declaration != null) {
            return ofDeclaration(declaration);
        }
        // Reached when getDeclaration threw a RuntimeException or returned null.
        return byName.computeIfAbsent(reference.getSimpleName(), name -> new Var(name, "name:" + name));
    }

    /** The slot of a declared {@code declaration}. */
    public Var ofDeclaration(CtVariable<?> declaration) {
        // The counter advances only when a declaration is seen for the first time.
        return byDeclaration.computeIfAbsent(
                declaration, decl -> new Var(decl.getSimpleName(), "v" + ++next));
    }

    /** The resolved declaration, or {@code null} when it cannot be resolved. */
    private static CtVariable<?> declarationOf(CtVariableReference<?> reference) {
        try {
            return reference.getDeclaration();
        } catch (RuntimeException unresolvable) {
            return null;
        }
    }
}
