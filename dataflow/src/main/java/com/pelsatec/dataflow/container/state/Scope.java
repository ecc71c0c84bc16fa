/*
 * Bundles the two interning catalogs so one run can pass a single object around. The no-argument
 * constructor starts both catalogs empty, while the other lets callers share existing ones.
 */
package com.pelsatec.dataflow.container.state;

/**
 * The interning scope for one analysis run: a {@link Vars} catalog naming the program's slots and an
 * {@link AllocSites} catalog naming its allocation sites. Sharing one scope keeps a variable's
 * {@link Var} and an object's {@link AllocSite#id()} stable wherever the same element is interned.
 */
public final class Scope {
    private final Vars vars;
    private final AllocSites sites;

    /** Wraps the given catalogs. */
    public Scope(Vars vars, AllocSites sites) {
        this.vars = vars;
        this.sites = sites;
    }

    /** A scope over fresh, empty catalogs. */
    public Scope() {
        // Each call gives separate catalogs, so ids restart from obj@1 and v1.
        this(new Vars(), new AllocSites());
    }

    /** The variable catalog. */
    public Vars vars() {
        return vars;
    }

    /** The allocation-site catalog. */
    public AllocSites sites() {
        return sites;
    }
}
