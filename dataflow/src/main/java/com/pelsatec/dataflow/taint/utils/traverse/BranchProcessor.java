/*
 * Decides, while a usage is scanned outward, which conditional branches the value passes and
 * what happens where a sanitizer is met.
 */
package com.pelsatec.dataflow.taint.utils.traverse;

import java.util.List;

import spoon.reflect.code.CtConditional;
import spoon.reflect.declaration.CtElement;

public interface BranchProcessor {
    /**
     * Whether the scan goes on past the conditional, reached from its part previous.
     */
    boolean onVisitCtConditional(CtElement previous, CtConditional<?> conditional);

    void processSanitizedElement(CtElement element, CtElement borderStatement);

    /**
     * Elements from which scanning must start again once the current usages are scanned.
     */
    List<CtElement> getElementsToContinue();
}
