/*
 * Questions about the chain of call sites that led to one: which call is still open, and whether
 * a new call site repeats one already on the chain.
 */
package com.pelsatec.dataflow.interprocedural;

public final class CallSiteSequenceController {
    private CallSiteSequenceController() {
    }

    /**
     * Skips the invocations that were already returned from: for a return, the call site that
     * entered the method holding the returned-to invocation.
     */
    public static CallSite<?> getUnprocessedCallSite(CallSite<?> callSite) {
        if (callSite instanceof ExecutableReturn) {
            return getUnprocessedCallSite(((IntermediateCallSite<?>) ((ExecutableReturn) callSite).getParent()).getParent());
        }
        return callSite;
    }

    /**
     * False when a call site of the same kind, for the same element and executable, is already on
     * the chain of parents.
     */
    public static boolean isNotRecursion(CallSite<?> callSite) {
        CallSite<?> parent = callSite;
        while (parent instanceof IntermediateCallSite) {
            parent = ((IntermediateCallSite<?>) parent).getParent();
            if (parent.getClass() == callSite.getClass() && parent.get() == callSite.get()
                    && parent.getExecutableFromCall() == callSite.getExecutableFromCall()) {
                return false;
            }
        }
        return true;
    }
}
