/*
 * Supplies the per-element step of the worklist iteration and owns its results: a map from storage
 * objects (edges or nodes, depending on the subclass) to context states. Each step joins the
 * states stored at the element's predecessors and applies the transfer function. It merges the
 * output into the stored state with join, or with widen at widening points, and queues affected
 * elements only when a stored state actually changed. Subclasses choose the storage type by
 * implementing previous, next, target and handleNext; the shared map is read through context and
 * written through put.
 */
package com.pelsatec.dataflow.base;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * This strategy defines how elements are ordered, how the worklist for the
 * {@link WorklistAlgorithm} is initialized and how an
 * iteration looks like. Every iteration is applying the transfer functions
 * associated with the visited worklist element
 * by joining the analysis states associated to previously visited elements.
 *
 * @param <ValueT>
 *            Type of value over which the fixpoint iteration algorithm is
 *            defined. Must be a lattice.
 * @param <ElementT>
 *            Node or edge of the program-representing structure over which the
 *            fixpoint iteration algorithm is defined.
 * @param <EdgeT>
 *            Generic edge type which represents the edges of the program-representing
 *            structure
 * @param <StorageT>
 *            The type of objects that can hold abstract values. Edges with
 *            {@link EdgeStorage} and nodes with
 *            {@link NodeStorage}. Implement your own
 *            {@link WorklistStrategy} to store values
 *            at different objects.
 */
public abstract class WorklistStrategy<ValueT extends AbstractValue<ValueT>, ElementT, EdgeT, StorageT> {
    protected final Worklist<ElementT, EdgeT> worklist;
    protected final ContextState<ValueT> initial;
    /**
     * Tested with the element whose stored state is being updated: for edge storage that is the
     * edge's target, for node storage the node itself.
     */
    protected final Predicate<ElementT> wideningPoints;
    @Getter
    protected final Map<StorageT, ContextState<ValueT>> map = new HashMap<>();

    protected WorklistStrategy(Worklist<ElementT, EdgeT> worklist, ContextState<ValueT> initial,
        Predicate<ElementT> wideningPoints) {
        this.worklist = worklist;
        this.initial = initial;
        this.wideningPoints = wideningPoints;
    }

    /**
     * Storage objects preceding the given element.
     */
    protected abstract Set<StorageT> previous(ElementT current);

    protected abstract Set<StorageT> next(ElementT current);

    protected abstract ElementT target(StorageT current);

    protected abstract void handleNext(ElementT current, Queue<ElementT> worklist, ContextState<ValueT> joined);

    protected ElementT start() {
        return this.worklist.start();
    }

    protected @Nullable ContextState<ValueT> context(StorageT current) {
        return map.get(current);
    }

    protected void put(StorageT current, ContextState<ValueT> value) {
        map.put(current, value);
    }

    /**
     * Calculates the initial state of the current element by joining the analysis
     * states associated to all the
     * previously visited {@link StorageT} objects.
     *
     * @return the initial state that must be propagated by {@code current}
     */
    public ContextState<ValueT> joinPrevious(ElementT current) {
        Set<StorageT> pred = this.previous(current);
        ContextState<ValueT> joined;
        // A predecessor with no stored state yet, such as a loop back edge before the body was
        // first processed, yields null from map::get. Optional.map turns that into empty, so the
        // element starts from an empty state.
        if (pred.size() <= 1) {
            joined = pred.stream().findFirst().map(map::get).orElseGet(ContextState::new);
        } else {
            // Predecessors not yet visited are filtered out rather than joined, which matches
            // treating them as the bottom value.
            joined = pred.stream().map(map::get).filter(Objects::nonNull).reduce(ContextState::join)
                .orElseGet(ContextState::new);
        }

        // Only the start element receives the initial state, joined with whatever its predecessors
        // hold, so a start that is also a loop header still sees back-edge states on later visits.
        if (current.equals(this.start())) {
            joined = initial.join(joined);
        }
        return joined;
    }

    /**
     * The first value stored at a storage object is the transfer result as it is. Later values are
     * merged into the old one as receiver, widened instead of joined when the node is a widening
     * point.
     */
    protected ContextState<ValueT> accumulate(ElementT node, @Nullable ContextState<ValueT> old,
        ContextState<ValueT> modified) {
        if (old == null) {
            return modified;
        }
        return wideningPoints.test(node) ? old.widen(modified) : old.join(modified);
    }

    public void step(ElementT current, Queue<ElementT> worklist) {
        this.handleNext(current, worklist, this.joinPrevious(current));
    }

    /**
     * Stores the result of the transfer function on every outgoing edge of the
     * current node.
     * These results are joined with the ones already associated to every edge.
     * Finally, the
     * current node's targets are added to the worklist.
     */
    public static class EdgeStorage<ValueT extends AbstractValue<ValueT>, ElementT, EdgeT>
        extends WorklistStrategy<ValueT, ElementT, EdgeT, EdgeT> {
        protected final EdgeTransferFunction<ValueT, ElementT, EdgeT> function;

        /**
         * Defaults to an empty initial state and to widening at the loop headers of a depth first
         * search, computed once here from the graph as it now stands.
         */
        public EdgeStorage(EdgeTransferFunction<ValueT, ElementT, EdgeT> function,
            Worklist<ElementT, EdgeT> worklist) {
            this(function, worklist, new ContextState<>(), Worklists.loopHeaders(worklist)::contains);
        }

        public EdgeStorage(EdgeTransferFunction<ValueT, ElementT, EdgeT> function,
            Worklist<ElementT, EdgeT> worklist, ContextState<ValueT> initial,
            Predicate<ElementT> wideningPoints) {
            super(worklist, initial, wideningPoints);
            this.function = function;
        }

        @Override
        protected Set<EdgeT> previous(ElementT current) {
            return this.worklist.incomingEdges(current);
        }

        @Override
        protected Set<EdgeT> next(ElementT current) {
            return this.worklist.outgoingEdges(current);
        }

        @Override
        protected ElementT target(EdgeT current) {
            return this.worklist.target(current);
        }

        @Override
        protected void handleNext(ElementT current, Queue<ElementT> worklist, ContextState<ValueT> joined) {
            // The transfer function returns a state for each outgoing edge it chooses to update.
            // Edges it leaves out keep their stored state, and their targets are not queued by
            // this step.
            for (var entry : this.function.apply(joined, current).entrySet()) {
                EdgeT next = entry.getKey();
                ContextState<ValueT> old = context(next);
                ContextState<ValueT> modified = entry.getValue();
                ContextState<ValueT> newValue = accumulate(target(next), old, modified);
                // An unchanged edge state does not re-queue its target, which is what lets the
                // iteration reach a fixpoint. An edge seen for the first time is always stored and
                // its target queued.
                if (old != null && old.equals(newValue)) {
                    continue;
                }
                put(next, newValue);

                worklist.add(this.target(next));
            }
        }
    } // EdgeStorage class

    /**
     * Stores the transfer function result at the current node only. This result
     * is joined with the ones already
     * associated to the node. Finally, the current node's targets are added to
     * the worklist.
     */
    public static class NodeStorage<ValueT extends AbstractValue<ValueT>, ElementT, EdgeT>
        extends WorklistStrategy<ValueT, ElementT, EdgeT, ElementT> {
        protected final TransferFunction<ValueT, ElementT> function;

        public NodeStorage(TransferFunction<ValueT, ElementT> function, Worklist<ElementT, EdgeT> worklist) {
            this(function, worklist, new ContextState<>(), Worklists.loopHeaders(worklist)::contains);
        }

        public NodeStorage(TransferFunction<ValueT, ElementT> function, Worklist<ElementT, EdgeT> worklist,
            ContextState<ValueT> initial,
            Predicate<ElementT> wideningPoints) {
            super(worklist, initial, wideningPoints);
            this.function = function;
        }

        @Override
        protected Set<ElementT> previous(ElementT current) {
            return this.worklist.predecessors(current);
        }

        @Override
        protected Set<ElementT> next(ElementT current) {
            return this.worklist.successors(current);
        }

        @Override
        protected ElementT target(ElementT current) {
            return current;
        }

        /**
         * The state stored at a node is its output after the transfer function, and joinPrevious
         * reads these outputs from the predecessors to form the next node's input.
         */
        @Override
        protected void handleNext(ElementT current, Queue<ElementT> worklist, ContextState<ValueT> joined) {
            ContextState<ValueT> modified = this.function.apply(joined, current);
            ContextState<ValueT> old = context(current);
            ContextState<ValueT> newValue = accumulate(current, old, modified);
            // Successors are queued only when the node's output changed, the first visit included;
            // an unchanged result ends propagation along this path.
            if (old == null || !old.equals(newValue)) {
                put(current, newValue);
                worklist.addAll(next(current));
            }
        }
    } // NodeStorage class
}
