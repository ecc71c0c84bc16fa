/*
 * Wraps one store slot's value as an AbstractValue, so a ContextState of cells can join slot by
 * slot while keeping variable values and object contents apart. Exactly one of the two fields is
 * non-null: the constructor is private and both factories reject null. The accessors and join
 * check which field is set, and they throw on a mismatch instead of returning a default.
 */
package com.pelsatec.dataflow.container.state;

import com.pelsatec.dataflow.base.AbstractValue;

import java.util.Objects;

/**
 * The tagged content of one abstract-store slot: a slot holds either a scalar ({@code V}, a
 * {@link Var}'s value) or heap contents ({@code H}, an {@link AllocSite}'s value), never both. A
 * type clash — {@link #contents()} of a {@link #ofScalar scalar} cell (a variable read as an
 * object), or {@link #scalar()} of a {@link #ofContents contents} cell — and joining the two
 * variants throw rather than silently fabricating a value. {@link #equals}/{@link #hashCode}
 * compare the held component.
 */
public final class Cell<V extends AbstractValue<V>, H extends AbstractValue<H>>
        implements AbstractValue<Cell<V, H>> {
    private final V scalar;
    private final H contents;

    /**
     * Private, so every cell comes through ofScalar or ofContents, which keep exactly one field
     * non-null.
     */
    private Cell(V scalar, H contents) {
        this.scalar = scalar;
        this.contents = contents;
    }

    /** A cell holding the scalar {@code value} of a variable. */
    public static <V extends AbstractValue<V>, H extends AbstractValue<H>> Cell<V, H> ofScalar(V value) {
        return new Cell<>(Objects.requireNonNull(value), null);
    }

    /** A cell holding the heap {@code contents} of an allocation site. */
    public static <V extends AbstractValue<V>, H extends AbstractValue<H>> Cell<V, H> ofContents(H value) {
        return new Cell<>(null, Objects.requireNonNull(value));
    }

    /** {@code true} when this cell holds a scalar, {@code false} when it holds heap contents. */
    public boolean isScalar() {
        // A false result means contents, because a cell without a scalar always has contents.
        return scalar != null;
    }

    /** The scalar value; a contents slot read as a variable is a type clash and throws. */
    public V scalar() {
        if (scalar == null) {
            throw new IllegalStateException("an object's contents read as a variable: " + this);
        }
        return scalar;
    }

    /** The heap contents; a scalar slot read as an object is a type clash and throws. */
    public H contents() {
        if (contents == null) {
            throw new IllegalStateException("a variable read as an object's contents: " + this);
        }
        return contents;
    }

    /**
     * Joins two cells of the <em>same</em> variant (scalar with scalar, contents with contents).
     * Joining the two variants throws.
     */
    @Override
    public Cell<V, H> join(Cell<V, H> other) {
        // Same-tag joins delegate to the held component. For example, two scalar cells join to a
        // new scalar cell holding their joined values.
        if (isScalar() && other.isScalar()) {
            return ofScalar(scalar.join(other.scalar));
        }
        if (!isScalar() && !other.isScalar()) {
            return ofContents(contents.join(other.contents));
        }
        throw new IllegalArgumentException(
                "a variable joined with an object: " + this + " ⊔ " + other);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Cell)) {
            return false;
        }
        Cell<?, ?> that = (Cell<?, ?>) other;
        // The null field differs by tag, so a scalar cell never equals a contents cell, even when
        // the held values print alike.
        return Objects.equals(scalar, that.scalar) && Objects.equals(contents, that.contents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scalar, contents);
    }

    @Override
    public String toString() {
        // Prints only the held component, with no tag.
        return String.valueOf(isScalar() ? scalar : contents);
    }
}
