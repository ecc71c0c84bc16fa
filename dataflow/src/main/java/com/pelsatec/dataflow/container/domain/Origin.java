/*
 * Pairs an element that wrote a value with the expression that produced it. Both parts are
 * compared by reference identity, so two distinct element objects never make equal origins,
 * whatever their own equals says. hashCode uses identity hashes to match.
 */
package com.pelsatec.dataflow.container.domain;

import spoon.reflect.code.CtExpression;
import spoon.reflect.declaration.CtElement;

/**
 * A writer element and the expression whose value it wrote.
 *
 * {@code Origin(CtElement writer, CtExpression<?> value)}
 *   - equality is reference identity of both parts
 *
 * {@snippet :
 *   Origin origin = new Origin(method, expression);
 *   // origin.writer(); origin.value();
 * }
 */
public final class Origin {
    private final CtElement writer;
    private final CtExpression<?> value;

    public Origin(CtElement writer, CtExpression<?> value) {
        this.writer = writer;
        this.value = value;
    }

    public CtElement writer() {
        return writer;
    }

    public CtExpression<?> value() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Origin)) {
            return false;
        }

        Origin o = (Origin) other;
        // == rather than equals keeps two separate but identical-looking expressions apart.
        return o.writer == writer && o.value == value;
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(writer) +
                System.identityHashCode(value);
    }

    @Override
    public String toString() {
        return value + " in " + writer;
    }
}
