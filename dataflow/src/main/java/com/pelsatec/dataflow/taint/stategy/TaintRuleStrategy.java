/*
 * The rules handed in by the library's user: what is a source, sink or sanitizer, and which types
 * and methods the walk considers.
 */
package com.pelsatec.dataflow.taint.stategy;

import spoon.reflect.code.CtAbstractInvocation;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.reference.CtTypeReference;

public interface TaintRuleStrategy {
    boolean isSource(CtElement element, CtExecutable<?> method);

    boolean isSink(CtAbstractInvocation<?> invocation);

    boolean isSanitized(CtElement element, Context context);

    boolean isCommonSanitization(CtElement element);

    boolean isBlackListCommonSanitization(CtElement element);

    boolean isBranchDirectionReversed(CtElement element);

    boolean isSourceFirstElementsOnly();

    boolean isPushingCollectionMethod(CtInvocation<?> invocation);

    boolean shouldScanArgumentsOf(CtInvocation<?> invocation);

    boolean isStringConcatenationMethod(CtInvocation<?> invocation);

    boolean isStringsOnly();

    boolean isTypeIgnored(CtTypeReference<?> type);
}
