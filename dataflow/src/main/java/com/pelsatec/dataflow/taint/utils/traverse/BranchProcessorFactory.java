/*
 * Chooses the branch processor for scanning the usages at one chain element.
 */
package com.pelsatec.dataflow.taint.utils.traverse;

import com.pelsatec.dataflow.defuse.chain.DefUseChain;
import com.pelsatec.dataflow.defuse.element.ChainElement;

public final class BranchProcessorFactory {
    private BranchProcessorFactory() {
    }

    public static BranchProcessor getProcessor(ChainElement element, ChainElement initial, DefUseChain chain) {
        return new NormalBranchProcessor();
    }
}
