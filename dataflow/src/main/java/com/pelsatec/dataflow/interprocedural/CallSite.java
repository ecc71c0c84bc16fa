/*
 * One place where the taint walk runs: the element it came from, the executable walked there, its
 * depth in calls below the start method, and the elements the walk starts from.
 */
package com.pelsatec.dataflow.interprocedural;

import com.pelsatec.callgraph.util.MethodSignature;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;

public abstract class CallSite<T extends CtElement> {
    private final T element;

    protected CallSite(T element) {
        this.element = element;
    }

    public T get() {
        return element;
    }

    @Nullable
    public abstract CtExecutable<?> getExecutableFromCall();

    public abstract int getDepth();

    public abstract List<CtElement> getInitialElements();

    @Nullable
    public MethodSignature getSignature() {
        CtExecutable<?> executable = getExecutableFromCall();
        return executable == null ? null : MethodSignature.of(executable);
    }
}
