/*
 * Abstract contents of one container, as a lattice of five nested forms. The private constructor
 * keeps these the only subclasses, which the instanceof chains depend on. join short-circuits on
 * Bottom and Unknown, joins Keyed pointwise over the union of keys, and joins Exact slot by slot
 * when the lengths match. Any other combination collapses both sides into one Summary. collapse
 * and contents read a container as element facts. fold, the join-from-Bottom helper, is shared
 * with Containers.
 */
package com.pelsatec.dataflow.container.domain;

import com.pelsatec.dataflow.base.AbstractValue;
import com.pelsatec.dataflow.base.ConstantValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The abstract content of one container, and its join.
 *
 * <p>Forms: ordered slots ({@link Exact}); mapping ({@link Keyed}); element
 * summary ({@link Summary}); plus {@link Bottom} and {@link Unknown}.
 *
 * {@code join(ContainerValue other)}
 *   - pointwise join over compatible forms; otherwise collapses to a
 *     {@link Summary} of the join of contents
 * {@code contents()}
 *   - the set of element facts of the container
 */
public abstract class ContainerValue implements AbstractValue<ContainerValue> {
    /** Lattice bottom: the contents are not known on this path. */
    public static final ContainerValue BOTTOM = new Bottom();

    /**
     * An empty sequence is Exact with zero slots, so later appends start positional tracking.
     */
    public static final ContainerValue EMPTY_SEQUENCE =
            new Exact(List.of());

    /**
     * No entries and Bottom under unknown keys: the mapping is exact, so any key reads NULL.
     */
    public static final ContainerValue EMPTY_MAP =
            new Keyed(Map.of(), ValueFact.BOTTOM);

    /**
     * A Summary of Bottom, which contents() reports as the empty set.
     */
    public static final ContainerValue EMPTY_SET =
            new Summary(ValueFact.BOTTOM);

    /** Lattice top: contents are not tracked. */
    public static final ContainerValue UNKNOWN = new Unknown();

    /**
     * Private so that only the nested forms can extend this class; every instanceof chain below
     * relies on there being exactly these five.
     */
    private ContainerValue() {
    }

    public static final class Bottom extends ContainerValue {
        private Bottom() {
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Bottom;
        }

        @Override
        public int hashCode() {
            // Bottom and Unknown use fixed, distinct hashes, matching their type-only equality.
            return 1;
        }

        @Override
        public String toString() {
            return "Bottom";
        }
    }

    public static final class Unknown extends ContainerValue {
        private Unknown() {
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Unknown;
        }

        @Override
        public int hashCode() {
            return 2;
        }

        @Override
        public String toString() {
            return "Unknown";
        }
    }

    /** Ordered container with one fact per slot. */
    public static final class Exact extends ContainerValue {
        private final List<ValueFact> slots;

        public Exact(List<ValueFact> slots) {
            // List.copyOf yields an unmodifiable list and rejects null elements, so no slot fact
            // is null.
            this.slots = List.copyOf(slots);
        }

        public List<ValueFact> slots() {
            return slots;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Exact
                    && slots.equals(((Exact) other).slots);
        }

        @Override
        public int hashCode() {
            return slots.hashCode();
        }

        @Override
        public String toString() {
            return "Exact" + slots;
        }
    }

    /** Non-positional container: one fact joining all elements. */
    public static final class Summary extends ContainerValue {
        private final ValueFact value;

        public Summary(ValueFact value) {
            this.value = Objects.requireNonNull(value);
        }

        public ValueFact value() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Summary
                    && value.equals(((Summary) other).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return "Summary(" + value + ")";
        }
    }

    /**
     * Mapping: a per-key map plus the value under any unknown key. The mapping
     * is exact when {@code unknownKeys} is Bottom.
     */
    public static final class Keyed extends ContainerValue {
        private final Map<ConstantValue<Object>, ValueFact> entries;
        private final ValueFact unknownKeys;

        public Keyed(
                Map<ConstantValue<Object>, ValueFact> entries,
                ValueFact unknownKeys
        ) {
            // Map.copyOf likewise rejects null keys and values and yields an unmodifiable map.
            this.entries = Map.copyOf(entries);
            this.unknownKeys = Objects.requireNonNull(unknownKeys);
        }

        public Map<ConstantValue<Object>, ValueFact> entries() {
            return entries;
        }

        public ValueFact unknownKeys() {
            return unknownKeys;
        }

        public boolean isExact() {
            return unknownKeys.isBottom();
        }

        /**
         * The value under {@code key}: a present entry, else the unknown-key
         * value joined with NULL.
         */
        ValueFact valueAt(ConstantValue<Object> key) {
            ValueFact present = entries.get(key);
            return present != null
                    ? present
                    : ValueFact.NULL.join(unknownKeys);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Keyed)) {
                return false;
            }

            Keyed that = (Keyed) other;
            // Equality compares what each key reads through valueAt, not the stored maps. So a
            // mapping that stores exactly the fact an absent key would read equals one without
            // that entry.
            if (!unknownKeys.equals(that.unknownKeys)) {
                return false;
            }

            Set<ConstantValue<Object>> keys =
                    new LinkedHashSet<>(entries.keySet());
            keys.addAll(that.entries.keySet());
            for (ConstantValue<Object> key : keys) {
                if (!valueAt(key).equals(that.valueAt(key))) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Only unknownKeys feeds the hash, since equal mappings may hold different entry maps;
            // equals checks unknownKeys first, keeping the two consistent.
            return unknownKeys.hashCode();
        }

        @Override
        public String toString() {
            return "Keyed(" + entries + ", " + unknownKeys + ")";
        }
    }

    /** An empty container of the given shape. */
    public static ContainerValue empty(Shape shape) {
        switch (shape) {
            case SEQUENCE:
                return EMPTY_SEQUENCE;
            case MAP:
                return EMPTY_MAP;
            case SET:
                return EMPTY_SET;
            default:
                // The three cases cover every Shape constant, so this branch is not reached with
                // the current enum; a null shape throws NullPointerException at the switch.
                throw new IllegalArgumentException("unknown shape " + shape);
        }
    }

    @Override
    public ContainerValue join(ContainerValue other) {
        // short circuit
        if (this instanceof Bottom || other instanceof Unknown) {
            // Bottom is the identity and Unknown the top, so either test alone decides the result.
            // For example, Bottom.join(Unknown) and Unknown.join(Bottom) both give Unknown.
            return other;
        }
        if (other instanceof Bottom || this instanceof Unknown) {
            return this;
        }

        // Two mappings stay a mapping, with every key of either side joined through valueAt.
        if (this instanceof Keyed && other instanceof Keyed) {
            return joinKeyed((Keyed) this, (Keyed) other);
        }
        if (this instanceof Exact && other instanceof Exact) {
            List<ValueFact> x = ((Exact) this).slots();
            List<ValueFact> y = ((Exact) other).slots();
            // Only equal lengths join slot by slot: [a,b] join [c,d] gives [a⊔c, b⊔d], while [a]
            // join [a,b] falls through to Summary(a⊔a⊔b).
            if (x.size() == y.size()) {
                ArrayList<ValueFact> slots = new ArrayList<>(x.size());
                for (int i = 0; i < x.size(); i++) {
                    slots.add(x.get(i).join(y.get(i)));
                }

                return new Exact(slots);
            }
        }

        // all other combinations collapse to a Summary of the join of each
        // side's contents
        return new Summary(collapse(this).join(collapse(other)));
    }

    private static ContainerValue joinKeyed(Keyed x, Keyed y) {
        // The union of both sides' keys, each once; a key missing on one side reads there as NULL
        // joined with that side's unknown-key value.
        LinkedHashSet<ConstantValue<Object>> keys =
                new LinkedHashSet<>(x.entries().keySet());
        keys.addAll(y.entries().keySet());

        Map<ConstantValue<Object>, ValueFact> entries = new HashMap<>();
        for (ConstantValue<Object> key : keys) {
            entries.put(key, x.valueAt(key).join(y.valueAt(key)));
        }

        // No cap applies here, so the joined map keeps every key of both sides.
        return new Keyed(
                entries,
                x.unknownKeys().join(y.unknownKeys())
        );
    }

    /** One value summarizing the whole container: the join of all contents. */
    private static ValueFact collapse(ContainerValue container) {
        if (container instanceof Bottom) {
            return ValueFact.BOTTOM;
        }
        if (container instanceof Exact) {
            return fold(((Exact) container).slots());
        }
        if (container instanceof Summary) {
            return ((Summary) container).value();
        }
        if (container instanceof Unknown) {
            return ValueFact.UNTRACED;
        }
        if (container instanceof Keyed) {
            Keyed k = (Keyed) container;
            // A mapping's summary includes NULL because a read under some key may find no entry.
            return fold(k.entries().values())
                    .join(k.unknownKeys())
                    .join(ValueFact.NULL);
        }

        throw unhandled(container);
    }

    /**
     * The element facts of the container. Bottom/empty is the empty set.
     */
    public Set<ValueFact> contents() {
        if (this instanceof Bottom) {
            return Set.of();
        }
        if (this instanceof Exact) {
            // Set.copyOf drops repeated slot facts, so [a, a, b] gives {a, b}, and order and
            // multiplicity are lost.
            return Set.copyOf(((Exact) this).slots());
        }
        if (this instanceof Summary) {
            ValueFact summary = ((Summary) this).value();
            // A Summary of Bottom, as in EMPTY_SET, has no elements.
            return summary.isBottom()
                    ? Set.of()
                    : Set.of(summary);
        }
        if (this instanceof Unknown) {
            return Set.of(ValueFact.UNTRACED);
        }
        if (this instanceof Keyed) {
            Keyed k = (Keyed) this;
            // Unlike collapse, no NULL is added for absent keys; unknownKeys is included only when
            // something was written under an unknown key.
            HashSet<ValueFact> out = new HashSet<>(k.entries().values());
            if (!k.unknownKeys().isBottom()) {
                out.add(k.unknownKeys());
            }

            return out;
        }

        throw unhandled(this);
    }

    /**
     * Join the facts starting from Bottom: an empty list folds to Bottom.
     */
    static ValueFact fold(Iterable<ValueFact> values) {
        ValueFact out = ValueFact.BOTTOM;
        for (ValueFact v : values) {
            out = out.join(v);
        }

        return out;
    }

    /**
     * Returned rather than thrown, so callers write throw unhandled(x) and the compiler sees that
     * the method ends there.
     */
    static IllegalArgumentException unhandled(ContainerValue container) {
        return new IllegalArgumentException(
                "unhandled container value " + container
        );
    }
}
