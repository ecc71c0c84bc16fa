/*
 * Chain element of a branch node whose statement is the condition of an if. getOperands returns
 * the atoms of the condition (split at && and ||) that access the given variable.
 */
package com.pelsatec.dataflow.defuse.element;

import fr.inria.controlflow.ControlFlowNode;

import java.util.ArrayList;
import java.util.List;

import spoon.reflect.code.BinaryOperatorKind;
import spoon.reflect.code.CtBinaryOperator;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtVariableAccess;
import spoon.reflect.reference.CtVariableReference;
import spoon.reflect.visitor.filter.TypeFilter;

/**
 * The factory makes these only for branch nodes whose statement's parent is an if, so the element
 * is that if's condition.
 */
public class ChainElementIf extends ChainElementImpl {

    protected ChainElementIf(ControlFlowNode cfgNode) {
        super(cfgNode);
    }

    /**
     * A non-expression element gives an empty list.
     */
    public List<CtExpression<?>> getOperands(CtVariableReference<?> variable) {
        List<CtExpression<?>> res = new ArrayList<>();
        if (getElement() instanceof CtExpression<?>) {
            collect((CtExpression<?>) getElement(), variable, res);
        }
        return res;
    }

    private void collect(CtExpression<?> expr, CtVariableReference<?> variable, List<CtExpression<?>> res) {
        // Only && and || are split; a negated group such as !(a && b) stays one operand. For x > 0
        // && (y < 1 || x == 2) and variable x, the result is [x > 0, x == 2].
        if (expr instanceof CtBinaryOperator<?> && (((CtBinaryOperator<?>) expr).getKind() == BinaryOperatorKind.AND
                || ((CtBinaryOperator<?>) expr).getKind() == BinaryOperatorKind.OR)) {
            collect(((CtBinaryOperator<?>) expr).getLeftHandOperand(), variable, res);
            collect(((CtBinaryOperator<?>) expr).getRightHandOperand(), variable, res);
        } else if (expr.getElements(new TypeFilter<CtVariableAccess<?>>(CtVariableAccess.class)).stream()
                .anyMatch(access -> variable.equals(access.getVariable()))) {
            // An atom that reads the variable twice is still added once, and operands stay in
            // left-to-right order.
            res.add(expr);
        }
    }
}
