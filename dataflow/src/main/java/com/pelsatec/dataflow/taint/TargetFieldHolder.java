/*
 * The fields tracked per owner variable, each with the def-use chains of the field that are
 * still followed.
 */
package com.pelsatec.dataflow.taint;

import com.pelsatec.dataflow.defuse.chain.DefUseChain;
import com.pelsatec.dataflow.defuse.element.ChainElement;
import com.pelsatec.dataflow.intermediate.Field;
import com.pelsatec.dataflow.intermediate.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class TargetFieldHolder {
    private final Map<Variable, Map<Field, Set<DefUseChain>>> targets = new HashMap<>();

    public void setTarget(Variable owner, Set<DefUseChain> fieldChains, Field field) {
        targets.computeIfAbsent(owner, o -> new LinkedHashMap<>())
                .computeIfAbsent(field, f -> new LinkedHashSet<>())
                .addAll(fieldChains);
    }

    public boolean doesVariableHaveFields(Variable variable) {
        return !targets.getOrDefault(variable, Map.of()).isEmpty();
    }

    public Collection<Field> getTargetFieldsFor(Variable variable) {
        return new ArrayList<>(targets.getOrDefault(variable, Map.of()).keySet());
    }

    /**
     * Judges the element for each field of the variable that is still followed there (it has no
     * chains left, or one of its chains holds the element); true when every such field stops.
     */
    public boolean stopTraverseIf(Predicate<Field> shouldStop, Variable variable, ChainElement element) {
        return targets.getOrDefault(variable, Map.of()).entrySet().stream()
                .filter(e -> e.getValue().isEmpty() || e.getValue().stream().anyMatch(c -> c.containsVertex(element)))
                .map(Map.Entry::getKey)
                .allMatch(shouldStop);
    }

    /**
     * Drops the field chains that hold the element, where the owner is redefined.
     */
    public void removeFieldChains(Variable variable, ChainElement element) {
        targets.getOrDefault(variable, Map.of()).values()
                .forEach(chains -> chains.removeIf(chain -> chain.containsVertex(element)));
    }

    public void removeVariable(Variable variable) {
        targets.remove(variable);
    }
}
