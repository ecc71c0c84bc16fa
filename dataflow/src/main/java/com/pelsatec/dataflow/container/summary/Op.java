/*
 * Lists the operations a rule can apply and sorts them into five private kinds that callers see
 * only through three predicates. growsOnly is true for the four adding operations, and mutates is
 * true for the four that write, remove or clear. isRead is true for the five READ_ operations.
 * READONLY, PERMUTE, ALIAS and ESCAPE answer false to all three.
 */
package com.pelsatec.dataflow.container.summary;

/** Operations that a rule can apply to a call's operands. */
public enum Op {
    /** Append the value operand. */
    APPEND(Kind.GROW),

    /** Merge a value operand without absence reasoning. */
    MERGE(Kind.GROW),

    /** Merge all known content from a container operand. */
    MERGE_ALL(Kind.GROW),

    /** Insert at a key only when it is absent. */
    MAY_INSERT_AT(Kind.GROW),

    /** Write a possibly-created keyed slot. */
    INSERT_AT(Kind.MUTATE),

    /** Remove at the index operand. */
    REMOVE_AT(Kind.MUTATE),

    /** Remove the value. */
    REMOVE_VALUE(Kind.MUTATE),

    /** Clear the whole container. */
    CLEAR(Kind.MUTATE),

    /** Read at the index operand. */
    READ_AT(Kind.READ),

    /** Read by key or return an operand-defined default. */
    READ_AT_OR(Kind.READ),

    /** Read the last element. */
    READ_LAST(Kind.READ),

    /** Read the first element. */
    READ_FIRST(Kind.READ),

    /** Read some element. */
    READ_ANY(Kind.READ),

    /** Observe size or emptiness only. */
    READONLY(Kind.OBSERVE),

    /** Mutate order without changing cardinality or elements. */
    PERMUTE(Kind.OBSERVE),

    /** Expose the receiver through an operation outside the modeled dataflow. */
    ESCAPE(Kind.ESCAPE),

    /** Return or become an alias of another receiver/argument. */
    ALIAS(Kind.OBSERVE);

    /**
     * Kept private so that callers classify an operation only through the predicates below;
     * OBSERVE and ESCAPE have no predicate of their own.
     */
    private enum Kind {
        GROW,
        MUTATE,
        READ,
        OBSERVE,
        ESCAPE
    }

    private final Kind kind;

    Op(Kind kind) {
        this.kind = kind;
    }

    public boolean growsOnly() { return kind == Kind.GROW; }

    public boolean mutates() { return kind == Kind.MUTATE; }

    public boolean isRead() { return kind == Kind.READ; }
}
