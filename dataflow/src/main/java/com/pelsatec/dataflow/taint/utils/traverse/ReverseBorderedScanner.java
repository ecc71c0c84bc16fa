/*
 * Scans from an element outward through its parents until the border element. Subclasses see
 * each parent through scan, and invocations and conditionals through their visit methods, which
 * go on outward only when the superclass method is called.
 */
package com.pelsatec.dataflow.taint.utils.traverse;

import spoon.reflect.code.CtConditional;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.visitor.CtAbstractVisitor;

public class ReverseBorderedScanner extends CtAbstractVisitor {
    private final CtElement border;
    private CtElement previousElement;
    private boolean accessedToBorder;

    public ReverseBorderedScanner(CtElement border) {
        this.border = border;
    }

    /**
     * Marks the border as reached when the element is the border; stops at the executable.
     */
    public void scan(CtElement element) {
        if (element == null || element instanceof CtExecutable) {
            return;
        }
        if (element == border) {
            accessedToBorder = true;
        } else if (element instanceof CtInvocation || element instanceof CtConditional) {
            element.accept(this);
        } else {
            scanParent(element);
        }
    }

    @Override
    public <T> void visitCtInvocation(CtInvocation<T> invocation) {
        scanParent(invocation);
    }

    @Override
    public <T> void visitCtConditional(CtConditional<T> conditional) {
        scanParent(conditional);
    }

    private void scanParent(CtElement element) {
        if (element.isParentInitialized()) {
            previousElement = element;
            scan(element.getParent());
        }
    }

    public CtElement getPreviousElement() {
        return previousElement;
    }

    public boolean isAccessedToBorder() {
        return accessedToBorder;
    }
}
