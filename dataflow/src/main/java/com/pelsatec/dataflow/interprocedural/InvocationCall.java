/*
 * A call whose result the walk follows into the callee: the walk goes on from the callee's
 * returned expressions.
 */
package com.pelsatec.dataflow.interprocedural;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import spoon.reflect.code.CtAbstractInvocation;
import spoon.reflect.code.CtReturn;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.visitor.filter.TypeFilter;

public class InvocationCall<T extends CtAbstractInvocation<?>> extends IntermediateCallSite<T> {
    private final CtExecutable<?> callee;

    private InvocationCall(CallSite<?> parent, T invocation, CtExecutable<?> callee) {
        super(parent, invocation);
        this.callee = callee;
    }

    /**
     * Null when the callee's source is not in the model or has no body.
     */
    @Nullable
    public static <T extends CtAbstractInvocation<?>> InvocationCall<T> createInvocationCall(T invocation,
            CallSite<?> parent) {
        CtExecutable<?> callee = invocation.getExecutable().getExecutableDeclaration();
        if (callee == null || callee.getBody() == null) {
            return null;
        }
        return new InvocationCall<>(parent, invocation, callee);
    }

    @Override
    public CtExecutable<?> getExecutableFromCall() {
        return callee;
    }

    @Override
    public List<CtElement> getInitialElements() {
        return callee.getBody().getElements(new TypeFilter<CtReturn<?>>(CtReturn.class)).stream()
                .filter(ret -> ret.getParent(CtExecutable.class) == callee && ret.getReturnedExpression() != null)
                .map(CtReturn::getReturnedExpression)
                .collect(Collectors.toList());
    }
}
