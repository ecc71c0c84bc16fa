/*
 * A program variable (local, parameter or field) identified by its declaration, or by its
 * qualified name when the declaration cannot be resolved. The reference kept is the one it was
 * parsed from.
 */
package com.pelsatec.dataflow.intermediate;

import java.util.Objects;

import spoon.reflect.declaration.CtElement;
import spoon.reflect.reference.CtFieldReference;
import spoon.reflect.reference.CtVariableReference;

public class Variable {
    private final CtVariableReference<?> reference;

    public Variable(final CtVariableReference<?> reference) {
        this.reference = reference;
    }

    public CtVariableReference<?> getReference() {
        return reference;
    }

    /**
     * Declarations are compared by identity, so two equal-looking locals in different scopes differ.
     */
    protected Object key() {
        final CtElement declaration = reference.getDeclaration();
        if (declaration != null) {
            return new IdentityKey(declaration);
        }
        return reference instanceof CtFieldReference
                ? ((CtFieldReference<?>) reference).getQualifiedName()
                : reference.getSimpleName();
    }

    @Override
    public boolean equals(final Object o) {
        return o != null && o.getClass() == getClass() && key().equals(((Variable) o).key());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key());
    }

    @Override
    public String toString() {
        return reference.getSimpleName();
    }

    private record IdentityKey(CtElement element) {
        @Override
        public boolean equals(final Object o) {
            return o instanceof IdentityKey && ((IdentityKey) o).element == element;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(element);
        }
    }
}
