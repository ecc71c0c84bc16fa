/*
 * Holds the cap on exactly tracked slots or keys (4 by default) and builds a fresh Containers with
 * that cap on each call.
 */
package com.pelsatec.dataflow.container.analysis;

import com.pelsatec.dataflow.container.domain.Containers;

public final class ContentOptions {
    private final int cap;

    public static final ContentOptions DEFAULT =
            new ContentOptions(Containers.DEFAULT_CAP);

    public ContentOptions(int cap) {
        this.cap = cap;
    }

    public int cap() {
        return cap;
    }

    public Containers containers() {
        return new Containers(cap);
    }
}
