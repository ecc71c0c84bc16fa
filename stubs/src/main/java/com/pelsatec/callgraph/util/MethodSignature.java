/*
 * Small replacement for the unavailable com.pelsatec.callgraph library: a method's identity as
 * declaring type plus signature, usable as a map key.
 */
package com.pelsatec.callgraph.util;

import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.declaration.CtType;

public record MethodSignature(String type, String signature) {
    /**
     * Null for executables outside any type.
     */
    public static MethodSignature of(final CtExecutable<?> executable) {
        final CtType<?> type = executable.getParent(CtType.class);
        return type == null ? null : new MethodSignature(type.getQualifiedName(), executable.getSignature());
    }
}
