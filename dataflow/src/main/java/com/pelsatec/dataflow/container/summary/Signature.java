/*
 * Names the library method a Rule matches: the declaring type's qualified name and the method's
 * erased signature, written name(fully.qualified.Type,...) as Spoon's getSignature prints it.
 * HierarchyRuleTable indexes rules by these two parts.
 */
package com.pelsatec.dataflow.container.summary;

import java.util.Objects;

/** The {@code (owner, method)} identity of a summarized library method. */
public final class Signature {
    private final String owner;
    private final String method;

    public Signature(String owner, String method) {
        this.owner = Objects.requireNonNull(owner);
        this.method = Objects.requireNonNull(method);
    }

    /** Qualified name of the declaring type, e.g. {@code java.util.List}. */
    public String owner() {
        return owner;
    }

    /** The method signature, e.g. {@code add(java.lang.Object)}. */
    public String method() {
        return method;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Signature that && owner.equals(that.owner) && method.equals(that.method);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, method);
    }

    @Override
    public String toString() {
        return owner + "#" + method;
    }
}
