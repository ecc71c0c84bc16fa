/*
 * Unchecked exception that carries only a message naming a control-flow construct outside what the
 * engine models.
 */
package com.pelsatec.dataflow.container.engine;

/**
 * Thrown when the engine meets a control-flow construct it does not model.
 */
public final class UnsupportedGraphException extends RuntimeException {
    /**
     * Fixed serial version for this serializable exception type.
     */
    private static final long serialVersionUID = 1L;

    /** Creates an exception describing the unsupported construct. */
    public UnsupportedGraphException(String message) {
        super(message);
    }
}
