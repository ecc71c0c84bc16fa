/*
 * Small replacement for the unavailable com.pelsatec.annotation matcher library: a matcher that
 * accepts type references naming one class, or also its subtypes.
 */
package com.pelsatec.annotation.matcher;

import spoon.reflect.reference.CtTypeReference;

/** Accepts Spoon type references to one class, and to its subtypes when so built. */
public final class ClassMatcher implements Matcher {
    private final Class<?> type;
    private final boolean subtypes;

    public ClassMatcher(Class<?> type, boolean subtypes) {
        this.type = type;
        this.subtypes = subtypes;
    }

    /** {@code true} when {@code reference} names the class, or a subtype of it when subtypes are included. */
    public boolean matches(CtTypeReference<?> reference) {
        if (reference == null) {
            return false;
        }
        if (type.getName().equals(reference.getQualifiedName())) {
            return true;
        }
        if (!subtypes || reference.getFactory() == null) {
            return false;
        }
        try {
            return reference.isSubtypeOf(reference.getFactory().Type().createReference(type));
        } catch (RuntimeException unresolvable) {
            // A reference whose hierarchy cannot be resolved matches only by its own name.
            return false;
        }
    }

    @Override
    public String toString() {
        return (subtypes ? "subtypes of " : "") + type.getName();
    }
}
