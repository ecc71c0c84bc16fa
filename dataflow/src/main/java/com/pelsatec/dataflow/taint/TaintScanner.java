/*
 * Spoon scanner with taint-specific entry points that choose which part of an invocation to scan.
 * It never descends into lambdas or new-class expressions. For a conditional with "evaluated"
 * metadata, it scans only the branch the metadata selects. Otherwise it records in conditionRole
 * whether the condition, then or else part is being scanned, and subclasses read this through
 * getConditionRole. The previous role is restored afterwards so nested conditionals do not leak
 * it.
 */
package com.pelsatec.dataflow.taint;

import com.pelsatec.dataflow.ccp.PropagatingEvaluator;
import com.pelsatec.dataflow.defuse.element.ChainElement;
import com.pelsatec.dataflow.interprocedural.CallSite;
import com.pelsatec.dataflow.interprocedural.ExecutableCall;

import java.util.Optional;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import spoon.reflect.code.CtAbstractInvocation;
import spoon.reflect.code.CtConditional;
import spoon.reflect.code.CtInvocation;
import spoon.reflect.code.CtLambda;
import spoon.reflect.code.CtNewClass;
import spoon.reflect.path.CtRole;
import spoon.reflect.reference.CtTypeReference;
import spoon.reflect.visitor.CtScanner;

public class TaintScanner extends CtScanner {
    // The role the currently scanned element plays in the enclosing conditional expression.
    private CtRole conditionRole;

    /**
     * If the invocation calls the executable of the parent call site, scans the argument
     * at the call site's parameter position.
     *
     * @return true if the invocation calls the parent call site's executable
     */
    public final boolean scanReturnedArgument(final CtAbstractInvocation<?> invocation, final ExecutableCall currentCallSite) {
        // True only when the parent call site's executable has the same reference as the
        // invocation's executable; an empty result from getExecutableFromCall gives false.
        final boolean taintedReturn = Optional.of(currentCallSite.getParent())
                .map(CallSite::getExecutableFromCall)
                .filter(e -> e.getReference().equals(invocation.getExecutable()))
                .isPresent();

        if (taintedReturn) {
            // The bound check covers calls with fewer arguments than expected; for example,
            // position 2 with two arguments scans nothing but still returns true.
            if (invocation.getArguments().size() > currentCallSite.getParameterPos()) {
                scan(CtRole.ARGUMENT, invocation.getArguments().get(currentCallSite.getParameterPos()));
            }
            return true;
        }

        return false;
    }

    /**
     * Scans the invocation target when the target exists and its type matches typeChecker,
     * or when the invocation has no arguments
     *
     * @param inv         the invocation (e.g. foo() or foo.bar(e))
     * @param typeChecker the predicate applied to the target's type
     */
    public void scanTarget(final CtInvocation<?> inv, final Predicate<CtTypeReference<?>> typeChecker) {
        // foo() or foo.bar(e) (as filter) or if simple function has no arguments then just consider target
        if ((inv.getTarget() != null && typeChecker.test(inv.getTarget().getType())) || inv.getArguments().isEmpty()) {
            // A no-argument call with no target passes null here, which the scanner ignores.
            scan(CtRole.TARGET, inv.getTarget());
        }
    }

    public void scan(final @Nullable ChainElement chainElement) {
        if (chainElement != null) {
            scan(chainElement.getElement());
        }
    }


    @Override
    public <T> void visitCtConditional(final CtConditional<T> conditional) {
        // The value Boolean.TRUE selects the then branch and any other non-null value selects
        // else; the condition itself is not scanned.
        if (conditional.getMetadata(PropagatingEvaluator.EVALUATED_ELEMENT) != null) {
            final Object metadata = conditional.getMetadata(PropagatingEvaluator.EVALUATED_ELEMENT);
            scan(Boolean.TRUE.equals(metadata)
                    ? conditional.getThenExpression()
                    : conditional.getElseExpression()
            );
            return;
        }


        // The outer role is saved so that a nested conditional restores it once its own three
        // parts are scanned.
        final CtRole memory = conditionRole;
        conditionRole = CtRole.CONDITION;
        super.scan(conditional.getCondition());

        conditionRole = CtRole.THEN;
        super.scan(conditional.getThenExpression());

        conditionRole = CtRole.ELSE;
        super.scan(conditional.getElseExpression());

        conditionRole = memory;
    }

    @Nullable
    public final CtRole getConditionRole() {
        return this.conditionRole;
    }

    /**
     * Empty final overrides stop descent into lambda bodies and into new-class arguments and
     * anonymous bodies, and subclasses cannot re-enable it.
     */
    @Override
    public final <T> void visitCtLambda(final CtLambda<T> l) {
    }

    @Override
    public final <T> void visitCtNewClass(final CtNewClass<T> newClass) {
    }
}
