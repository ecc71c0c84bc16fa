/*
 * Holds an immutable map from local variables to abstract values, built on a persistent vavr
 * HashMap so every change returns a new ContextState and leaves the old one intact.
 * WorklistStrategy stores one such state per edge or node. It compares old and new states with
 * equals to decide whether to re-queue work. join and widen merge two states key by key. A
 * variable present in only one state keeps that state's value, and a variable in both gets the
 * value type's join or widen, with this state's value as the first operand.
 */
package com.pelsatec.dataflow.base;

import io.vavr.collection.HashMap;

import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Immutable context state or environment that maps local variables to abstract values.
 *
 * @param <ValueT> Type of value over which the fixpoint iteration algorithm is defined.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ContextState<ValueT extends AbstractValue<ValueT>> {
    private final HashMap<LocalStore, ValueT> values;

    public ContextState() {
        this.values = HashMap.empty();
    }

    public boolean contains(LocalStore variable) {
        return this.values.containsKey(variable);
    }

    /**
     * Provides the abstract value held in the context's state for the given variable.
     *
     * @param variable used to fetch the abstract value
     * @return the abstract value for the given variable or an empty {@link Optional} if not present
     */
    public Optional<ValueT> read(LocalStore variable) {
        return this.values.get(variable).toJavaOptional();
    }

    /**
     * @return a key (variable) value (abstract value) map representing the current context state
     */
    public Map<LocalStore, ValueT> values() {
        return this.values.toJavaMap();
    }

    /**
     * Updates the value of a given variable to the current state without mutating it.
     * Variable can already exist in the current state or be completely new introducing a variable definition.
     * <p>
     * It returns the same object when the updated abstract value is equal to the current abstract value.
     *
     * @return a new state that contains the value of the given variable updated to the given value
     */
    public ContextState<ValueT> update(LocalStore variable, ValueT value) {
        var existingValue = read(variable);
        // Returning this when nothing changes avoids allocating a new map; a missing variable or a
        // different value always produces a new state.
        if (existingValue.isPresent() && value.equals(existingValue.get())) {
            return this;
        }
        return new ContextState<>(this.values.put(variable, value));
    }

    /**
     * Unlike the single-variable update, values for variables already present are joined, not
     * replaced: with ConstantValue, x mapped to of(1) updated with x mapped to of(2) gives x
     * mapped to nac().
     */
    public ContextState<ValueT> update(Map<LocalStore, ValueT> values) {
        return new ContextState<>(this.values.merge(HashMap.ofAll(values), ValueT::join));
    }

    /**
     * Returns the same object when joined with itself.
     */
    public ContextState<ValueT> join(ContextState<ValueT> env) {
        // The identity shortcut relies on join being idempotent, so the merged result would be
        // equal anyway.
        if (env == this) {
            return this;
        }
        var merged = this.values.merge(env.values, ValueT::join);
        return new ContextState<>(merged);
    }

    /**
     * Returns the same object when widened with itself.
     */
    public ContextState<ValueT> widen(ContextState<ValueT> newer) {
        if (newer == this) {
            return this;
        }
        var merged = this.values.merge(newer.values, ValueT::widen);
        return new ContextState<>(merged);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContextState<?>)) {
            return false;
        }
        var other = (ContextState<? extends AbstractValue<?>>) o;

        return this.values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }
}
