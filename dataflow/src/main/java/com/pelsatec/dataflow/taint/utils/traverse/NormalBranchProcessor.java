/*
 * A sanitizer in the condition of a conditional guards its then part: a value reaching the
 * conditional from there goes no further, while the condition and else part pass it on. It never
 * hands elements back: each usage is scanned in one go.
 */
package com.pelsatec.dataflow.taint.utils.traverse;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import spoon.reflect.code.CtConditional;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.path.CtRole;

public class NormalBranchProcessor implements BranchProcessor {
    private final Set<CtConditional<?>> guarded = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public boolean onVisitCtConditional(CtElement previous, CtConditional<?> conditional) {
        return !(guarded.contains(conditional) && previous == conditional.getThenExpression());
    }

    @Override
    public void processSanitizedElement(CtElement element, CtElement borderStatement) {
        Pair<CtConditional<?>, CtRole> detected = BranchContainer.detectCtCondition(element, borderStatement);
        if (CtRole.CONDITION.equals(detected.getRight())) {
            guarded.add(detected.getLeft());
        }
    }

    @Override
    public List<CtElement> getElementsToContinue() {
        return List.of();
    }
}
