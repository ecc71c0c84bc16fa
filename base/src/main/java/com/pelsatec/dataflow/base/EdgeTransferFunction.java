package com.pelsatec.dataflow.base;

import java.util.Map;

/**
 * Transfers the state joined at an element's input through the element, giving a state for each
 * outgoing edge it chooses to update.
 *
 * @param <ValueT>   Type of value over which the fixpoint iteration algorithm is defined.
 * @param <ElementT> Node of the program-representing structure.
 * @param <EdgeT>    Edge of the program-representing structure.
 */
@FunctionalInterface
public interface EdgeTransferFunction<ValueT extends AbstractValue<ValueT>, ElementT, EdgeT> {
    Map<EdgeT, ContextState<ValueT>> apply(ContextState<ValueT> state, ElementT element);
}
