/*
 * Maps AST elements to Variables: variable accesses, field accesses (with their owner chain) and
 * variable declarations. Anything else, null included, gives null.
 */
package com.pelsatec.dataflow.intermediate;

import org.jetbrains.annotations.Nullable;

import spoon.reflect.code.CtFieldAccess;
import spoon.reflect.code.CtVariableAccess;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtVariable;

public final class VariableFactory {
    private VariableFactory() {
    }

    @Nullable
    public static Variable parseFromAst(final @Nullable CtElement element) {
        if (element instanceof CtFieldAccess<?>) {
            final CtFieldAccess<?> access = (CtFieldAccess<?>) element;
            return new Field(access.getVariable(), parseFromAst(access.getTarget()));
        }
        if (element instanceof CtVariableAccess<?>) {
            return new Variable(((CtVariableAccess<?>) element).getVariable());
        }
        if (element instanceof CtVariable<?>) {
            return new Variable(((CtVariable<?>) element).getReference());
        }
        return null;
    }

    /**
     * The same field, owned by the given variable instead.
     */
    public static Field swappedOwner(final @Nullable Variable owner, final Field field) {
        return new Field(field.getReference(), owner);
    }
}
