/*
 * Holds one immutable rule: the method signature it matches, a container shape, an Op, and three
 * operands for target, key and value. The constructor rejects every null part, so an absent key or
 * value is represented by Operand.NONE, which the of factories fill in. equals and hashCode cover
 * all six parts, so rules built separately from equal parts are interchangeable.
 */
package com.pelsatec.dataflow.container.summary;

import com.pelsatec.dataflow.container.domain.Shape;

import java.util.Objects;

/**
 * A specification of how a single library method operates on a container.
 */
public final class Rule {
    private final Signature signature;

    private final Shape shape;

    private final Op op;

    /** Where the action lands: the receiver or an argument. */
    private final Operand target;

    /** A key operand for keyed operations; absent otherwise. */
    private final Operand key;

    /**
     * The operand supplying content: a value operand for element-adders, or a
     * source operand for {@link Op#MERGE_ALL}. Absent when the rule has none.
     */
    private final Operand value;

    /**
     * requireNonNull throws NullPointerException on the first null part it meets.
     */
    public Rule(Signature signature, Shape shape, Op op, Operand target, Operand key, Operand value) {
        this.signature = Objects.requireNonNull(signature);
        this.shape = Objects.requireNonNull(shape);
        this.op = Objects.requireNonNull(op);
        this.target = Objects.requireNonNull(target);
        this.key = Objects.requireNonNull(key);
        this.value = Objects.requireNonNull(value);
    }

    /** Construct an unkeyed rule. */
    public static Rule of(Signature signature, Shape shape, Op op, Operand target) {
        return new Rule(signature, shape, op, target, Operand.NONE, Operand.NONE);
    }

    /** Construct an unkeyed rule with an explicit value operand. */
    public static Rule of(Signature signature, Shape shape, Op op, Operand target, Operand value) {
        // The key stays NONE, while the value carries the element or source operand, such as
        // arg(0).
        return new Rule(signature, shape, op, target, Operand.NONE, value);
    }

    /** Construct a keyed rule. */
    public static Rule keyed(Signature signature, Shape shape, Op op, Operand target, Operand key, Operand value) {
        return new Rule(signature, shape, op, target, key, value);
    }

    /** Signature identifying the library method. */
    public Signature signature() {
        return signature;
    }

    /** Container shape handled by this rule. */
    public Shape shape() {
        return shape;
    }

    /** Transfer operation applied when the rule matches. */
    public Op op() {
        return op;
    }

    /** Operand receiving the container effect. */
    public Operand target() {
        return target;
    }

    /** Key operand for keyed map-like operations, absent otherwise. */
    public Operand key() {
        return key;
    }

    /** Value or source operand that contributes content. */
    public Operand value() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Rule)) {
            return false;
        }
        Rule that = (Rule) other;
        // Shape is compared by identity and the operands by equals, so two rules built with
        // separate arg(0) instances are still equal.
        return signature.equals(that.signature)
                && shape == that.shape
                && op == that.op
                && target.equals(that.target)
                && key.equals(that.key)
                && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signature, shape, op, target, key, value);
    }

    @Override
    public String toString() {
        // Shape and operands are left out, so two rules that differ only in those print alike.
        return signature + " -> " + op;
    }
}
