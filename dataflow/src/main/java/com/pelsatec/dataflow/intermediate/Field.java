/*
 * A field variable seen through its owner variable: a.f is the field f owned by a. A field read
 * through this or a type has no owner.
 */
package com.pelsatec.dataflow.intermediate;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import spoon.reflect.reference.CtVariableReference;

public class Field extends Variable {
    @Nullable
    private final Variable owner;

    public Field(final CtVariableReference<?> reference, final @Nullable Variable owner) {
        super(reference);
        this.owner = owner;
    }

    @Nullable
    public Variable getOwner() {
        return owner;
    }

    @Override
    protected Object key() {
        return Objects.hash(super.key(), owner);
    }

    @Override
    public boolean equals(final Object o) {
        return super.equals(o) && Objects.equals(owner, ((Field) o).owner);
    }

    @Override
    public String toString() {
        return owner == null ? super.toString() : owner + "." + super.toString();
    }
}
