/*
 * One interned variable slot, handed out by Vars. Like AllocSite it is a LocalStore key, so a
 * ContextState holds a variable's value under it beside heap objects. Equality and hashing use the
 * id alone (v1, v2, or name:x for an unresolved reference); the simple name is for printing.
 */
package com.pelsatec.dataflow.container.state;

import com.pelsatec.dataflow.base.LocalStore;

/**
 * A variable slot of the abstract store: a simple name plus the stable id {@link Vars} gave it.
 * Equality is identity by {@link #id()}.
 */
public final class Var implements LocalStore {
    private final String name;
    private final String id;

    /** Package-private, so slots are made by {@link Vars}. */
    Var(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /** The variable's simple name. */
    @Override
    public String name() {
        return name;
    }

    /** The stable identity label, e.g. {@code v1}. */
    public String id() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Var && id.equals(((Var) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name + "#" + id;
    }
}
