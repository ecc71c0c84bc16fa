/*
 * Provides a small builder DSL for declaring how container methods affect container contents.
 * summaries runs a caller-supplied lambda against a fresh Builder. Each sequence, map, set or
 * external call opens a scope bound to one owner name and a Shape, and each fluent scope method
 * turns a method name into a Rule added to the builder's shared list. When the lambda returns, the
 * collected rules and the set of owner names registered as containers are passed to a
 * HierarchyRuleTable. All scopes opened from one builder write into the same list, so rules
 * collect in call order.
 */
package com.pelsatec.dataflow.container.summary;

import com.pelsatec.dataflow.container.domain.Shape;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class Summaries {

    private Summaries() {
    }

    /**
     * The builder is created once per call, and the body may open any number of scopes. Rules are
     * handed over in the order the body registered them.
     */
    public static RuleTable summaries(Consumer<Builder> body) {
        Builder builder = new Builder();
        body.accept(builder);
        return new HierarchyRuleTable(builder.rules, builder.containers);
    }

    /**
     * Shorthands so a summaries body can write arg(0) or receiver() without qualifying Operand.
     */
    public static Operand arg(int index) {
        return Operand.arg(index);
    }

    public static Operand receiver() {
        return Operand.RECEIVER;
    }

    /**
     * Accumulates rules from every scope opened on it. The constructor is private, so only
     * summaries creates one.
     */
    public static final class Builder {

        /**
         * Rules keep duplicates in registration order. containers is a HashSet, so declaring the
         * same owner twice leaves one entry.
         */
        private final List<Rule> rules = new ArrayList<>();
        private final Set<String> containers = new HashSet<>();

        private Builder() {
        }

        public SequenceScope sequence(String owner) {
            containers.add(owner);
            return new SequenceScope(this, owner);
        }

        public MapScope map(String owner) {
            containers.add(owner);
            return new MapScope(this, owner);
        }

        public SetScope set(String owner) {
            containers.add(owner);
            return new SetScope(this, owner);
        }

        /**
         * Unlike the other three entry points, external does not add the owner to containers,
         * though its rules still go into the shared list.
         */
        public ExternalScope external(String owner) {
            return new ExternalScope(this, owner);
        }

        /**
         * Package-private; it is reached only through Scope.rule.
         */
        void add(Rule rule) {
            rules.add(rule);
        }
    }

    /**
     * S is the concrete scope type, so chained calls keep subclass-specific methods available, for
     * example sequence(o).readonly(m).append(n, arg(0)).
     */
    public abstract static class Scope<S extends Scope<S>> {

        final Builder builder;
        final String owner;
        final Shape shape;

        Scope(Builder builder, String owner, Shape shape) {
            this.builder = builder;
            this.owner = owner;
            this.shape = shape;
        }

        /**
         * Each subclass declares itself as S, so this cast returns the concrete scope.
         */
        @SuppressWarnings("unchecked")
        S self() {
            return (S) this;
        }

        /**
         * Every rule from this scope is keyed by the scope's owner plus the method name.
         */
        Signature sig(String method) {
            return new Signature(owner, method);
        }

        /**
         * Registers the rule with the shared builder and returns this scope so calls can chain.
         */
        S rule(Rule rule) {
            builder.add(rule);
            return self();
        }

        /**
         * The one-argument forms of the five generic operations target the receiver. The
         * two-argument forms let the rule act on another operand, for example readonly(m, arg(0)).
         */
        public S readonly(String method) {
            return readonly(method, Operand.RECEIVER);
        }

        public S readonly(String method, Operand target) {
            return rule(Rule.of(sig(method), shape, Op.READONLY, target));
        }

        public S clear(String method) {
            return clear(method, Operand.RECEIVER);
        }

        public S clear(String method, Operand target) {
            return rule(Rule.of(sig(method), shape, Op.CLEAR, target));
        }

        public S readAny(String method) {
            return readAny(method, Operand.RECEIVER);
        }

        public S readAny(String method, Operand target) {
            return rule(Rule.of(sig(method), shape, Op.READ_ANY, target));
        }

        public S escape(String method) {
            return escape(method, Operand.RECEIVER);
        }

        public S escape(String method, Operand target) {
            return rule(Rule.of(sig(method), shape, Op.ESCAPE, target));
        }

        public S alias(String method) {
            return alias(method, Operand.RECEIVER);
        }

        public S alias(String method, Operand target) {
            return rule(Rule.of(sig(method), shape, Op.ALIAS, target));
        }
    }

    /**
     * Adds ordered and indexed operations. Keyed operations go through Rule.keyed with a key
     * operand.
     */
    public static final class SequenceScope extends Scope<SequenceScope> {

        SequenceScope(Builder builder, String owner) {
            super(builder, owner, Shape.SEQUENCE);
        }

        public SequenceScope append(String method, Operand value) {
            return append(method, Operand.RECEIVER, value);
        }

        public SequenceScope append(String method, Operand target, Operand value) {
            return rule(Rule.of(sig(method), shape, Op.APPEND, target, value));
        }

        /**
         * Unlike append, merge and mergeAll have no target overload and always act on the
         * receiver.
         */
        public SequenceScope merge(String method, Operand value) {
            return rule(Rule.of(sig(method), shape, Op.MERGE, Operand.RECEIVER, value));
        }

        public SequenceScope mergeAll(String method, Operand source) {
            return rule(Rule.of(sig(method), shape, Op.MERGE_ALL, Operand.RECEIVER, source));
        }

        public SequenceScope insertAt(String method, Operand key, Operand value) {
            return insertAt(method, Operand.RECEIVER, key, value);
        }

        public SequenceScope insertAt(String method, Operand target, Operand key, Operand value) {
            return rule(Rule.keyed(sig(method), shape, Op.INSERT_AT, target, key, value));
        }

        /**
         * Removal by index has no value, so Operand.NONE fills the value slot.
         */
        public SequenceScope removeAt(String method, Operand key) {
            return rule(Rule.keyed(sig(method), shape, Op.REMOVE_AT, Operand.RECEIVER, key, Operand.NONE));
        }

        /**
         * removeValue, readLast and readFirst carry no operand besides the receiver.
         */
        public SequenceScope removeValue(String method) {
            return rule(Rule.of(sig(method), shape, Op.REMOVE_VALUE, Operand.RECEIVER));
        }

        public SequenceScope readAt(String method, Operand key) {
            return rule(Rule.keyed(sig(method), shape, Op.READ_AT, Operand.RECEIVER, key, Operand.NONE));
        }

        public SequenceScope readLast(String method) {
            return rule(Rule.of(sig(method), shape, Op.READ_LAST, Operand.RECEIVER));
        }

        public SequenceScope readFirst(String method) {
            return rule(Rule.of(sig(method), shape, Op.READ_FIRST, Operand.RECEIVER));
        }

        public SequenceScope permute(String method) {
            return permute(method, Operand.RECEIVER);
        }

        public SequenceScope permute(String method, Operand target) {
            return rule(Rule.of(sig(method), shape, Op.PERMUTE, target));
        }
    }

    /**
     * Every map operation is keyed and acts on the receiver. mayInsertAt records a distinct op,
     * MAY_INSERT_AT, rather than INSERT_AT.
     */
    public static final class MapScope extends Scope<MapScope> {

        MapScope(Builder builder, String owner) {
            super(builder, owner, Shape.MAP);
        }

        public MapScope insertAt(String method, Operand key, Operand value) {
            return rule(Rule.keyed(sig(method), shape, Op.INSERT_AT, Operand.RECEIVER, key, value));
        }

        public MapScope mayInsertAt(String method, Operand key, Operand value) {
            return rule(Rule.keyed(sig(method), shape, Op.MAY_INSERT_AT, Operand.RECEIVER, key, value));
        }

        public MapScope removeAt(String method, Operand key) {
            return rule(Rule.keyed(sig(method), shape, Op.REMOVE_AT, Operand.RECEIVER, key, Operand.NONE));
        }

        public MapScope readAt(String method, Operand key) {
            return rule(Rule.keyed(sig(method), shape, Op.READ_AT, Operand.RECEIVER, key, Operand.NONE));
        }

        /**
         * The fallback operand occupies the slot that insertions use for the value.
         */
        public MapScope readAtOr(String method, Operand key, Operand fallback) {
            return rule(Rule.keyed(sig(method), shape, Op.READ_AT_OR, Operand.RECEIVER, key, fallback));
        }
    }

    /**
     * Besides the generic operations, a set offers only merge and removeValue, both on the
     * receiver.
     */
    public static final class SetScope extends Scope<SetScope> {

        SetScope(Builder builder, String owner) {
            super(builder, owner, Shape.SET);
        }

        public SetScope merge(String method, Operand value) {
            return rule(Rule.of(sig(method), shape, Op.MERGE, Operand.RECEIVER, value));
        }

        public SetScope removeValue(String method) {
            return rule(Rule.of(sig(method), shape, Op.REMOVE_VALUE, Operand.RECEIVER));
        }
    }

    /**
     * Uses the sequence shape, but its owner is never listed as a container. Its permute and
     * append take an explicit target only.
     */
    public static final class ExternalScope extends Scope<ExternalScope> {

        ExternalScope(Builder builder, String owner) {
            super(builder, owner, Shape.SEQUENCE);
        }

        public ExternalScope permute(String method, Operand target) {
            return rule(Rule.of(sig(method), shape, Op.PERMUTE, target));
        }

        public ExternalScope append(String method, Operand target, Operand value) {
            return rule(Rule.of(sig(method), shape, Op.APPEND, target, value));
        }
    }
}
