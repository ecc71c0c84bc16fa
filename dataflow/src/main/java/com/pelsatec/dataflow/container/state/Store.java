/*
 * Wraps a ContextState whose keys are Var or AllocSite and whose values are Cells, tagging each
 * write as scalar or contents. Reads go through the cell accessors, so reading a slot under the
 * wrong tag throws rather than falling back to the absent value. Writes and joins go through the
 * private with, which wraps the resulting state in a new store unless it is the same instance. The
 * scalars and heap views split the single state back into two fresh maps by key type.
 */
package com.pelsatec.dataflow.container.state;

import com.pelsatec.dataflow.base.AbstractValue;
import com.pelsatec.dataflow.base.ContextState;
import com.pelsatec.dataflow.base.LocalStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An immutable abstract store: scalar values of variables ({@code V}, keyed by {@link Var}) plus
 * heap contents keyed by allocation site ({@code H}, keyed by {@link AllocSite}), both held as
 * {@link Cell}s in one {@link ContextState}. A cell read against the wrong tag is a type clash
 * (see {@link #valueOf}/{@link #contentsOf}). Every binding update derives a fresh store, so
 * branches that fork from one store cannot entangle.
 */
public final class Store<V extends AbstractValue<V>, H extends AbstractValue<H>> {
    /**
     * Scalars and heap contents live in this one state, told apart by key type and cell tag.
     */
    private final ContextState<Cell<V, H>> state;

    private Store(ContextState<Cell<V, H>> state) {
        this.state = state;
    }

    /** The empty store: no storage cells, nothing known yet. */
    public static <V extends AbstractValue<V>, H extends AbstractValue<H>> Store<V, H> empty() {
        return new Store<>(new ContextState<>());
    }

    /** Wraps an existing state. */
    public static <V extends AbstractValue<V>, H extends AbstractValue<H>> Store<V, H> of(
            ContextState<Cell<V, H>> state) {
        return new Store<>(state);
    }

    /** The underlying state. */
    public ContextState<Cell<V, H>> state() {
        return state;
    }

    /** The scalar value bound to {@code variable}, or {@code absent} when nothing is known. */
    public V valueOf(Var variable, V absent) {
        // The absent value is returned only when no cell is bound; a bound contents cell makes
        // Cell::scalar throw instead.
        return state.read(variable).map(Cell::scalar).orElse(absent);
    }

    /** The heap contents of {@code site}, or {@code absent} when nothing is known. */
    public H contentsOf(AllocSite site, H absent) {
        return state.read(site).map(Cell::contents).orElse(absent);
    }

    /** This store with {@code variable} bound to {@code value}. */
    public Store<V, H> withVar(Var variable, V value) {
        return with(state.update(variable, Cell.ofScalar(value)));
    }

    /** This store with the heap contents of {@code site} set to {@code contents}. */
    public Store<V, H> withHeap(AllocSite site, H contents) {
        return with(state.update(site, Cell.ofContents(contents)));
    }

    /** The join with {@code other}. */
    public Store<V, H> join(Store<V, H> other) {
        return with(state.join(other.state));
    }

    private Store<V, H> with(ContextState<Cell<V, H>> next) {
        // Reuses this store when the update or join hands back the very state already held.
        return next == state ? this : new Store<>(next);
    }

    /** The scalar bindings, for rendering and diagnostics. */
    public Map<Var, V> scalars() {
        // A new map on each call, filled from the current state.
        HashMap<Var, V> out = new HashMap<>();
        state.values()
                .forEach((key, cell) -> {
                    // Keys that are neither Var nor AllocSite are skipped by both views.
                    if (key instanceof Var) {
                        out.put((Var) key, cell.scalar());
                    }
                });
        return out;
    }

    /** The heap contents, for rendering and diagnostics. */
    public Map<AllocSite, H> heap() {
        HashMap<AllocSite, H> out = new HashMap<>();
        state.values()
                .forEach((key, cell) -> {
                    if (key instanceof AllocSite) {
                        out.put((AllocSite) key, cell.contents());
                    }
                });
        return out;
    }

    /** Every storage cell, scalar and heap. */
    public Map<LocalStore, Cell<V, H>> entries() {
        return state.values();
    }

    @Override
    public boolean equals(Object other) {
        // Two stores are equal exactly when their states are equal. hashCode hashes that same
        // state, so the two agree.
        return other instanceof Store && state.equals(((Store<?, ?>) other).state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state);
    }

    @Override
    public String toString() {
        return "Store" + state.values();
    }
}
