/*
 * Wraps a Spoon control-flow graph for one executable and precomputes the lookups the solver
 * needs. The constructor reads the entry and exit nodes, ranks reachable nodes by reverse
 * postorder to pick one node per statement, and marks the endpoints of back-edges as loop headers
 * and latches. The visit-order maps are built lazily from the same iterative depth-first walk from
 * entry, so nodes unreachable from entry appear in neither map. Element-to-node lookups use
 * identity, and owningNode climbs the parent chain until it finds a statement that has a node.
 */
package com.pelsatec.dataflow.container.engine;

import fr.inria.controlflow.ControlFlowBuilder;
import fr.inria.controlflow.ControlFlowEdge;
import fr.inria.controlflow.ControlFlowGraph;
import fr.inria.controlflow.ControlFlowNode;
import fr.inria.controlflow.NotFoundException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import spoon.reflect.code.CtStatement;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;

/**
 * A method or constructor body as a graph of program points: a wrapper around Inria's
 * {@link ControlFlowGraph} that caches its entry and exit nodes. It is the CFG the {@link Solver} visits and the
 * {@link Analysis} computes abstract values for; it holds no solution itself.
 *
 * <p>It caches the loop {@link #isLoopHeader headers} and {@link #isLoopLatch latches} (the targets and sources of
 * back-edges), the {@link Direction}-specific visit orders, and the {@link #nodeOf statement-to-node} map, and
 * converts an AST element to its program-point node — directly via {@link #nodeOf(CtElement)}, or via the nearest
 * enclosing statement ({@link #owningNode(CtElement)}).
 *
 * <p>Build with {@link #of(CtExecutable)} or {@link #of(CtExecutable, ControlFlowGraph)}. A graph without an exit
 * node is rejected with an {@link UnsupportedGraphException}.
 */
public class ControlFlow {

    private final CtExecutable<?> executable;
    private final ControlFlowGraph graph;
    private final ControlFlowNode entry;
    private final ControlFlowNode exit;
    /**
     * Keyed by identity, so two structurally equal statements at different places map to different
     * nodes.
     */
    private final Map<CtElement, ControlFlowNode> nodeOf = new IdentityHashMap<>();
    /**
     * Identity sets, filled once in the constructor from the graph's back-edge flags.
     */
    private final Set<ControlFlowNode> headers = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<ControlFlowNode> latches = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The per-{@link Direction} visit orders, built lazily on first use. */
    private @Nullable Map<ControlFlowNode, Integer> reversePostorder;
    /**
     * Null until postorder() first runs; guarded by that method's synchronization.
     */
    private @Nullable Map<ControlFlowNode, Integer> postorder;

    /** Wraps an already-built CFG; prefer {@link #of}. */
    protected ControlFlow(final CtExecutable<?> executable, final ControlFlowGraph graph) {
        this.executable = executable;
        this.graph = graph;
        // entry must be set before depthFirstPostorder below, which starts its walk from it.
        this.entry = graph.getEntryNode();
        // Any exception from the exit lookup becomes UnsupportedGraphException, which Engine
        // treats as a rejection.
        try {
            this.exit = graph.getExitNode();
        } catch (Exception e) {
            // the graph has no usable exit node: reject it as unsupported
            throw new UnsupportedGraphException(graph.getName());
        }
        // Rank each node by its reverse-postorder index.
        final Map<ControlFlowNode, Integer> rank = new IdentityHashMap<>();
        final List<ControlFlowNode> order = depthFirstPostorder();
        for (int i = 0; i < order.size(); i++) {
            // The last node finished by the walk, entry, gets rank 0. Example: postorder [C, B, A]
            // ranks C as 2, B as 1 and A as 0.
            rank.put(order.get(i), order.size() - 1 - i);
        }
        for (final ControlFlowNode node : graph.vertexSet()) {
            // Nodes without a statement are not indexed, so nodeOf never returns them. When two
            // nodes share a statement, a node not reached from entry ranks Integer.MAX_VALUE and
            // loses to any reached node; on equal ranks the node seen first stays.
            if (node.getStatement() != null) {
                // On a shared statement keep the node with the lowest reverse-postorder rank.
                nodeOf.merge(node.getStatement(), node, (held, other) -> rank.getOrDefault(other, Integer.MAX_VALUE) < rank.getOrDefault(held, Integer.MAX_VALUE) ? other : held);
            }
        }
        for (final ControlFlowEdge edge : graph.edgeSet()) {
            // The target of a back-edge is recorded as a header and its source as a latch.
            if (edge.isBackEdge()) {
                headers.add(edge.getTargetNode());
                latches.add(edge.getSourceNode());
            }
        }
    }

    /** A program point over {@code graph} for {@code executable}. */
    public static ControlFlow of(final CtExecutable<?> executable, final ControlFlowGraph graph) {
        return new ControlFlow(executable, graph);
    }

    /**
     * {@link #of(CtExecutable, ControlFlowGraph)} with the graph from a {@link GraphSource#building() building}
     * graph source.
     */
    public static ControlFlow of(final CtExecutable<?> executable) {
        // Uses the same construction as the engine's default graph source.
        return of(executable, GraphSource.building().graphOf(executable));
    }

    public CtExecutable<?> executable() {
        return executable;
    }

    public ControlFlowGraph graph() {
        return graph;
    }

    public ControlFlowNode entry() {
        return entry;
    }

    /** The exit program point. */
    public ControlFlowNode exit() {
        return exit;
    }

    /** All program points, in deterministic node-id order. */
    public List<ControlFlowNode> nodes() {
        // Sorted by id on each call, so the result does not depend on the graph's set iteration
        // order.
        return graph.vertexSet().stream()
            .sorted(Comparator.comparingInt(ControlFlowNode::getId))
            .collect(Collectors.toUnmodifiableList());
    }

    /** The control-flow successors of {@code node}. */
    public List<ControlFlowNode> successors(final ControlFlowNode node) {
        // Delegates to the node's own links; Direction.View reads these to build its flow-frame
        // relations.
        return node.next();
    }

    /** The control-flow predecessors of {@code node}. */
    public List<ControlFlowNode> predecessors(final ControlFlowNode node) {
        return node.prev();
    }

    /** {@code true} when {@code node} is the target of a back-edge (a loop header). */
    public boolean isLoopHeader(final ControlFlowNode node) {
        return headers.contains(node);
    }

    /** {@code true} when {@code node} is the source of a back-edge (a loop latch). */
    public boolean isLoopLatch(final ControlFlowNode node) {
        return latches.contains(node);
    }

    /**
     * Each point's reverse DFS post-order index — the forward visit order, {@code 0} at {@linkplain #entry entry}.
     * Built once and shared; do not mutate.
     */
    public synchronized Map<ControlFlowNode, Integer> reversePostorder() {
        // Computed once under the instance lock; later calls return the same map. Example:
        // postorder [C, B, A] gives A 0, B 1, C 2.
        if (reversePostorder == null) {
            final List<ControlFlowNode> order = depthFirstPostorder();
            final Map<ControlFlowNode, Integer> rank = new IdentityHashMap<>();
            for (int i = 0; i < order.size(); i++) {
                rank.put(order.get(order.size() - 1 - i), i);
            }
            reversePostorder = rank;
        }
        return reversePostorder;
    }

    /** Each point's DFS post-order index — the backward visit order. Built once and shared; do not mutate. */
    public synchronized Map<ControlFlowNode, Integer> postorder() {
        // Example: postorder [C, B, A] gives C 0, B 1, A 2, so nodes the walk finished first are
        // visited first.
        if (postorder == null) {
            final List<ControlFlowNode> order = depthFirstPostorder();
            final Map<ControlFlowNode, Integer> rank = new IdentityHashMap<>();
            for (int i = 0; i < order.size(); i++) {
                rank.put(order.get(i), i);
            }
            postorder = rank;
        }
        return postorder;
    }

    /**
     * The control-flow node of {@code element}, when it is itself the statement of a program point. For an
     * expression inside a statement use {@link #owningNode(CtElement)}.
     */
    public Optional<ControlFlowNode> nodeOf(final CtElement element) {
        // Exact-statement lookup only; an expression nested inside a statement yields empty here.
        return Optional.ofNullable(nodeOf.get(element));
    }

    /**
     * The program point of {@code element} or of its nearest ancestor that is the statement of a program point;
     * empty when there is none.
     */
    public Optional<ControlFlowNode> owningNode(final CtElement element) {
        // Checks the element itself first, then each ancestor; getParent is called only when a
        // parent has been set, and the walk ends at the root.
        for (CtElement e = element; e != null; e = e.isParentInitialized() ? e.getParent() : null) {
            final ControlFlowNode node = nodeOf.get(e);
            if (node != null) {
                return Optional.of(node);
            }
        }
        return Optional.empty();
    }

    /**
     * The first CFG node of {@code statement}, as Inria's builder places it; empty when the statement is not placed
     * in this graph.
     */
    public Optional<ControlFlowNode> firstNodeOf(final CtStatement statement) {
        // Both the library's not-found exception and any other runtime failure are turned into
        // empty.
        try {
            return Optional.of(ControlFlowBuilder.firstNode(graph, statement));
        } catch (NotFoundException | RuntimeException notPlaced) {
            return Optional.empty(); // the statement is not anchored in this graph
        }
    }

    /**
     * The depth-first post-order of the control-flow graph from {@linkplain #entry entry}, computed with an explicit
     * stack instead of recursion.
     */
    private List<ControlFlowNode> depthFirstPostorder() {
        final ArrayList<ControlFlowNode> order = new ArrayList<>();
        final Set<ControlFlowNode> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        final Deque<Frame> stack = new ArrayDeque<>();
        // Each frame carries its own cursor, so the walk resumes a node's successor list where it
        // left off after a child finishes.
        stack.push(new Frame(entry, entry.next(), new int[1]));
        // Marking on push means each reachable node is pushed, and so emitted, once, even when the
        // graph has cycles.
        seen.add(entry);
        while (!stack.isEmpty()) {
            final Frame frame = stack.peek();
            if (frame.cursor[0] < frame.next.size()) {
                // The cursor advances before descending, so the same successor is not revisited
                // when this frame resumes.
                final ControlFlowNode child = frame.next.get(frame.cursor[0]++);
                if (seen.add(child)) {
                    stack.push(new Frame(child, child.next(), new int[1]));
                }
            } else {
                // A node is emitted only after all its successors are done, so entry is always
                // last. Example: edges A→B, A→C, B→C yield [C, B, A].
                order.add(stack.pop().node);
            }
        }
        return order;
    }

    /** A DFS stack frame — the node under visit, its successor list, and a single-element cursor into it. */
    private static final class Frame {

        final ControlFlowNode node;
        final List<ControlFlowNode> next;
        /**
         * A one-element array, so the position can be advanced through the frame's final field.
         */
        final int[] cursor;

        Frame(final ControlFlowNode node, final List<ControlFlowNode> next, final int[] cursor) {
            this.node = node;
            this.next = next;
            this.cursor = cursor;
        }
    }

    @Override
    public String toString() {
        // Writes each node on one line: id, kind, header and latch markers, successor ids, and the
        // statement with whitespace runs collapsed to single spaces.
        final StringBuilder out = new StringBuilder();
        for (final ControlFlowNode node : nodes()) {
            out.append(node.getId()).append(' ').append(node.getKind())
                .append(isLoopHeader(node) ? " [header]" : "").append(isLoopLatch(node) ? " [latch]" : "")
                .append(" -> ").append(node.next().stream().map(ControlFlowNode::getId).collect(Collectors.toList()));
            if (node.getStatement() != null) {
                out.append("    ").append(node.getStatement().toString().replaceAll("\\s+", " "));
            }
            out.append('\n');
        }
        return out.toString();
    }
}
