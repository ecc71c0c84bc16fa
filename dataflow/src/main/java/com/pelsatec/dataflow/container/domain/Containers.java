/*
 * Transfer operations on ContainerValue for writes, removals, reorders and reads. Exact slot lists
 * and Keyed entry maps are kept up to a cap and degraded once it is passed. exact and keyed are
 * the capping constructors that growing operations go through: over-cap slots fold into a Summary,
 * and over-cap entries fold into the unknown-key value. Writes return the updated container, and
 * Unknown passes through every write unchanged. Reads return one ValueFact, using positions or
 * known keys when they can and otherwise a join of the contents.
 */
package com.pelsatec.dataflow.container.domain;

import com.pelsatec.dataflow.base.ConstantValue;
import com.pelsatec.dataflow.container.domain.ContainerValue.Bottom;
import com.pelsatec.dataflow.container.domain.ContainerValue.Exact;
import com.pelsatec.dataflow.container.domain.ContainerValue.Keyed;
import com.pelsatec.dataflow.container.domain.ContainerValue.Summary;
import com.pelsatec.dataflow.container.domain.ContainerValue.Unknown;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

/**
 * Operations on container values, parameterized by a cap on the number of
 * exactly tracked slots or keys.
 *
 * {@code cap()}
 *   - maximum number of exact slots / keyed entries before collapsing
 * {@code standard()}
 *   - uses the default cap
 * {@code exact(List<ValueFact> slots)}
 *   - ordered exact container, or a summary over the cap
 * {@code keyed(Map<ConstantValue<Object>, ValueFact> entries, ValueFact unknownKeys)}
 *   - mapping, or all entries merged into the unknown-key value over the cap
 * {@code append(ContainerValue container, ValueFact v)}
 *   - positional append
 * {@code merge(ContainerValue container, ValueFact v)}
 *   - non-positional merge
 * {@code insertAt(ContainerValue container, ValueFact key, ValueFact v)}
 *   - key/index write
 * {@code mayInsertAt(ContainerValue container, ValueFact key, ValueFact v)}
 *   - join of old contents and the written contents
 * {@code removeAt(ContainerValue container, ValueFact key)}
 *   - key/index removal
 * {@code removeValue(ContainerValue container)}
 *   - removal of an unspecified element
 * {@code clear(ContainerValue container, Shape shape)}
 *   - empty container of the shape, unless unknown
 * {@code permute(ContainerValue container)}
 *   - content-preserving reorder
 * {@code readAt(ContainerValue container, ValueFact key)}
 *   - read under a key/index
 * {@code readLast(ContainerValue container)}
 *   - positional last
 * {@code readFirst(ContainerValue container)}
 *   - positional first
 * {@code readAny(ContainerValue container)}
 *   - join of every possible element
 *
 * {@snippet :
 *   Containers containers = Containers.standard();
 *   // containers.exact(slots), containers.append(...)
 * }
 */
public final class Containers {
    private final int cap;

    /**
     * Same value as the cap in ContentOptions.DEFAULT.
     */
    public static final int DEFAULT_CAP = 4;

    public Containers(int cap) {
        this.cap = cap;
    }

    public static Containers standard() {
        return new Containers(DEFAULT_CAP);
    }

    public int cap() {
        return cap;
    }

    /** Exact slots up to the cap, else a summary of their join. */
    public ContainerValue exact(List<ValueFact> slots) {
        // With cap 4, the five slots [a,b,c,d,e] become Summary(a⊔b⊔c⊔d⊔e) while four slots stay
        // Exact; cap 0 turns any non-empty list into a Summary.
        return slots.size() > cap
                ? new Summary(ContainerValue.fold(slots))
                : new Exact(slots);
    }

    /** Keyed capped like exact: over-cap merges entries into the unknown-key value. */
    public ContainerValue keyed(
            Map<ConstantValue<Object>, ValueFact> entries,
            ValueFact unknownKeys
    ) {
        // At cap 4, five known entries are dropped and their values joined into unknownKeys,
        // making the mapping inexact, so absent keys then read NULL joined with that value.
        if (entries.size() <= cap) {
            return new Keyed(entries, unknownKeys);
        }
        return new Keyed(
                Map.of(),
                unknownKeys.join(ContainerValue.fold(entries.values()))
        );
    }

    /** Positional append: exact up to the cap, joined into a summary past it. */
    public ContainerValue append(ContainerValue container, ValueFact v) {
        if (container instanceof Bottom) {
            // The first append into Bottom starts an exact one-slot sequence.
            return exact(List.of(v));
        }
        if (container instanceof Exact) {
            // Appending to an Exact already at the cap turns it into a Summary through exact.
            return exact(plus(((Exact) container).slots(), v));
        }
        if (container instanceof Summary) {
            return new Summary(((Summary) container).value().join(v));
        }
        if (container instanceof Unknown) {
            return container;
        }
        if (container instanceof Keyed) {
            // A mapping has no position to append at, so this falls back to merge, which joins the
            // value into unknownKeys.
            return merge(container, v);
        }

        throw ContainerValue.unhandled(container);
    }

    /** Non-positional merge into whichever contents the container has. */
    public ContainerValue merge(ContainerValue container, ValueFact v) {
        if (container instanceof Bottom) {
            // Bottom merged with v becomes Summary(v), unlike append, which starts an Exact.
            return new Summary(v);
        }
        if (container instanceof Exact) {
            // Position is dropped: all slots and v fold into one Summary.
            return new Summary(
                    ContainerValue.fold(((Exact) container).slots())
                            .join(v)
            );
        }
        if (container instanceof Summary) {
            return new Summary(((Summary) container).value().join(v));
        }
        if (container instanceof Unknown) {
            return container;
        }
        if (container instanceof Keyed) {
            Keyed k = (Keyed) container;
            // Known entries stay, and unknownKeys widens, so reads of absent keys and reads under
            // unknown keys now include v.
            return keyed(k.entries(), k.unknownKeys().join(v));
        }

        throw ContainerValue.unhandled(container);
    }

    /** An unconditional key/index write. */
    public ContainerValue insertAt(
            ContainerValue container,
            ValueFact key,
            ValueFact value
    ) {
        if (container instanceof Keyed) {
            Keyed k = (Keyed) container;
            // A known key is written as its own entry while the map holds fewer than 64 entries,
            // and keyed then applies the cap. With cap 4, a fifth key folds all entries into
            // unknownKeys and leaves the map empty, so the next known key starts a new entry.
            if (k.entries().size() < 64 && Constant.isKnown(key.constant())) {
                HashMap<ConstantValue<Object>, ValueFact> entries =
                        new HashMap<>(k.entries());
                entries.put(key.constant(), value);
                return keyed(entries, k.unknownKeys());
            }
            // An unknown key, or a map already holding 64 entries, keeps the entries and joins the
            // value into unknownKeys, since the target entry is not known.
            return keyed(k.entries(), k.unknownKeys().join(value));
        }
        if (container instanceof Exact) {
            List<ValueFact> slots = ((Exact) container).slots();
            OptionalInt index = Constant.asIndex(key.constant());
            // An index equal to the size appends, so [a,b] with index 2 and v gives [a,b,v], while
            // index 1 gives [a,v]; the result is still capped by exact.
            if (index.isPresent() &&
                    index.getAsInt() >= 0 &&
                    index.getAsInt() <= slots.size()) {
                ArrayList<ValueFact> out = new ArrayList<>(slots);
                if (index.getAsInt() == out.size()) {
                    out.add(value);
                } else {
                    out.set(index.getAsInt(), value);
                }

                return exact(out);
            }

            // A non-constant, negative or beyond-end index could hit any slot, so all slots and
            // the value fold into a Summary.
            return new Summary(ContainerValue.fold(slots).join(value));
        }
        if (container instanceof Summary) {
            return new Summary(((Summary) container).value().join(value));
        }
        if (container instanceof Unknown) {
            return container;
        }
        if (container instanceof Bottom) {
            // Writing by key into Bottom gives a Summary; neither a mapping nor a sequence is
            // started.
            return new Summary(value);
        }

        throw ContainerValue.unhandled(container);
    }

    /**
     * A may-write: a join of the old contents with the inserted state.
     */
    public ContainerValue mayInsertAt(
            ContainerValue container,
            ValueFact key,
            ValueFact value
    ) {
        // Joining keeps both the old and the written state: Exact [a] with index 0 and v gives
        // Exact [a⊔v].
        return container.join(insertAt(container, key, value));
    }

    /**
     * Remove under a key/index: a known key deletes the entry, a known in-range
     * index drops the slot, an unknown index collapses slots into a summary.
     * Other forms are left unchanged.
     */
    public ContainerValue removeAt(ContainerValue container, ValueFact key) {
        if (container instanceof Keyed) {
            Keyed k = (Keyed) container;
            if (Constant.isKnown(key.constant())) {
                HashMap<ConstantValue<Object>, ValueFact> entries =
                        new HashMap<>(k.entries());
                // Afterwards the key reads like any absent key: NULL, joined with unknownKeys when
                // the mapping is inexact.
                entries.remove(key.constant());
                return keyed(entries, k.unknownKeys());
            }

            return k;
        }
        if (container instanceof Exact) {
            List<ValueFact> slots = ((Exact) container).slots();
            OptionalInt index = Constant.asIndex(key.constant());
            if (index.isPresent() &&
                    index.getAsInt() >= 0 &&
                    index.getAsInt() < slots.size()) {
                ArrayList<ValueFact> out = new ArrayList<>(slots);
                // An int argument selects List.remove by position, so [a,b,c] at index 1 gives
                // [a,c].
                out.remove(index.getAsInt());

                return exact(out);
            }

            // An unknown or out-of-range index keeps every slot's fact but loses the positions.
            return new Summary(ContainerValue.fold(slots));
        }
        if (container instanceof Summary ||
                container instanceof Unknown ||
                container instanceof Bottom) {
            return container;
        }

        throw ContainerValue.unhandled(container);
    }

    /** Remove an unspecified element: slots and entries collapse to their join. */
    public ContainerValue removeValue(ContainerValue container) {
        if (container instanceof Exact) {
            return new Summary(
                    ContainerValue.fold(((Exact) container).slots())
            );
        }
        if (container instanceof Keyed) {
            // All entries and unknownKeys fold into the unknown-key value of an empty map, so no
            // key reads as exactly known afterwards.
            return keyed(Map.of(), foldAll((Keyed) container));
        }
        if (container instanceof Summary ||
                container instanceof Unknown ||
                container instanceof Bottom) {
            return container;
        }

        throw ContainerValue.unhandled(container);
    }

    /** Clear to the empty container of the given shape. */
    public ContainerValue clear(ContainerValue container, Shape shape) {
        // no-op for untraced
        return container instanceof Unknown
                ? container
                : ContainerValue.empty(shape);
    }

    /**
     * A content-preserving reorder: exact slots collapse to a summary; other
     * forms are unchanged.
     */
    public ContainerValue permute(ContainerValue container) {
        // Exact slots lose their order and fold into a Summary; the other forms carry no order to
        // lose.
        if (container instanceof Exact) {
            return new Summary(
                    ContainerValue.fold(((Exact) container).slots())
            );
        }
        if (container instanceof Bottom ||
                container instanceof Summary ||
                container instanceof Unknown ||
                container instanceof Keyed) {
            return container;
        }

        throw ContainerValue.unhandled(container);
    }

    /**
     * Read under a key/index. A present entry is its value; an absent known key
     * is NULL when the mapping is exact, else NULL joined with the unknown-key
     * value. Unknown keys or out-of-range indices read the join of all elements.
     */
    public ValueFact readAt(ContainerValue container, ValueFact key) {
        if (container instanceof Keyed) {
            Keyed k = (Keyed) container;
            if (Constant.isKnown(key.constant())) {
                ValueFact present = k.entries().get(key.constant());
                if (present != null) {
                    return present;
                }

                // On an exact mapping an absent key reads plain NULL; otherwise it may also hold a
                // value written under an unknown key.
                return k.isExact()
                        ? ValueFact.NULL
                        : ValueFact.NULL.join(k.unknownKeys());
            }

            // An unknown key reads the join of all entries and unknownKeys; unlike collapse in
            // ContainerValue, NULL is not added.
            return foldAll(k);
        }
        if (container instanceof Exact) {
            List<ValueFact> slots = ((Exact) container).slots();
            OptionalInt index = Constant.asIndex(key.constant());
            if (index.isPresent() &&
                    index.getAsInt() >= 0 &&
                    index.getAsInt() < slots.size()) {
                return slots.get(index.getAsInt());
            }

            // [a,b] at index 5 reads a⊔b, and an empty sequence reads Bottom.
            return ContainerValue.fold(slots);
        }

        return readWhole(container);
    }

    public ValueFact readLast(ContainerValue container) {
        if (container instanceof Exact) {
            List<ValueFact> slots = ((Exact) container).slots();
            // An empty sequence has no last element, so the read is Bottom; other forms read their
            // whole join through readWhole.
            return slots.isEmpty()
                    ? ValueFact.BOTTOM
                    : slots.get(slots.size() - 1);
        }

        return readWhole(container);
    }

    public ValueFact readFirst(ContainerValue container) {
        if (container instanceof Exact) {
            List<ValueFact> slots = ((Exact) container).slots();
            return slots.isEmpty()
                    ? ValueFact.BOTTOM
                    : slots.get(0);
        }

        return readWhole(container);
    }

    /** The join of every possible element. */
    public ValueFact readAny(ContainerValue container) {
        // Goes through contents(), so Unknown reads UNTRACED and a mapping adds no NULL for absent
        // keys.
        return ContainerValue.fold(container.contents());
    }

    /**
     * Shared fallback for reads that cannot use positions or keys; Exact is not handled here
     * because every caller deals with it first.
     */
    private static ValueFact readWhole(ContainerValue container) {
        if (container instanceof Summary) {
            return ((Summary) container).value();
        }
        if (container instanceof Unknown) {
            return ValueFact.UNTRACED;
        }
        if (container instanceof Bottom) {
            return ValueFact.BOTTOM;
        }
        if (container instanceof Keyed) {
            return foldAll((Keyed) container);
        }

        throw ContainerValue.unhandled(container);
    }

    private static ValueFact foldAll(Keyed k) {
        return ContainerValue.fold(k.entries().values())
                .join(k.unknownKeys());
    }

    /**
     * Copies before adding because Exact slot lists are unmodifiable.
     */
    private static List<ValueFact> plus(List<ValueFact> slots, ValueFact v) {
        ArrayList<ValueFact> out = new ArrayList<>(slots);
        out.add(v);
        return out;
    }
}
