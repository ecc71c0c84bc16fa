/*
 * Small replacement for the unavailable com.pelsatec.annotation matcher library: only the entry
 * point its callers use, which starts a class matcher for a JVM class.
 */
package com.pelsatec.annotation.matcher;

import com.pelsatec.annotation.matcher.builder.ClassMatcherBuilder;

/** Entry point for building matchers over Spoon program elements. */
public interface Matcher {

    /** A builder for a matcher that accepts references to {@code type}. */
    static ClassMatcherBuilder ofClass(Class<?> type) {
        return new ClassMatcherBuilder(type);
    }
}
