/*
 * Where the walk begins: an expression, e.g. the argument of a sink, in the start method.
 */
package com.pelsatec.dataflow.interprocedural;

import java.util.List;

import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;

public class StartCall<T extends CtElement> extends CallSite<T> {

    public StartCall(T element) {
        super(element);
    }

    @Override
    public CtExecutable<?> getExecutableFromCall() {
        return get().getParent(CtExecutable.class);
    }

    @Override
    public int getDepth() {
        return 0;
    }

    @Override
    public List<CtElement> getInitialElements() {
        return List.of(get());
    }
}
