/*
 * What the rule strategy is told about the place it judges: whether the element lies in a branch
 * condition, whether it starts the walk of a variable, and which variable is walked.
 */
package com.pelsatec.dataflow.taint.stategy;

import org.jetbrains.annotations.Nullable;

import spoon.reflect.reference.CtVariableReference;

public interface Context {
    boolean isStartOfVariableTraverse();

    boolean isAccessedBranchCondition();

    @Nullable
    CtVariableReference<?> getCurrentVariable();
}
