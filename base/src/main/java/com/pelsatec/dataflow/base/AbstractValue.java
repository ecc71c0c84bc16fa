/*
 * Defines the lattice contract that every value tracked by the fixpoint iteration must meet. The
 * self-typed parameter lets join and widen take and return the concrete type. ContextState merges
 * its per-variable values with join where control paths meet. It uses widen instead where
 * WorklistStrategy.accumulate reaches a widening point; in both calls the receiver is the older
 * value and the argument the newer one. Because join is idempotent and has bottom as its neutral
 * element, joining an unchanged value yields an equal value, which lets the strategies see that a
 * state stopped changing.
 */
package com.pelsatec.dataflow.base;

/**
 * <a href="https://en.wikipedia.org/wiki/Lattice_(order)">A lattice</a> that is
 * used to abstract values computed by
 * the <a href="https://en.wikipedia.org/wiki/Fixed-point_iteration">fixpoint iteration</a> algorithm defined in this
 * package.
 * For the purposes of the fixpoint iteration, every {@link AbstractValue} must
 * be a join semilattice, i.e. it must have
 * an operation called <a href="https://en.wikipedia.org/wiki/Join_and_meet">join</a>
 * (usually denoted by {@code &or;}). The join operation must have a neutral element
 * (often called the bottom element or {@code &perp;}),
 * such that the following relation holds for every value {@code A} and its neutral element
 * {@code B}: {@code A &or; B=A}.
 * Moreover, the join operation must be
 * <a href="https://en.wikipedia.org/wiki/Join_and_meet#:~:text=Let%20X%20be%20a%20non-empty%20set%20and%20let%20a%2C%20b%2C%20and%20c%20be%20arbitrary%20elements%20of%20X.%20Hence%20%E2%88%A8%20is%20associative.">associative</a>,
 * <a href="https://en.wikipedia.org/wiki/Join_and_meet#:~:text=%E2%8B%8021%20%3D%20L.-,Commutativity,-%5Bedit%5D">
 * commutative</a>, and
 * <a href="https://en.wikipedia.org/wiki/Join_and_meet#:~:text=a%20%E2%88%A8%20(b,also%20must%20be%20associative.">idempotent</a>.
 *
 * @param <T> Self type that extends {@link AbstractValue}. The benefit of having the join method accept {@code T}
 *            instead of {@link AbstractValue} is avoiding unsafe casting and dispatching based on runtime class types
 *            of the concrete join inputs.
 */
public interface AbstractValue<T extends AbstractValue<T>> {
    /**
     * Joins two abstract values together.
     * <p>
     * This operation must be
     * <a href="https://en.wikipedia.org/wiki/Join_and_meet#:~:text=Let%20X%20be%20a%20non-empty%20set%20and%20let%20a%2C%20b%2C%20and%20c%20be%20arbitrary%20elements%20of%20X.%20Hence%20%E2%88%A8%20is%20associative.">associative</a>,
     * <a href="https://en.wikipedia.org/wiki/Join_and_meet#:~:text=%E2%8B%8021%20%3D%20L.-,Commutativity,-%5Bedit%5D">
     * commutative</a>, and
     * <a href="https://en.wikipedia.org/wiki/Join_and_meet#:~:text=a%20%E2%88%A8%20(b,also%20must%20be%20associative.">idempotent</a>.
     *
     * @return join of the two abstract values
     */
    T join(T other);

    /**
     * Widening operation, ensuring convergence of abstract values at possibly looping points of the program.
     * <p>
     * Defaults to the same implementation as {@link AbstractValue#join(AbstractValue)}.
     * <p>
     * The back edge of a loop is an edge that points from a node back to some preceding node in a DFS traversal from a
     * start node.
     */
    default T widen(T newer) {
        // With this default, widening adds nothing beyond join. A value type whose lattice allows
        // an unbounded chain of ever-larger values must override it, or the iteration around a
        // loop may keep growing without end.
        return join(newer);
    }
}
