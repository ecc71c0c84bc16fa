package com.pelsatec.dataflow.base;

/**
 * Transfers the state joined at an element's input through the element, giving its output state.
 *
 * @param <ValueT>   Type of value over which the fixpoint iteration algorithm is defined.
 * @param <ElementT> Node or edge of the program-representing structure.
 */
@FunctionalInterface
public interface TransferFunction<ValueT extends AbstractValue<ValueT>, ElementT> {
    ContextState<ValueT> apply(ContextState<ValueT> state, ElementT element);
}
