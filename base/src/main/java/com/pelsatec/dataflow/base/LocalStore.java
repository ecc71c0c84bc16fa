package com.pelsatec.dataflow.base;

/**
 * A storage location whose abstract value a {@link ContextState} holds, such as a local variable
 * or an abstract heap object. Implementations define equality, since states are keyed by it.
 */
public interface LocalStore {
    String name();
}
