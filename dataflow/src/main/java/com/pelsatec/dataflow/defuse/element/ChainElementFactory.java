/*
 * Creates the chain element of a control-flow node: an if condition gets a ChainElementIf.
 */
package com.pelsatec.dataflow.defuse.element;

import fr.inria.controlflow.ControlFlowNode;
import fr.inria.controlflow.NodeKind;

import spoon.reflect.code.CtIf;

public final class ChainElementFactory {
    private ChainElementFactory() {
    }

    public static ChainElement of(ControlFlowNode node) {
        if (node.getKind() == NodeKind.BRANCH && node.getStatement() != null
                && node.getStatement().isParentInitialized() && node.getStatement().getParent() instanceof CtIf) {
            return new ChainElementIf(node);
        }
        return new ChainElementImpl(node);
    }
}
