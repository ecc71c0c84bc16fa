/*
 * Implements a def-use chain element over one control-flow node, using the node's statement as its
 * AST element. Both queries build a one-off Spoon CtScanner subclass, scan that statement and
 * collect matching accesses into a fresh list. getVariableUsages keeps each access that
 * VariableFactory maps to the given variable. getDefiningVariables gathers the reads feeding
 * assignments to that variable, along with reads from declaration initializers and foreach
 * headers. Result order follows the scanner's traversal.
 */
package com.pelsatec.dataflow.defuse.element;

import com.pelsatec.dataflow.intermediate.Variable;
import com.pelsatec.dataflow.intermediate.VariableFactory;

import fr.inria.controlflow.ControlFlowNode;
import fr.inria.controlflow.NodeKind;

import java.util.ArrayList;
import java.util.List;

import spoon.reflect.code.CtArrayAccess;
import spoon.reflect.code.CtAssignment;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtFieldAccess;
import spoon.reflect.code.CtFieldRead;
import spoon.reflect.code.CtFieldWrite;
import spoon.reflect.code.CtForEach;
import spoon.reflect.code.CtLocalVariable;
import spoon.reflect.code.CtOperatorAssignment;
import spoon.reflect.code.CtVariableAccess;
import spoon.reflect.code.CtVariableRead;
import spoon.reflect.code.CtVariableWrite;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.path.CtRole;
import spoon.reflect.visitor.CtScanner;

public class ChainElementImpl implements ChainElement {

    private final ControlFlowNode controlFlowNode;

    /**
     * Protected, so instances come from subclasses or from this package.
     */
    protected ChainElementImpl(ControlFlowNode cfgNode) {
        this.controlFlowNode = cfgNode;
    }

    @Override
    public CtElement getElement() {
        return controlFlowNode.getStatement();
    }

    @Override
    public ControlFlowNode getNode() {
        return controlFlowNode;
    }

    @Override
    public String toString() {
        return getNode().toString();
    }

    @Override
    public List<CtVariableAccess<?>> getVariableUsages(Variable owner, boolean ignoreAssigned) {
        ArrayList<CtVariableAccess<?>> res = new ArrayList<>();
        CtScanner visitor = new CtScanner() {
            @Override
            public <T, A extends T> void visitCtAssignment(CtAssignment<T, A> assignement) {
                if (!ignoreAssigned) {
                    scan(CtRole.ASSIGNED, assignement.getAssigned());
                }
                scan(CtRole.ASSIGNMENT, assignement.getAssignment());
            }

            @Override
            public <T> void visitCtVariableRead(CtVariableRead<T> variableRead) {
                visitVariableAccess(variableRead);
            }

            // The field overrides do not call super, so children are not scanned automatically;
            // visitFieldAccess reaches the targets by hand.
            @Override
            public <T> void visitCtFieldRead(CtFieldRead<T> fieldRead) {
                visitFieldAccess(fieldRead);
            }

            @Override
            public <T> void visitCtVariableWrite(CtVariableWrite<T> write) {
                visitVariableAccess(write);
            }

            @Override
            public <T> void visitCtFieldWrite(CtFieldWrite<T> fieldWrite) {
                visitFieldAccess(fieldWrite);
            }

            // Checks the field access itself and every access along its target chain.
            private void visitFieldAccess(CtFieldAccess<?> fieldAccess) {
                visitVariableAccess(fieldAccess);
                CtExpression<?> expr = fieldAccess.getTarget();
                // For `a.b.c` the loop checks `a.b`, and the check after the loop then handles the
                // access of `a`.
                while (expr instanceof CtFieldAccess<?>) {
                    visitVariableAccess((CtVariableAccess<?>) expr);
                    expr = ((CtFieldAccess<?>) expr).getTarget();
                }
                if (expr instanceof CtVariableAccess) {
                    visitVariableAccess((CtVariableAccess<?>) expr);
                }
            }

            // Matching is by Variable equality, so several accesses to the same variable in one
            // statement are all returned.
            private void visitVariableAccess(CtVariableAccess<?> variableAccess) {
                if (owner.equals(VariableFactory.parseFromAst(variableAccess))) {
                    res.add(variableAccess);
                }
            }
        };
        visitor.scan(getElement());
        return res;
    }

    @Override
    public List<CtVariableAccess<?>> getDefiningVariables(Variable owner) {
        ArrayList<CtVariableAccess<?>> res = new ArrayList<>();
        CtScanner visitor = new CtScanner() {
            // True only while a defining right-hand side is being scanned. The read visitors add
            // accesses only in that state, and the flag is reset to false after each such scan.
            boolean isInTargetOwnerAssignment = false;

            // Strips array accesses from the left-hand side to reach the assigned variable.
            private CtVariableAccess<?> getVariableAccess(CtAssignment<?, ?> ass) {
                CtElement left = ass.getAssigned();
                // For `arr[i][j] = v` the loop steps through both array accesses to reach `arr`,
                // so element writes count as definitions of the array.
                while (left instanceof CtArrayAccess<?, ?>) {
                    left = ((CtArrayAccess<?, ?>) left).getTarget();
                }
                if (left instanceof CtVariableAccess<?>) {
                    return (CtVariableAccess<?>) left;
                }
                // A left side that does not reduce to a variable access yields null.
                return null;
            }

            @Override
            public <T, A extends T> void visitCtAssignment(CtAssignment<T, A> assignement) {
                Variable variable = VariableFactory.parseFromAst(getVariableAccess(assignement));
                if (owner.equals(variable)) {
                    isInTargetOwnerAssignment = true;
                    scan(assignement.getAssignment());
                    isInTargetOwnerAssignment = false;
                }
            }

            @Override
            public <T> void visitCtVariableRead(CtVariableRead<T> variableRead) {
                if (isInTargetOwnerAssignment) {
                    res.add(variableRead);
                }
            }

            // Only the outermost field read is added, because this override does not scan its
            // target.
            @Override
            public <T> void visitCtFieldRead(CtFieldRead<T> fieldRead) {
                if (isInTargetOwnerAssignment) {
                    res.add(fieldRead);
                }
            }

            @Override
            public <T> void visitCtLocalVariable(CtLocalVariable<T> localVariable) {
                CtElement parent = localVariable.getParent();
                if (parent instanceof CtForEach) {
                    CtExpression<?> exp = ((CtForEach) parent).getExpression();
                    if (exp instanceof CtVariableRead<?>) {
                        res.add((CtVariableRead<?>) exp);
                    }
                } else {
                    isInTargetOwnerAssignment = true;
                    scan(localVariable.getDefaultExpression());
                    isInTargetOwnerAssignment = false;
                }
            }

            @Override
            public <T, A extends T> void visitCtOperatorAssignment(CtOperatorAssignment<T, A> assignment) {
                Variable variable = VariableFactory.parseFromAst(getVariableAccess(assignment));
                if (owner.equals(variable)) {
                    if (variable.getReference().getParent() instanceof CtVariableAccess) {
                        res.add((CtVariableAccess<?>) variable.getReference().getParent());
                    }
                    isInTargetOwnerAssignment = true;
                    scan(assignment.getAssignment());
                    isInTargetOwnerAssignment = false;
                }
            }
        };
        visitor.scan(getElement());
        return res;
    }

    @Override
    public boolean isBegin() {
        return controlFlowNode.getKind() == NodeKind.BEGIN;
    }
}
