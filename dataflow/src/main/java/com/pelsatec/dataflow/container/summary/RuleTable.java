/*
 * Defines how the rule for a called method is found, how every rule is listed, and how a type is
 * judged a container; of chains several tables into one.
 */
package com.pelsatec.dataflow.container.summary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import spoon.reflect.reference.CtExecutableReference;
import spoon.reflect.reference.CtTypeReference;

/** Lookup table for container-relevant library method rules. */
public interface RuleTable {

    /**
     * Look up the rule governing a method call.
     *
     * <p>Returns {@link Optional#empty()} when no rule covers the method.
     */
    Optional<Rule> lookup(CtExecutableReference<?> method);

    /** Every rule in the table. */
    Collection<Rule> all();

    /** Whether variables of this type should be tracked as container receivers. */
    boolean isContainer(CtTypeReference<?> type);

    /** Compose tables; earlier tables have priority. */
    static RuleTable of(RuleTable... tables) {
        // List.of copies the tables and rejects a null table, so later changes to the array do not
        // reach the composite.
        List<RuleTable> ordered = List.of(tables);
        return new RuleTable() {
            @Override
            public Optional<Rule> lookup(CtExecutableReference<?> method) {
                // The first table with a rule wins even when a later table also has one for that
                // method. With no tables, the result is empty.
                for (RuleTable table : ordered) {
                    Optional<Rule> hit = table.lookup(method);
                    if (hit.isPresent()) {
                        return hit;
                    }
                }
                return Optional.empty();
            }

            @Override
            public boolean isContainer(CtTypeReference<?> type) {
                // Unlike lookup, order does not matter here: one table claiming the type is
                // enough.
                return ordered.stream().anyMatch(table -> table.isContainer(type));
            }

            @Override
            public Collection<Rule> all() {
                // Concatenates in table order without removing duplicates, so the result can
                // include rules that lookup never returns because an earlier table shadows them.
                ArrayList<Rule> all = new ArrayList<>();
                ordered.forEach(table -> all.addAll(table.all()));
                return all;
            }
        };
    }
}
