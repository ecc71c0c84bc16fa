/*
 * A source the walk found: the element, the method holding it, and whether the walk reached it
 * only by going down into called methods from the start.
 */
package com.pelsatec.dataflow.taint;

import lombok.Getter;

import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;

@Getter
public class TaintSource {
    private final CtElement element;
    private final CtExecutable<?> method;
    private final boolean walkOnlyDown;

    private TaintSource(CtElement element, CtExecutable<?> method, boolean walkOnlyDown) {
        this.element = element;
        this.method = method;
        this.walkOnlyDown = walkOnlyDown;
    }

    public static TaintSource createFromElement(CtElement element, CtExecutable<?> method, boolean walkOnlyDown) {
        return new TaintSource(element, method, walkOnlyDown);
    }

    @Override
    public String toString() {
        return element + " in " + method.getSignature();
    }
}
