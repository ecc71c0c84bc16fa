/*
 * Splits a branch condition into the atoms that must hold in one of its branches.
 */
package com.pelsatec.dataflow.contradiction;

import com.pelsatec.dataflow.defuse.DefUseGraph;
import com.pelsatec.dataflow.defuse.chain.DefUseChain;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import spoon.reflect.code.BinaryOperatorKind;
import spoon.reflect.code.CtBinaryOperator;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtUnaryOperator;
import spoon.reflect.code.CtVariableAccess;
import spoon.reflect.code.UnaryOperatorKind;
import spoon.reflect.visitor.filter.TypeFilter;

public final class ContradictionHelper {
    private ContradictionHelper() {
    }

    /**
     * Adds the atoms of the condition as they hold in its then branch, or in its else branch when
     * negated: a && b holds both atoms, !(a || b) both negated; other expressions are one atom.
     */
    public static void collectAtoms(CtExpression<?> condition, List<BranchCondition> atoms, boolean negated,
            @Nullable DefUseGraph graph) {
        if (condition instanceof CtUnaryOperator<?> && ((CtUnaryOperator<?>) condition).getKind() == UnaryOperatorKind.NOT) {
            collectAtoms(((CtUnaryOperator<?>) condition).getOperand(), atoms, !negated, graph);
            return;
        }
        if (condition instanceof CtBinaryOperator<?>) {
            CtBinaryOperator<?> operator = (CtBinaryOperator<?>) condition;
            if (operator.getKind() == (negated ? BinaryOperatorKind.OR : BinaryOperatorKind.AND)) {
                collectAtoms(operator.getLeftHandOperand(), atoms, negated, graph);
                collectAtoms(operator.getRightHandOperand(), atoms, negated, graph);
                return;
            }
        }
        Set<DefUseChain> definitions = new LinkedHashSet<>();
        if (graph != null) {
            for (CtVariableAccess<?> access : condition.getElements(new TypeFilter<CtVariableAccess<?>>(CtVariableAccess.class))) {
                graph.getChains(access).stream().filter(chain -> chain.find(access) != null).forEach(definitions::add);
            }
        }
        atoms.add(new BranchCondition(condition, negated, definitions));
    }
}
