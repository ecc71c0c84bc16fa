/*
 * A call site reached from another one during the walk; it lies one call deeper than its parent.
 */
package com.pelsatec.dataflow.interprocedural;

import spoon.reflect.declaration.CtElement;

public abstract class IntermediateCallSite<T extends CtElement> extends CallSite<T> {
    private final CallSite<?> parent;

    protected IntermediateCallSite(CallSite<?> parent, T element) {
        super(element);
        this.parent = parent;
    }

    public CallSite<?> getParent() {
        return parent;
    }

    @Override
    public int getDepth() {
        return parent.getDepth() + 1;
    }
}
