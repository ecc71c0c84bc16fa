/*
 * Finds the conditional expression (c ? a : b) that holds an element below a border statement.
 */
package com.pelsatec.dataflow.taint.utils.traverse;

import org.apache.commons.lang3.tuple.Pair;

import spoon.reflect.code.CtConditional;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.path.CtRole;

public final class BranchContainer {
    private BranchContainer() {
    }

    /**
     * The nearest conditional above the element, with the role (CONDITION, THEN or ELSE) of the
     * part holding the element; both null when none lies between the element and the border.
     */
    public static Pair<CtConditional<?>, CtRole> detectCtCondition(CtElement element, CtElement border) {
        for (CtElement e = element; e != border && e.isParentInitialized(); e = e.getParent()) {
            if (e.getParent() instanceof CtConditional<?>) {
                return Pair.of((CtConditional<?>) e.getParent(), e.getRoleInParent());
            }
        }
        return Pair.of(null, null);
    }
}
