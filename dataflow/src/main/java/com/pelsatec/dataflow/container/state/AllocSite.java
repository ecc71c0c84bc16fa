/*
 * Names abstract heap objects for the store. Each site is a LocalStore key, so a ContextState can
 * hold an object's contents under it beside variable slots. The subclasses differ only in the
 * Spoon element they wrap and where type() reads from. Identity, the summary flag and printing all
 * live in the base class. Construction and Array ids come from AllocSites as obj@ plus a counter,
 * a parameter's id is param@ plus its simple name, and the fallback is obj@?.
 */
package com.pelsatec.dataflow.container.state;

import com.pelsatec.dataflow.base.LocalStore;

import spoon.reflect.code.CtConstructorCall;
import spoon.reflect.code.CtNewArray;
import spoon.reflect.declaration.CtParameter;
import spoon.reflect.reference.CtTypeReference;

/**
 * An allocation-site abstraction: one heap object identity created by a textual allocation.
 * Equality is identity by {@link #id()}. A {@link Construction} names a {@code new T(...)} call
 * and a {@link Array} a {@code new T[n]}; a {@link #summary() summary} site (an allocation inside a
 * loop) abstracts every concrete object of that loop into the one site. {@link #UNKNOWN} is the
 * single opaque object, always a summary.
 */
public abstract class AllocSite implements LocalStore {
    /**
     * The label that alone decides equality and hashing.
     */
    private final String id;
    private final boolean summary;

    /**
     * Private, so the four nested classes are the only subclasses.
     */
    private AllocSite(String id, boolean summary) {
        this.id = id;
        this.summary = summary;
    }

    /** The stable identity label, e.g. {@code obj@3}. */
    public String id() {
        return id;
    }

    /**
     * Returns the same label as id().
     */
    public String name() {
        return id;
    }

    /** The allocated type, or {@code null} for {@link #UNKNOWN}. */
    public abstract CtTypeReference<?> type();

    /** {@code true} when the site abstracts a loop's repeated allocations into one identity. */
    public boolean summary() {
        return summary;
    }

    /** Identity by {@link #id()}. */
    @Override
    public final boolean equals(Object other) {
        // Only the id is compared, not the subclass or the wrapped element, so two sites with
        // equal labels are the same key in any map.
        return other instanceof AllocSite && id.equals(((AllocSite) other).id);
    }

    /** The identity hash, the one of the {@link #id()}. */
    @Override
    public final int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }

    /** A {@code new T(...)} allocation site. */
    public static final class Construction extends AllocSite {
        private final CtConstructorCall<?> call;

        /**
         * Package-private, so sites are made within this package, as AllocSites does; the caller
         * supplies the id and the summary flag.
         */
        Construction(String id, CtConstructorCall<?> call, boolean summary) {
            super(id, summary);
            this.call = call;
        }

        /** The allocating constructor call. */
        public CtConstructorCall<?> call() {
            return call;
        }

        @Override
        public CtTypeReference<?> type() {
            return call.getType();
        }
    }

    /** A {@code new T[n]} allocation site. */
    public static final class Array extends AllocSite {
        private final CtNewArray<?> array;

        Array(String id, CtNewArray<?> array, boolean summary) {
            super(id, summary);
            this.array = array;
        }

        /** The allocating array expression. */
        public CtNewArray<?> array() {
            return array;
        }

        @Override
        public CtTypeReference<?> type() {
            return array.getType();
        }
    }

    /**
     * A formal parameter's seed object: the object a reference parameter holds on entry. Keyed by
     * the parameter identity in {@link AllocSites}.
     */
    public static final class Parameter extends AllocSite {
        private final CtParameter<?> parameter;

        Parameter(CtParameter<?> parameter) {
            // Always marked a summary; the id uses only the parameter's simple name.
            super("param@" + parameter.getSimpleName(), true);
            this.parameter = parameter;
        }

        /** The seeded parameter. */
        public CtParameter<?> parameter() {
            return parameter;
        }

        @Override
        public CtTypeReference<?> type() {
            return parameter.getType();
        }
    }

    /** The opaque, unnamable object. */
    public static final class Unknown extends AllocSite {
        private Unknown() {
            // The one instance is UNKNOWN; its id is fixed and it is always a summary.
            super("obj@?", true);
        }

        @Override
        public CtTypeReference<?> type() {
            return null;
        }
    }

    /** The single opaque fallback object. */
    public static final AllocSite UNKNOWN = new Unknown();
}
