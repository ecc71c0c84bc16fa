/*
 * Static helpers over ConstantValue: shared NONE, ANY and NULL instances, a knownness test, and
 * conversion of a known integral number to an int index.
 */
package com.pelsatec.dataflow.container.domain;

import com.pelsatec.dataflow.base.ConstantValue;

import java.util.OptionalInt;

public final class Constant {
    /** The undefined constant. */
    public static final ConstantValue<Object> NONE = ConstantValue.undefined();

    /** Lattice top: not a known constant. */
    public static final ConstantValue<Object> ANY = ConstantValue.nac();

    /** The null constant. */
    public static final ConstantValue<Object> NULL = ConstantValue.of(null);

    private Constant() {
    }

    public static ConstantValue<Object> of(Object value) {
        return ConstantValue.of(value);
    }

    public static boolean isNone(ConstantValue<?> constant) {
        return NONE.equals(constant);
    }

    public static boolean isKnown(ConstantValue<?> constant) {
        return constant.isConstant();
    }

    /** A known non-floating-point numeric value, as an int index. */
    public static OptionalInt asIndex(ConstantValue<?> constant) {
        if (!constant.isConstant()) {
            return OptionalInt.empty();
        }

        Object value = constant.value();
        // Floating values are rejected rather than truncated, so a constant 1.5 never selects slot
        // 1. Other Number types are narrowed with intValue; for example, Long 5 gives index 5.
        if (!(value instanceof Number) ||
                value instanceof Double ||
                value instanceof Float) {
            return OptionalInt.empty();
        }

        return OptionalInt.of(((Number) value).intValue());
    }
}
