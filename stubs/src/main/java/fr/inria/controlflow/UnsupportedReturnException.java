/*
 * Small own replacement for the unavailable fr.inria.controlflow library: raised by the builder for
 * a return it cannot place.
 */
package fr.inria.controlflow;

import spoon.reflect.code.CtReturn;

/** A {@code return} inside the body or a catch of a try that has a {@code finally} block. */
public class UnsupportedReturnException extends RuntimeException {

    public UnsupportedReturnException(final CtReturn<?> statement) {
        super("return inside a try with finally: " + statement);
    }
}
