/*
 * How the walk handles one call site: where it starts, and a hook to adjust the starting usages.
 * The plain strategy starts from the call site's initial elements and keeps the usages found.
 */
package com.pelsatec.dataflow.interprocedural.strategy;

import com.pelsatec.dataflow.defuse.chain.DefUseChain;
import com.pelsatec.dataflow.interprocedural.CallSite;
import com.pelsatec.dataflow.taint.utils.Usage;

import java.util.List;
import java.util.Map;

import spoon.reflect.declaration.CtElement;

public class CallSiteStrategy<T extends CallSite<?>> {
    private final T callSite;

    public CallSiteStrategy(T callSite) {
        this.callSite = callSite;
    }

    public T getCallSite() {
        return callSite;
    }

    public List<CtElement> getInitialElements() {
        return callSite.getInitialElements();
    }

    public void prepareInitialUsages(Map<DefUseChain, Usage> usages) {
    }
}
