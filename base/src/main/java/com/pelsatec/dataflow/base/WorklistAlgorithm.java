/*
 * Runs a fixpoint iteration by repeatedly taking the lowest-ranked pending element from a priority
 * queue and handing it to a WorklistStrategy. The strategy computes and stores the element's state
 * and queues the elements whose inputs changed. The loop ends only when nothing is pending, so
 * termination depends on the stored states ceasing to change, which the strategy's join and
 * widening points must bring about. The result is the strategy's storage map, which run never
 * clears.
 */
package com.pelsatec.dataflow.base;

import java.util.AbstractQueue;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * This is a helper class to make it easier to create a dataflow analysis that uses a WorklistStrategy.
 *
 * @param <ValueT>   Type of value over which the fixpoint iteration algorithm is defined. Must be a lattice.
 * @param <ElementT> Node or edge of the program-representing structure over which the fixpoint iteration algorithm is
 *                   defined.
 * @param <EdgeT>    Generic edge type which represents the edges of the program-representing structure
 * @param <StorageT> The type of objects that can hold abstract values. Edges with
 *                   {@link WorklistStrategy.EdgeStorage} and nodes with {@link WorklistStrategy.NodeStorage}.
 *                   Implement your own {@link WorklistStrategy} to store values at different objects.
 */
public class WorklistAlgorithm<ValueT extends AbstractValue<ValueT>, ElementT, EdgeT, StorageT> {
    private final WorklistStrategy<ValueT, ElementT, EdgeT, StorageT> strategy;
    private final Comparator<? super ElementT> order;

    /**
     * Creates a new {@link WorklistAlgorithm} with a default iteration order for the elements:
     * the <i>reverse postorder</i> of <a href="https://en.wikipedia.org/wiki/Tree_traversal#Depth-first_search">depth
     * first search</a> guided by the strategy's starting element.
     */
    public WorklistAlgorithm(WorklistStrategy<ValueT, ElementT, EdgeT, StorageT> strategy) {
        // Ranks are fixed here by one depth first search; elements the search did not reach sort
        // last.
        this(strategy, Worklists.reversePostorder(strategy.worklist));
    }

    public WorklistAlgorithm(WorklistStrategy<ValueT, ElementT, EdgeT, StorageT> strategy,
        Comparator<? super ElementT> order) {
        this.strategy = strategy;
        this.order = order;
    }

    public Map<StorageT, ContextState<ValueT>> run() {
        // The UniqueQueue wrapper keeps an element from waiting twice, so an element queued by
        // several predecessors before its turn is processed once, with all their changes.
        Queue<ElementT> worklist = new UniqueQueue<>(new PriorityQueue<>(this.order));
        worklist.add(strategy.start());
        ElementT current;
        while ((current = worklist.poll()) != null) {
            strategy.step(current, worklist);
        }
        return strategy.getMap();
    }

    /**
     * Queue that ignores elements which are already queued.
     */
    private static final class UniqueQueue<E> extends AbstractQueue<E> {
        private final Queue<E> queue;
        private final Set<E> queued = new HashSet<>();

        /**
         * Must be empty.
         */
        UniqueQueue(Queue<E> queue) {
            // Elements already in the given queue would be missing from the queued set, so
            // duplicates of them could be added.
            this.queue = queue;
        }

        @Override
        public boolean offer(E element) {
            // Duplicates are dropped silently. Returning true anyway keeps AbstractQueue.add,
            // which throws when offer returns false, from failing on a repeated add or addAll.
            if (queued.add(element)) {
                queue.offer(element);
            }
            return true;
        }

        @Override
        public @Nullable E poll() {
            E element = queue.poll();
            if (element != null) {
                // Forgetting the element once polled lets it be queued again later, which a loop
                // needs to revisit a node after its state changes.
                queued.remove(element);
            }
            return element;
        }

        @Override
        public @Nullable E peek() {
            return queue.peek();
        }

        @Override
        public int size() {
            return queue.size();
        }

        @Override
        public Iterator<E> iterator() {
            // Unmodifiable so that removal through the iterator cannot put the queue out of step
            // with the queued set.
            return Collections.unmodifiableCollection(queue).iterator();
        }
    }
}
