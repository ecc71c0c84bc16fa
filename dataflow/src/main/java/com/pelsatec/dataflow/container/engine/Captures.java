/*
 * Defines a callback through which an analysis reports each evaluated expression's value as it is
 * computed.
 */
package com.pelsatec.dataflow.container.engine;

import spoon.reflect.code.CtExpression;

/**
 * A sink for the analysed value of each expression a transfer function evaluates.
 *
 * <p>A capturing analysis reports each expression's value through this sink during the transfer, and
 * {@link Evaluating} reads it back.
 *
 * @param <V> the abstract value to observe
 */
@FunctionalInterface
public interface Captures<V> {

    /** A sink that discards every capture. */
    static <V> Captures<V> none() {
        // The no-op sink ignores both arguments, so an analysis can always call record.
        return (expression, value) -> {
        };
    }

    /** Records the {@code value} analysed for the expression {@code expression}. */
    void record(CtExpression<?> expression, V value);
}
