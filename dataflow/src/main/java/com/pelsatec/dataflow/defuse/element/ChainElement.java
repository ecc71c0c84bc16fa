/*
 * Contract for one control-flow node in a def-use chain. It exposes the node and its AST element,
 * the accesses of a given variable inside that element, the reads that define the variable there,
 * and whether the node is the begin node.
 */
package com.pelsatec.dataflow.defuse.element;

import com.pelsatec.dataflow.intermediate.Variable;

import fr.inria.controlflow.ControlFlowNode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import spoon.reflect.code.CtVariableAccess;
import spoon.reflect.declaration.CtElement;

public interface ChainElement {

    @Nullable
    CtElement getElement();

    ControlFlowNode getNode();

    /**
     * By default, accesses on assignment left-hand sides count as usages too.
     */
    default List<CtVariableAccess<?>> getVariableUsages(Variable owner) {
        return getVariableUsages(owner, false);
    }

    List<CtVariableAccess<?>> getVariableUsages(Variable owner, boolean ignoreAssigned);

    List<CtVariableAccess<?>> getDefiningVariables(Variable owner);

    boolean isBegin();
}
