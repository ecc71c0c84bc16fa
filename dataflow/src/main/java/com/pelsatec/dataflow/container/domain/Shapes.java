/*
 * Classifies containers for the dataflow domain: an allocation site is first sorted by its kind,
 * and construction and parameter sites are then classified by their declared type. That type is
 * tested against two fixed matcher sets, one for standard maps and one for standard sets, each
 * built to accept subtypes. The site overload hands off to the type overload, which checks maps
 * before sets and falls back to Shape.SEQUENCE. So a type that matches neither set, or a missing
 * type, is treated as position-sensitive.
 */
package com.pelsatec.dataflow.container.domain;

import com.pelsatec.annotation.matcher.ClassMatcher;
import com.pelsatec.annotation.matcher.Matcher;
import com.pelsatec.annotation.matcher.builder.ClassMatcherBuilder;
import com.pelsatec.dataflow.container.state.AllocSite;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import spoon.reflect.reference.CtTypeReference;

/**
 * Classifies an allocation site or a {@link CtTypeReference} as the {@link Shape} of container it is, purely from the
 * declared type.
 *
 * <p>A construction or parameter site is classified by its {@linkplain AllocSite#type() type}; a sub-type of a
 * standard {@code java.util} map or set qualifies as {@link Shape#MAP} or {@link Shape#SET}, anything else is a
 * {@link Shape#SEQUENCE}.
 */
public final class Shapes {

    /** {@link java.util.Map} and its standard implementations, including {@code ConcurrentHashMap}. */
    private static final Set<ClassMatcher> MAPS = Set.of(
            Matcher.ofClass(Map.class),
            Matcher.ofClass(HashMap.class),
            Matcher.ofClass(LinkedHashMap.class),
            Matcher.ofClass(TreeMap.class),
            Matcher.ofClass(SortedMap.class),
            Matcher.ofClass(NavigableMap.class),
            Matcher.ofClass(ConcurrentHashMap.class),
            Matcher.ofClass(EnumMap.class),
            Matcher.ofClass(Hashtable.class),
            Matcher.ofClass(Properties.class))
        .stream().map(ClassMatcherBuilder::includeSubtypes).map(ClassMatcherBuilder::build)
        .collect(Collectors.toUnmodifiableSet());

    /** {@link java.util.Set} and its standard implementations. */
    private static final Set<ClassMatcher> SETS = Set.of(
            Matcher.ofClass(Set.class),
            Matcher.ofClass(HashSet.class),
            Matcher.ofClass(LinkedHashSet.class),
            Matcher.ofClass(TreeSet.class),
            Matcher.ofClass(SortedSet.class),
            Matcher.ofClass(NavigableSet.class),
            Matcher.ofClass(EnumSet.class))
        .stream().map(ClassMatcherBuilder::includeSubtypes).map(ClassMatcherBuilder::build)
        .collect(Collectors.toUnmodifiableSet());

    /**
     * Only static classification is offered; there is no instance state.
     */
    private Shapes() {
    }

    /**
     * The {@link Shape} of an allocation site: a construction or parameter by its {@linkplain AllocSite#type() declared
     * type}, an array or unknown site as a sequence.
     */
    public static Shape of(final AllocSite site) {
        // Arrays and unknown sites never reach the type check; every other site must be a
        // construction or a parameter.
        if (!(site instanceof AllocSite.Array) && !(site instanceof AllocSite.Unknown)) {
            if (!(site instanceof AllocSite.Construction) && !(site instanceof AllocSite.Parameter)) {
                // A site of any other AllocSite kind makes this method throw until a branch for it
                // is added here.
                throw new IllegalArgumentException("unhandled allocation site " + site);
            }
            // Example: a site built by new LinkedHashMap<>() has a LinkedHashMap type, which the
            // map matchers accept, giving MAP.
            return of(site.type());
        }
        // an array is not a keyed/unordered container; an unknown site is conservatively position-sensitive
        return Shape.SEQUENCE;
    }

    /** The {@link Shape} of a declared type; a sub-type of {@link java.util.Map}/{@link java.util.Set} qualifies. */
    public static Shape of(final CtTypeReference<?> type) {
        if (type == null) {
            return Shape.SEQUENCE; // no declared type: conservatively position-sensitive
        }
        // Maps are tested first, so a type accepted by both a map and a set matcher is classified
        // as MAP. Because the matchers include subtypes, a class extending HashMap also counts as
        // a map.
        if (MAPS.stream().anyMatch(matcher -> matcher.matches(type))) {
            return Shape.MAP;
        }
        if (SETS.stream().anyMatch(matcher -> matcher.matches(type))) {
            return Shape.SET;
        }
        // Example: ArrayList or a plain List matches neither set and is classified here as
        // SEQUENCE.
        return Shape.SEQUENCE;
    }

}
