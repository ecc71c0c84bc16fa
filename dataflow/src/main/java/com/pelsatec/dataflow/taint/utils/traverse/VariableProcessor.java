/*
 * Callback interface with one handler each for variable accesses, field accesses and method
 * invocations, for code that walks expressions and reacts to each of these three kinds.
 */
package com.pelsatec.dataflow.taint.utils.traverse;

import spoon.reflect.code.CtFieldAccess;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.code.CtVariableAccess;

public interface VariableProcessor {
    /**
     * Handles a variable access.
     * @param variableAccess - variable access expression
     */
    void visitCtVariableAccess(CtVariableAccess<?> variableAccess);

    /**
     * Handles a field access.
     * @param fieldAccess  - field access expression
     */
    void visitCtFieldAccess(CtFieldAccess<?> fieldAccess);

    /**
     * Handles an invocation.
     * @param invocation  - invocation expression
     */
    void visitCtInvocation(CtInvocation<?> invocation);
}
