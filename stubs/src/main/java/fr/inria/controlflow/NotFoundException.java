/*
 * Small own replacement for the unavailable fr.inria.controlflow library: raised when a statement
 * has no node in a control-flow graph.
 */
package fr.inria.controlflow;

/** A statement was looked up in a graph that does not place it. */
public class NotFoundException extends Exception {

    public NotFoundException(final String message) {
        super(message);
    }
}
