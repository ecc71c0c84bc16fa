/*
 * Implements RuleTable by indexing rules by declaring type name and method signature. A call is
 * answered by walking the declaring type's supertypes breadth-first until one of them has a rule
 * for the same signature. Answers, including misses, are memoized per type and signature in a
 * concurrent map, and container checks are memoized per type name the same way. Both paths share
 * the hierarchy helper, which always ends with java.lang.Object. Rules are written only in the
 * constructor, so cached answers never go stale.
 */
package com.pelsatec.dataflow.container.summary;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import spoon.reflect.reference.CtExecutableReference;
import spoon.reflect.reference.CtTypeReference;

/**
 * A {@link RuleTable} that resolves rules through the type hierarchy.
 *
 * <p>Lookup is by the exact declaring type first and then walks the whole type
 * hierarchy, so a rule declared on {@code java.util.Collection} covers
 * {@code List}, {@code Set}, and any other subtype falls back to it when they
 * aren't targeted individually. Resolved answers (including misses) are cached.
 */
public final class HierarchyRuleTable implements RuleTable {

    /** Rules indexed by exact {@code (declaring type, signature)}. */
    private final Map<Key, Rule> rules = new LinkedHashMap<>();

    /** Memoized hierarchy resolutions, including negative results. */
    private final Map<Key, Optional<Rule>> resolved = new ConcurrentHashMap<>();

    /** Declaring types treated as containers even without an explicit rule. */
    private final Set<String> containers;

    /** Container membership, determined by the full supertype graph. */
    private final Map<String, Boolean> containerTypes = new ConcurrentHashMap<>();

    /** Build a table from individual rules. */
    public HierarchyRuleTable(Collection<Rule> rules) {
        // With an empty container set, isContainer answers false for every type.
        this(rules, Set.of());
    }

    /** Build a table from rules plus container names that may have none. */
    public HierarchyRuleTable(Collection<Rule> rules, Set<String> containers) {
        // Copied so that later changes to the caller's set cannot reach the table; Set.copyOf
        // rejects null names.
        this.containers = Set.copyOf(containers);
        for (Rule rule : rules) {
            // When two rules share an owner and method, put keeps the last one.
            this.rules.put(new Key(rule.signature().owner(), rule.signature().method()), rule);
        }
    }

    @Override
    public Optional<Rule> lookup(CtExecutableReference<?> method) {
        if (method == null) {
            return Optional.empty();
        }
        CtTypeReference<?> declaring = method.getDeclaringType();
        if (declaring == null) {
            // Without a declaring type the call cannot be qualified, so it is
            // not modeled.
            return Optional.empty();
        }

        // For a reference declared on java.util.ArrayList with signature add(java.lang.Object),
        // the first call walks ArrayList's hierarchy. Later calls reuse the cached Optional,
        // whether it is empty or not.
        Key key = new Key(declaring.getQualifiedName(), method.getSignature());
        return resolved.computeIfAbsent(key, k -> resolve(declaring, k.method()));
    }

    /**
     * Resolve {@code signature} against {@code declaring}'s hierarchy: its own
     * rule, then any inherited one.
     *
     * <p>The walk starts at the declaring type itself so an explicit rule takes
     * precedence over the supertypes, and {@code Object} is always reachable for
     * the universal built-ins.
     */
    private Optional<Rule> resolve(CtTypeReference<?> declaring, String signature) {
        // BFS order sets priority. For ArrayList, its direct interface List is visited before
        // Collection, which is only reached one level further up, so List's add rule wins over
        // Collection's.
        for (CtTypeReference<?> candidate : hierarchy(declaring)) {
            Rule rule = rules.get(new Key(candidate.getQualifiedName(), signature));
            if (rule != null) {
                return Optional.of(rule);
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean isContainer(CtTypeReference<?> type) {
        if (type == null || containers.isEmpty()) {
            return false;
        }
        // Cached by qualified name. The answer is true when the type itself or any ancestor,
        // Object included, is one of the configured container names.
        return containerTypes.computeIfAbsent(
                        type.getQualifiedName(),
                        ignored -> hierarchy(type).stream()
                                .anyMatch(t -> containers.contains(t.getQualifiedName())));
    }

    /** {@code type}, all ancestors (BFS), and {@code Object} — no duplicates. */
    static List<CtTypeReference<?>> hierarchy(CtTypeReference<?> start) {
        List<CtTypeReference<?>> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Deque<CtTypeReference<?>> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            CtTypeReference<?> current = queue.poll();
            // Skipping names already seen avoids repeats when two paths reach the same supertype,
            // such as Collection via both List and AbstractList, and stops cycles from looping.
            if (current == null || !seen.add(current.getQualifiedName())) {
                continue;
            }
            out.add(current);
            // A type whose supertypes throw while being resolved still stays in the result; only
            // its own ancestors are lost.
            try {
                Set<CtTypeReference<?>> interfaces = current.getSuperInterfaces();
                if (interfaces != null) {
                    queue.addAll(interfaces);
                }
                CtTypeReference<?> superclass = current.getSuperclass();
                if (superclass != null) {
                    queue.add(superclass);
                }
            } catch (RuntimeException ignored) {
                // Supertypes that cannot be resolved are skipped.
            }
        }
        // Interface references have no superclass edge, so java.lang.Object may
        // not be reached. Always offer that ancestor so universal built-ins
        // (toString, hashCode, equals) resolve.
        if (seen.add("java.lang.Object") && start.getFactory() != null) {
            // Object is appended last, so Object rules have the lowest priority. If BFS already
            // reached Object, seen.add returns false and Object is not added twice.
            out.add(start.getFactory().Type().objectType());
        }
        return out;
    }

    @Override
    public Collection<Rule> all() {
        // Returns an unmodifiable copy ordered by each key's first insertion, since replacing a
        // value in a LinkedHashMap keeps its position.
        return List.copyOf(rules.values());
    }

    /** Declaring type + signature identity for the rule indexes. */
    private static final class Key {
        private final String owner;

        private final String method;

        Key(String owner, String method) {
            this.owner = owner;
            this.method = method;
        }

        String method() {
            return method;
        }

        @Override
        public boolean equals(Object other) {
            // Equality and hashCode use both the owner and the method, so the same signature on
            // two different types gives two distinct keys.
            if (!(other instanceof Key that)) {
                return false;
            }
            return owner.equals(that.owner) && method.equals(that.method);
        }

        @Override
        public int hashCode() {
            return Objects.hash(owner, method);
        }
    }
}
