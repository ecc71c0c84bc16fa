/*
 * Represents one abstract value as a constant-domain value paired with a points-to set of
 * allocation sites, plus provenance: the write origins and an untraced flag. The constructor
 * normalises any bottom input so that it carries neither origins nor the flag, which keeps equals
 * and join consistent on ⊥. join short-circuits on ⊥ and otherwise merges each component, reusing
 * an operand's set when it already covers the other. storedBy and withoutOrigins return copies
 * that replace or drop the provenance while keeping the constant and points-to facts.
 */
package com.pelsatec.dataflow.container.domain;

import com.pelsatec.dataflow.base.AbstractValue;
import com.pelsatec.dataflow.base.ConstantValue;
import com.pelsatec.dataflow.container.state.AllocSite;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The fact the dataflow engine tracks for an expression: it composes two independent
 * sub-analyses of the same variable.
 *
 * <ul>
 *   <li>a {@link ConstantValue} — the constant abstract domain (⊥ &lt; constant &lt; ⊤);</li>
 *   <li>the set of {@link AllocSite} the variable may point to — the points-to analysis
 *       (empty set ⇒ the variable is not a known container).</li>
 * </ul>
 *
 * <p>It is an {@link AbstractValue} lattice value: join takes the union of the points-to sets and merges the
 * constants through the constant domain. Besides these it carries the write sites ({@code origins}) that stored the
 * value, and an {@code untraced} flag raised when the value flowed here from outside the traceable graph; once
 * raised by a join the flag stays raised. Both are cleared by {@link #withoutOrigins()}.
 */
public final class ValueFact implements AbstractValue<ValueFact> {

    /** ⊥ of the composite lattice: no constant information, no points-to facts, no origins, not untraced. */
    public static final ValueFact BOTTOM = new ValueFact(Constant.NONE, Set.of());

    /** An unknown constant that points to no allocation site. */
    public static final ValueFact ANY = new ValueFact(Constant.ANY, Set.of());

    /** A value of unknown constant and unknown allocation site. */
    public static final ValueFact UNKNOWN = new ValueFact(Constant.ANY, Set.of(AllocSite.UNKNOWN));

    /** An untraced value: an unknown constant flowed here from outside the traceable graph. */
    public static final ValueFact UNTRACED = new ValueFact(Constant.ANY, Set.of(AllocSite.UNKNOWN), Set.of(), true);

    /** The explicit-null value. */
    public static final ValueFact NULL = new ValueFact(Constant.NULL, Set.of());

    private final ConstantValue<Object> constant;
    /**
     * Immutable copy of the caller's set; empty means the value is not a known container.
     */
    private final Set<AllocSite> pointsTo;
    private final Set<Origin> origins;
    private final boolean untraced;

    /**
     * A value with explicit provenance and an untraced flag. A bottom value (⊥ constant, no allocated site) keeps
     * no origin and no untraced taint.
     */
    public ValueFact(final ConstantValue<Object> constant, final Set<AllocSite> pointsTo,
            final Set<Origin> origins, final boolean untraced) {
        this.constant = Objects.requireNonNull(constant);
        // Copied so the fact stays immutable even when join passes in a freshly built HashSet from
        // union.
        this.pointsTo = Set.copyOf(pointsTo);
        // Bottom is judged on the incoming arguments, by the same test isBottom applies later.
        // Example: NONE with an empty points-to set and origins {w} is stored with no origins and
        // untraced false, so it equals BOTTOM.
        final boolean bottom = Constant.isNone(constant) && pointsTo.isEmpty();
        this.origins = bottom ? Set.of() : Set.copyOf(origins);
        this.untraced = !bottom && untraced; // an untraced flag on ⊥ is meaningless
    }

    /** A value with explicit provenance and a clear untraced flag. */
    public ValueFact(final ConstantValue<Object> constant, final Set<AllocSite> pointsTo, final Set<Origin> origins) {
        this(constant, pointsTo, origins, false);
    }

    /** A clean (traced) value with no provenance. */
    public ValueFact(final ConstantValue<Object> constant, final Set<AllocSite> pointsTo) {
        this(constant, pointsTo, Set.of());
    }

    public ConstantValue<Object> constant() {
        return constant;
    }

    public static ValueFact constant(final Object value) {
        return new ValueFact(Constant.of(value), Set.of());
    }

    public static ValueFact pointer(final AllocSite site) {
        return new ValueFact(Constant.ANY, Set.of(site));
    }

    public Set<AllocSite> pointsTo() {
        return pointsTo;
    }

    /** The write sites that may have stored this value; empty if none. */
    public Set<Origin> origins() {
        return origins;
    }

    /** {@code true} when this value flowed from outside the traceable graph. */
    public boolean untraced() {
        return untraced;
    }

    @Override
    public ValueFact join(final ValueFact other) {
        // ⊥ is the identity of join, so the other operand is returned unchanged, including its
        // origins and untraced flag.
        if (isBottom()) {
            return other;
        }
        if (other.isBottom()) {
            return this;
        }
        // Example: joining {s1} from origin w1 with {s2} from origin w2 gives points-to {s1, s2}
        // and origins {w1, w2}. The result's flag is raised if either side's flag is.
        return new ValueFact(constant.join(other.constant),
            union(pointsTo, other.pointsTo),
            union(origins, other.origins),
            untraced || other.untraced);
    }

    /** The union of two sets, returning the covering operand as-is only when it already covers the other. */
    private static <T> Set<T> union(final Set<T> a, final Set<T> b) {
        // Returns b when a adds nothing. Example: a = {x} and b = {x, y} returns b itself, with no
        // new set built.
        if (a.isEmpty() || b.containsAll(a)) {
            return b;
        }
        if (b.isEmpty() || a.containsAll(b)) {
            return a;
        }
        // Neither set covers the other, e.g. {x} and {y}: a new set {x, y} is built, which the
        // constructor then copies.
        final Set<T> out = new HashSet<>(a);
        out.addAll(b);
        return out;
    }

    /** This value stamped with the {@code writer} that stored it (its constant and points-to facts kept, untraced flag cleared). */
    public ValueFact storedBy(final Origin writer) {
        // Replaces any previous origins with the single writer; the three-argument constructor
        // leaves untraced false.
        return new ValueFact(constant, pointsTo, Set.of(writer));
    }

    /** This value with the write-stamp and untraced flag cleared. */
    public ValueFact withoutOrigins() {
        // Returns this when there is nothing to clear, which avoids an allocation and keeps
        // identity.
        return origins.isEmpty() && !untraced ? this : new ValueFact(constant, pointsTo);
    }

    public boolean isBottom() {
        return Constant.isNone(constant) && pointsTo.isEmpty();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ValueFact that)) {
            return false;
        }
        // Provenance takes part in equality, so two facts with the same constant and points-to set
        // are unequal if their origins or untraced flags differ.
        return constant.equals(that.constant)
            && pointsTo.equals(that.pointsTo)
            && origins.equals(that.origins)
            && untraced == that.untraced;
    }

    @Override
    public int hashCode() {
        return Objects.hash(constant, pointsTo, origins, untraced);
    }

    /** A compact rendering: a constant when known, else the points-to set, else {@code ⊥}/{@code ?}. */
    @Override
    public String toString() {
        if (Constant.isNone(constant)) {
            return "⊥";
        }
        // A known constant is printed by its value even when the points-to set is non-empty.
        if (constant.isConstant()) {
            return String.valueOf(constant.value());
        }
        // The points-to set {AllocSite.UNKNOWN} prints as ?, the same as an empty set.
        return pointsTo.isEmpty() || pointsTo.equals(UNKNOWN.pointsTo) ? "?" : pointsTo.toString();
    }

}
