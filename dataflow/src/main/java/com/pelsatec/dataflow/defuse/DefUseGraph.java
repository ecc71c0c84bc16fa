/*
 * The def-use chains of one executable, looked up by variable or by an access of it.
 */
package com.pelsatec.dataflow.defuse;

import com.pelsatec.dataflow.defuse.chain.DefUseChain;
import com.pelsatec.dataflow.intermediate.Variable;
import com.pelsatec.dataflow.intermediate.VariableFactory;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import spoon.reflect.code.CtVariableAccess;

public class DefUseGraph {
    /**
     * Chains grouped under their owner variable; insertion order is kept in both the map and each
     * set.
     */
    private final Map<Variable, Set<DefUseChain>> chains = new LinkedHashMap<>();

    /**
     * Package-private, so only code in this package fills the graph.
     */
    void add(DefUseChain chain) {
        chains.computeIfAbsent(chain.getOwnerVariable(), v -> new LinkedHashSet<>()).add(chain);
    }

    public Set<DefUseChain> getChains(Variable variable) {
        return chains.getOrDefault(variable, Set.of());
    }

    public Set<DefUseChain> getChains(CtVariableAccess<?> access) {
        // An access that VariableFactory cannot turn into a Variable has no chains.
        Variable variable = VariableFactory.parseFromAst(access);
        return variable == null ? Set.of() : getChains(variable);
    }

    public List<DefUseChain> getChains() {
        // The chains of all variables in one flat list, grouped variable by variable.
        return chains.values().stream().flatMap(Set::stream).collect(Collectors.toList());
    }
}
