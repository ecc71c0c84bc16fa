/*
 * Names which part of a call a rule refers to: the receiver, a 0-based positional argument, or
 * nothing. The private base constructor limits subclasses to the three nested ones. Equality is by
 * class and index rather than identity, so a fresh arg(0) equals any other arg(0), and rules
 * holding them compare equal.
 */
package com.pelsatec.dataflow.container.summary;

/** A designator for which operand of a call a rule refers to. */
public abstract class Operand {
    /**
     * These are shared instances, but any Receiver equals any other Receiver because equals checks
     * only the class.
     */
    public static final Operand RECEIVER = new Receiver();

    public static final Operand NONE = new Absent();

    private Operand() {}

    /** The receiver ({@code this}) of the instance call. */
    public static final class Receiver extends Operand {
        private Receiver() {}

        @Override
        public boolean equals(Object other) {
            return other instanceof Receiver;
        }

        @Override
        public int hashCode() {
            return 1;
        }

        @Override
        public String toString() {
            return "receiver";
        }
    }

    /** The {@code index}-th positional argument (0-based). */
    public static final class Arg extends Operand {
        private final int index;

        private Arg(int index) {
            this.index = index;
        }

        public int index() {
            return index;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Arg && ((Arg) other).index == index;
        }

        @Override
        public int hashCode() {
            // For example, arg(0) hashes to 31 and arg(2) to 33, apart from Receiver's 1 and
            // Absent's 2 for any non-negative index.
            return 31 + index;
        }

        @Override
        public String toString() {
            return "arg" + index;
        }
    }

    /** No operand for this slot. */
    public static final class Absent extends Operand {
        private Absent() {}

        @Override
        public boolean equals(Object other) {
            return other instanceof Absent;
        }

        @Override
        public int hashCode() {
            return 2;
        }

        @Override
        public String toString() {
            return "none";
        }
    }

    /** The argument at position {@code i}. */
    public static Operand arg(int i) {
        // Creates a new Arg on each call and does not check the index, so operands must be
        // compared with equals, not ==.
        return new Arg(i);
    }

    /** Creates the exception for an operand that the caller does not handle. */
    public static IllegalArgumentException unhandled(Operand operand) {
        // Only builds the exception; the caller throws it. For example, throw
        // Operand.unhandled(Operand.arg(2)) fails with the message "unhandled operand arg2".
        return new IllegalArgumentException("unhandled operand " + operand);
    }
}
