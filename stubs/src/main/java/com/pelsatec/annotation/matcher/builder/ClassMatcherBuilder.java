/*
 * Small replacement for the unavailable com.pelsatec.annotation matcher library: the builder
 * behind Matcher.ofClass, with the one option its callers set.
 */
package com.pelsatec.annotation.matcher.builder;

import com.pelsatec.annotation.matcher.ClassMatcher;

/** Builds a {@link ClassMatcher} for one class. */
public final class ClassMatcherBuilder {
    private final Class<?> type;
    private boolean subtypes;

    public ClassMatcherBuilder(Class<?> type) {
        this.type = type;
    }

    /** Also accept subtypes of the class. */
    public ClassMatcherBuilder includeSubtypes() {
        this.subtypes = true;
        return this;
    }

    /** The matcher as configured so far. */
    public ClassMatcher build() {
        return new ClassMatcher(type, subtypes);
    }
}
