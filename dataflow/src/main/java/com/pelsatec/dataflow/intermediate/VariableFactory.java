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
import spoon.reflect.reference.CtVariableReference;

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
            // A reference made from its declaration has no parent, so it is attached to the
            // declaration to let it resolve back to it.
            final CtVariableReference<?> reference = ((CtVariable<?>) element).getReference();
            reference.setParent(element);
            return new Variable(reference);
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
