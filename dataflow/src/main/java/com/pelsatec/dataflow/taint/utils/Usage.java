/*
 * A chain element where a walk starts, with the accesses of the chain's variable found in it.
 */
package com.pelsatec.dataflow.taint.utils;

import com.pelsatec.dataflow.defuse.element.ChainElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import spoon.reflect.code.CtVariableAccess;

@Getter
public class Usage {
    private final ChainElement chainElement;
    private final List<CtVariableAccess<?>> variableAccess = new ArrayList<>();

    public Usage(ChainElement chainElement) {
        this.chainElement = chainElement;
    }

    public void addVariableAccess(CtVariableAccess<?> access) {
        variableAccess.add(access);
    }
}
