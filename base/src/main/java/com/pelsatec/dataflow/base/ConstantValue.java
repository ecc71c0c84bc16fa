/*
 * Tracks whether a variable holds one known constant, as a three-level lattice: UNDEFINED at the
 * bottom, one CONSTANT per value in the middle and NAC at the top. Instances are made only through
 * the three factory methods. join moves a pair of values upward: UNDEFINED yields to the other
 * side, NAC absorbs everything, and two constants survive only if their values are equal.
 */
package com.pelsatec.dataflow.base;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.Accessors;

import org.jspecify.annotations.Nullable;

/**
 * Utility to answer the question of whether a value holds a constant value.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Value
public class ConstantValue<T> implements AbstractValue<ConstantValue<T>> {
    private enum State {
        /**
         * There is no assignment to this variable yet.
         */
        UNDEFINED,
        /**
         * The variable is assigned exactly one constant value.
         */
        CONSTANT,
        /**
         * The variable is either assigned more than once at some point, difficult or impossible to analyze or of
         * non-constant value.
         */
        NAC // Not a Constant
    }

    /**
     * Private getter, so callers learn the level only through isConstant.
     */
    @Getter(AccessLevel.PRIVATE)
    State state;
    @Getter
    @Accessors(fluent = true)
    @Nullable
    T value;

    /**
     * This is join's neutral element: joining it with any value returns that value unchanged.
     */
    public static <T> ConstantValue<T> undefined() {
        return new ConstantValue<>(State.UNDEFINED, null);
    }

    /**
     * A null value is a legitimate constant here, distinct from undefined(), which also holds
     * null; the level, not the value, tells them apart.
     */
    public static <T> ConstantValue<T> of(@Nullable T value) {
        return new ConstantValue<>(State.CONSTANT, value);
    }

    public static <T> ConstantValue<T> nac() {
        return new ConstantValue<>(State.NAC, null);
    }

    public boolean isConstant() {
        return state == State.CONSTANT;
    }

    @Override
    public ConstantValue<T> join(ConstantValue<T> other) {
        if (this.state == State.UNDEFINED) {
            return other;
        }
        if (other.state == State.UNDEFINED) {
            return this;
        }
        if (this.state == State.NAC) {
            return this;
        }
        if (other.state == State.NAC) {
            return other;
        }
        // Example: of(3) joined with of(3) returns this, while of(3) joined with of(4) returns
        // nac(). Objects.equals is used, so two null constants count as equal.
        if (this.state == State.CONSTANT && other.state == State.CONSTANT) {
            if (Objects.equals(this.value, other.value)) {
                return this;
            } else {
                return ConstantValue.nac();
            }
        }
        throw new IllegalStateException(String.format("Unhandled state: this(%s), other(%s)", this, other));
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // Compares level and value, so undefined() and of(null), both holding null, are not equal.
        if (o instanceof ConstantValue constantAbstractValue) {
            return this.state == constantAbstractValue.state && Objects.equals(this.value, constantAbstractValue.value);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.state, this.value);
    }
}
