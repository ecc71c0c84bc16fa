/*
 * A caller of a method whose parameter the walk reached: the walk goes on from the calls of that
 * method in the caller, where TaintScanner scans the argument at the parameter's position.
 */
package com.pelsatec.dataflow.interprocedural;

import java.util.List;
import java.util.stream.Collectors;

import spoon.reflect.code.CtAbstractInvocation;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.visitor.filter.TypeFilter;

public class ExecutableCall extends IntermediateCallSite<CtExecutable<?>> {
    private final int parameterPos;

    public ExecutableCall(CallSite<?> parent, CtExecutable<?> caller, int parameterPos) {
        super(parent, caller);
        this.parameterPos = parameterPos;
    }

    public int getParameterPos() {
        return parameterPos;
    }

    @Override
    public CtExecutable<?> getExecutableFromCall() {
        return get();
    }

    @Override
    public List<CtElement> getInitialElements() {
        CtExecutable<?> callee = getParent().getExecutableFromCall();
        return get().getElements(new TypeFilter<CtAbstractInvocation<?>>(CtAbstractInvocation.class)).stream()
                .filter(inv -> inv.getExecutable().getExecutableDeclaration() == callee)
                .collect(Collectors.toList());
    }
}
