/*
 * One definition of a variable and the elements its value reaches: the first element is the
 * definition (the BEGIN element for parameters), every other element uses the variable. A use's
 * predecessors are the elements of the chain met first when going back along the control flow.
 */
package com.pelsatec.dataflow.defuse.chain;

import com.pelsatec.dataflow.defuse.element.ChainElement;
import com.pelsatec.dataflow.intermediate.Variable;

import fr.inria.controlflow.ControlFlowNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import spoon.reflect.code.CtAssignment;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtLocalVariable;
import spoon.reflect.code.CtVariableAccess;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.reference.CtVariableReference;

public class DefUseChain {
    private final Variable ownerVariable;
    private final ChainElement firstChainElement;
    private final Set<ChainElement> elements = new LinkedHashSet<>();

    public DefUseChain(Variable ownerVariable, ChainElement definition) {
        this.ownerVariable = ownerVariable;
        this.firstChainElement = definition;
        elements.add(definition);
    }

    public void addUse(ChainElement use) {
        elements.add(use);
    }

    public Variable getOwnerVariable() {
        return ownerVariable;
    }

    public CtVariableReference<?> getOwnerVariableReference() {
        return ownerVariable.getReference();
    }

    public ChainElement getFirstChainElement() {
        return firstChainElement;
    }

    public Set<ChainElement> getElements() {
        return elements;
    }

    public boolean containsVertex(ChainElement element) {
        return elements.contains(element);
    }

    /**
     * Nothing for the definition itself; otherwise the nearest chain elements before this one on
     * the control-flow paths back toward the definition.
     */
    public Set<ChainElement> getPredecessors(ChainElement element) {
        Set<ChainElement> result = new LinkedHashSet<>();
        if (element == firstChainElement || !elements.contains(element)) {
            return result;
        }
        Map<ControlFlowNode, ChainElement> byNode = new HashMap<>();
        elements.forEach(e -> byNode.put(e.getNode(), e));
        Set<ControlFlowNode> seen = new HashSet<>();
        Deque<ControlFlowNode> work = new ArrayDeque<>(element.getNode().prev());
        while (!work.isEmpty()) {
            ControlFlowNode node = work.poll();
            if (seen.add(node)) {
                if (byNode.containsKey(node)) {
                    result.add(byNode.get(node));
                } else {
                    work.addAll(node.prev());
                }
            }
        }
        return result;
    }

    /**
     * The right-hand side of the defining declaration or assignment; null for other definitions.
     */
    @Nullable
    public CtExpression<?> getDefaultExpression() {
        CtElement def = firstChainElement.getElement();
        if (def instanceof CtLocalVariable<?>) {
            return ((CtLocalVariable<?>) def).getDefaultExpression();
        }
        if (def instanceof CtAssignment<?, ?>) {
            return ((CtAssignment<?, ?>) def).getAssignment();
        }
        return null;
    }

    /**
     * The element holding the given access of the owner variable, or null.
     */
    @Nullable
    public ChainElement find(CtVariableAccess<?> access) {
        for (ChainElement element : elements) {
            if (element.getVariableUsages(ownerVariable).stream().anyMatch(a -> a == access)) {
                return element;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return ownerVariable + ": " + elements;
    }
}
