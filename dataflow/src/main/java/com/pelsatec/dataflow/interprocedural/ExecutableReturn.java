/*
 * The way back from a callee entered through an invocation: a parameter of the callee was
 * reached, so the walk goes on from the matching argument of that invocation in its own method.
 */
package com.pelsatec.dataflow.interprocedural;

import java.util.List;

import spoon.reflect.code.CtAbstractInvocation;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;

public class ExecutableReturn extends IntermediateCallSite<CtAbstractInvocation<?>> {
    private final CtExecutable<?> executable;
    private final int parameterPos;

    public ExecutableReturn(InvocationCall<?> invocationCall, CtExecutable<?> executable, int parameterPos) {
        super(invocationCall, invocationCall.get());
        this.executable = executable;
        this.parameterPos = parameterPos;
    }

    @Override
    public CtExecutable<?> getExecutableFromCall() {
        return executable;
    }

    /**
     * Back at the level of the method that holds the invocation.
     */
    @Override
    public int getDepth() {
        return getParent().getDepth() - 1;
    }

    @Override
    public List<CtElement> getInitialElements() {
        List<? extends CtElement> arguments = get().getArguments();
        return parameterPos < arguments.size() ? List.of(arguments.get(parameterPos)) : List.of();
    }
}
