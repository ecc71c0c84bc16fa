/*
 * One atom of a branch condition that holds where an element lies: the expression, whether it
 * holds negated, and the definitions its variables read there.
 */
package com.pelsatec.dataflow.contradiction;

import com.pelsatec.dataflow.defuse.chain.DefUseChain;

import java.util.Set;

import spoon.reflect.code.CtExpression;

public class BranchCondition {
    private final CtExpression<?> expression;
    private final boolean negated;
    private final Set<DefUseChain> definitions;

    public BranchCondition(CtExpression<?> expression, boolean negated, Set<DefUseChain> definitions) {
        this.expression = expression;
        this.negated = negated;
        this.definitions = definitions;
    }

    /**
     * The same expression over the same definitions cannot hold and fail at once.
     */
    public boolean areConditionsContradictory(BranchCondition other) {
        return negated != other.negated && expression.equals(other.expression) && definitions.equals(other.definitions);
    }
}
