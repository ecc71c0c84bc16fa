/*
 * Small replacement for the unavailable com.pelsatec.callgraph library: the callers of each
 * executable, found from the invocations in a Spoon model.
 */
package com.pelsatec.callgraph.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import spoon.reflect.code.CtAbstractInvocation;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.visitor.filter.TypeFilter;

public class CallGraph {
    private final Map<CtExecutable<?>, Set<CtExecutable<?>>> callers = new IdentityHashMap<>();

    /** Records, for every invocation under root, its enclosing executable as a caller of its callee. */
    public CallGraph(final CtElement root) {
        for (final CtAbstractInvocation<?> inv : root.getElements(new TypeFilter<CtAbstractInvocation<?>>(CtAbstractInvocation.class))) {
            final CtExecutable<?> callee = inv.getExecutable().getExecutableDeclaration();
            final CtExecutable<?> caller = inv.getParent(CtExecutable.class);
            if (callee != null && caller != null) {
                callers.computeIfAbsent(callee, c -> new LinkedHashSet<>()).add(caller);
            }
        }
    }

    public Collection<CtExecutable<?>> getCallers(final CtExecutable<?> executable) {
        return new ArrayList<>(callers.getOrDefault(executable, Set.of()));
    }
}
