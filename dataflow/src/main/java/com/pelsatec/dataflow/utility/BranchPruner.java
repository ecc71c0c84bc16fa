/*
 * Given a condition and the outgoing control-flow edges of its node, keeps only the edges that can
 * be taken when the condition has a known boolean value. It finds the if, loop or conditional that
 * owns the condition. Edges into catch or finally blocks outside that owner are always kept. Each
 * remaining edge is classified as the true or false branch by where its target statement lies in
 * the syntax tree, and edges that contradict the value are dropped.
 */
package com.pelsatec.dataflow.utility;

import fr.inria.controlflow.ControlFlowEdge;
import fr.inria.controlflow.ControlFlowGraph;
import fr.inria.controlflow.ControlFlowNode;
import fr.inria.controlflow.NodeKind;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import spoon.reflect.code.CtCatch;
import spoon.reflect.code.CtConditional;
import spoon.reflect.code.CtIf;
import spoon.reflect.code.CtLoop;
import spoon.reflect.code.CtTry;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;

public class BranchPruner {
    private final ControlFlowGraph graph;
    public BranchPruner(final ControlFlowGraph graph) {
        this.graph = graph;
    }

    /**
     * UNKNOWN marks an edge that could not be tied to a branch; such edges are never pruned.
     */
    public enum Branch { TRUE, FALSE, UNKNOWN }

    /**
     * Returns out itself when no owner is found, otherwise a new insertion-ordered set; e.g. for
     * if (x) A else B with value false, the edge into A is TRUE and dropped, while the edge into B
     * is kept.
     */
    public Set<ControlFlowEdge> aliveEdges(final CtElement cond, Set<ControlFlowEdge> out, final boolean value) {
        final CtElement owner = ownerOf(cond);
        if (owner == null) {
            return out;
        }

        final Set<ControlFlowEdge> alive = new LinkedHashSet<>();
        final List<ControlFlowEdge> branch = new ArrayList<>();

        for (final ControlFlowEdge edge : out) {
            final CtElement target = edge.getTargetNode().getStatement();
            // Exception paths out of the construct do not depend on the condition's value.
            if (isExceptional(owner, target)) {
                alive.add(edge);
            } else {
                branch.add(edge);
            }
        }

        final Map<ControlFlowEdge, Branch> res = resolve(owner, branch);
        for (final ControlFlowEdge edge : branch) {
            final Branch kind = res.get(edge);
            // Kept when unclassified, or when TRUE coincides with value being true, or FALSE with
            // false.
            if (kind == Branch.UNKNOWN || (kind == Branch.TRUE) == value) {
                alive.add(edge);
            }
        }

        return alive;
    }

    private Map<ControlFlowEdge, Branch> resolve(final CtElement owner, final List<ControlFlowEdge> edges) {
        // Keys are compared by reference, so distinct edge objects never merge.
        final IdentityHashMap<ControlFlowEdge, Branch> res = new IdentityHashMap<>();

        for (final ControlFlowEdge e : edges) {
            ControlFlowNode target = e.getTargetNode();

            // step over  CONVERGE / BLOCK_BEGIN
            if (target.getKind() == NodeKind.CONVERGE || target.getKind() == NodeKind.BLOCK_BEGIN) {
                // Follows the first successor so the statement behind a structural join or
                // block-start node is what gets classified.
                target = new ArrayList<>(graph.outgoingEdgesOf(target)).get(0).getTargetNode();
            }

            res.put(e, classify(owner, target.getStatement()));
        }

        // if exactly 2 edges and one is UNKNOWN and other is FALSE/TRUE, invert that,
        // because only two branches remain
        if (edges.size() == 2) {
            final ControlFlowEdge a = edges.get(0);
            final ControlFlowEdge b = edges.get(1);

            final Branch branchA = res.get(a);
            final Branch branchB = res.get(b);
            if (branchA == Branch.UNKNOWN && branchB != Branch.UNKNOWN) {
                res.put(a, opposite(branchB));
            } else if (branchB == Branch.UNKNOWN && branchA != Branch.UNKNOWN) {
                res.put(b, opposite(branchA));
            } else  if (branchA == branchB) {
                // both refer to the same branch (can't remove both of them)
                res.put(a, Branch.UNKNOWN);
                res.put(b, Branch.UNKNOWN);
            }
        }

        return res;
    }

    private static Branch opposite(final Branch b) {
        return b == Branch.TRUE ? Branch.FALSE : b == Branch.FALSE ? Branch.TRUE : Branch.UNKNOWN;
    }

    /**
     * For an if, targets outside both branches stay UNKNOWN; for a loop, anything inside the loop
     * counts as TRUE and anything outside as FALSE; conditionals always give UNKNOWN.
     */
    private static Branch classify(final CtElement owner, final @Nullable CtElement target) {
        if (target == null) {
            return Branch.UNKNOWN;
        }

        if (owner instanceof CtIf) {
            final CtIf ifS = (CtIf) owner;
            if (isInside(target, ifS.getThenStatement())) {
                return Branch.TRUE;
            } else if (isInside(target, ifS.getElseStatement())) {
                return Branch.FALSE;
            }
        } else if (owner instanceof CtLoop) {
            return isInside(target, owner) ? Branch.TRUE : Branch.FALSE;
        }

        return Branch.UNKNOWN;
    }

    /** walks up the parents, returns null if condition is outside any branching construct */
    private static @Nullable CtElement ownerOf(final CtElement condition) {
        if (condition instanceof CtIf || condition instanceof CtLoop || condition instanceof CtConditional) {
            return condition; // already a branching construct
        }

        CtElement el = condition;
        while (el.isParentInitialized()) {
            final CtElement parent = el.getParent();
            if (parent instanceof CtIf && ((CtIf) parent).getCondition() == el) {
                return parent;
            }
            if (parent instanceof CtConditional && ((CtConditional) parent).getCondition() == el) {
                return parent;
            }
            // For a loop, any part outside the body, such as the condition, init or update, counts
            // as belonging to the condition.
            if (parent instanceof CtLoop && !isInside(el, ((CtLoop) parent).getBody())) {
                return parent;
            }
            el = parent;
        }

        return null;
    }

    /**
     * Walks up from target; true when target lies in a catch block, or in a try's finally block,
     * that does not contain owner; a null target gives false.
     */
    private static boolean isExceptional(final CtElement owner, final @Nullable CtElement target) {
        CtElement el = target;
        while (el != null) {
            final CtElement parent = el.getParent();

            if (el instanceof CtCatch && !isInside(owner, el)) {
                return true;
            }

            if (parent instanceof CtTry && ((CtTry) parent).getFinalizer() == el && !isInside(owner, el)) {
                return true;
            }

            el = parent;
        }

        return false;
    }

    /**
     * The climb stops at the first enclosing executable, so nothing counts as inside across a
     * method or lambda boundary; an element counts as inside itself.
     */
    private static boolean isInside(final CtElement element, final @Nullable CtElement ancestor) {
        if (ancestor == null) {
            return false;
        }

        if (element == null) {
            throw new IllegalArgumentException("element is null");
        }

        CtElement el = element;
        while (el != null) {
            if (el instanceof CtExecutable) {
                return false;
            }

            if (el == ancestor) {
                return true;
            }

            el = el.getParent();
        }

        return false;
    }
}
