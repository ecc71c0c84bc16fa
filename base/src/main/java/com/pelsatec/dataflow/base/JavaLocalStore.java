package com.pelsatec.dataflow.base;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import spoon.reflect.code.CtVariableAccess;
import spoon.reflect.declaration.CtVariable;
import spoon.reflect.reference.CtFieldReference;
import spoon.reflect.reference.CtVariableReference;

/**
 * A Java variable as a {@link LocalStore}. A declaration and every access to it give equal
 * stores, keyed by the variable's name; a field's key also holds its declaring type, so a field
 * and a local of the same name stay apart.
 */
@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class JavaLocalStore implements LocalStore {
    private final String key;

    public static JavaLocalStore of(CtVariableAccess<?> access) {
        return of(access.getVariable());
    }

    public static JavaLocalStore of(CtVariable<?> declaration) {
        return of(declaration.getReference());
    }

    private static JavaLocalStore of(CtVariableReference<?> reference) {
        if (reference instanceof CtFieldReference && ((CtFieldReference<?>) reference).getDeclaringType() != null) {
            return new JavaLocalStore(((CtFieldReference<?>) reference).getDeclaringType().getQualifiedName() + "#"
                + reference.getSimpleName());
        }
        return new JavaLocalStore(reference.getSimpleName());
    }

    @Override
    public String name() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
