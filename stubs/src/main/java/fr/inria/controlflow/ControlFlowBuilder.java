/*
 * Small own replacement for the unavailable fr.inria.controlflow library: builds the control-flow
 * graph of a Spoon body. Statements become STATEMENT nodes; conditions of if, loops and switch
 * become BRANCH nodes where control forks; a CONVERGE node joins the arms of an
 * if or conditional and heads each loop, which the loop's back edges target. A conditional that
 * initializes a local or is assigned gets a BRANCH node holding that declaration or assignment
 * (a nested one holds its enclosing conditional), and one STATEMENT node per arm.
 */
package fr.inria.controlflow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;

import spoon.reflect.code.CaseKind;
import spoon.reflect.code.CtAssignment;
import spoon.reflect.code.CtBlock;
import spoon.reflect.code.CtBreak;
import spoon.reflect.code.CtCase;
import spoon.reflect.code.CtCatch;
import spoon.reflect.code.CtComment;
import spoon.reflect.code.CtConditional;
import spoon.reflect.code.CtContinue;
import spoon.reflect.code.CtDo;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtFor;
import spoon.reflect.code.CtForEach;
import spoon.reflect.code.CtIf;
import spoon.reflect.code.CtLocalVariable;
import spoon.reflect.code.CtLoop;
import spoon.reflect.code.CtOperatorAssignment;
import spoon.reflect.code.CtResource;
import spoon.reflect.code.CtReturn;
import spoon.reflect.code.CtStatement;
import spoon.reflect.code.CtSwitch;
import spoon.reflect.code.CtSynchronized;
import spoon.reflect.code.CtThrow;
import spoon.reflect.code.CtTry;
import spoon.reflect.code.CtTryWithResource;
import spoon.reflect.code.CtWhile;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;

/** Builds a {@link ControlFlowGraph} from an executable, a block or a statement. */
public class ControlFlowBuilder {

    private NaiveExceptionControlFlowStrategy exceptionStrategy;
    private ControlFlowGraph graph;
    private ControlFlowNode exit;
    private int nextId;
    /** Statements entered whose first node is not made yet. */
    private final List<CtElement> pending = new ArrayList<>();
    /** The enclosing loops, switches and labelled blocks that break or continue may leave. */
    private final Deque<Jump> jumps = new ArrayDeque<>();
    /** The nodes of each enclosing try body, innermost first. */
    private final Deque<List<ControlFlowNode>> tryBodies = new ArrayDeque<>();
    /** How many enclosing try bodies or catches have a finally block. */
    private int finallyDepth;

    /** A break or continue target with the open ends that jump to it. */
    private static final class Jump {
        final CtStatement statement;
        final List<ControlFlowNode> breaks = new ArrayList<>();
        final List<ControlFlowNode> continues = new ArrayList<>();

        Jump(final CtStatement statement) {
            this.statement = statement;
        }
    }

    /** Sets the strategy that adds the exception edges of try bodies; without one, only a try's start reaches its handlers. */
    public void setExceptionControlFlowStrategy(final NaiveExceptionControlFlowStrategy strategy) {
        this.exceptionStrategy = strategy;
    }

    /** Sets the default options: the naive exception strategy with no option. */
    public ControlFlowBuilder defaultOptions() {
        setExceptionControlFlowStrategy(new NaiveExceptionControlFlowStrategy(EnumSet.noneOf(NaiveExceptionControlFlowStrategy.Options.class)));
        return this;
    }

    /**
     * The graph of {@code element}: the body of an executable (an empty one when it has none), or a
     * statement.
     *
     * @throws UnsupportedReturnException for a return inside a try that has a finally block
     */
    public ControlFlowGraph build(final CtElement element) {
        final CtExecutable<?> executable = element instanceof CtExecutable
            ? (CtExecutable<?>) element : element.getParent(CtExecutable.class);
        graph = new ControlFlowGraph(executable == null ? "" : executable.getSignature());
        nextId = 0;
        pending.clear();
        jumps.clear();
        tryBodies.clear();
        finallyDepth = 0;
        final ControlFlowNode begin = node(NodeKind.BEGIN, null, List.of());
        exit = new ControlFlowNode(nextId++, NodeKind.EXIT, null, graph);
        graph.addVertex(exit);
        List<ControlFlowNode> ends = List.of(begin);
        if (element instanceof CtExecutable) {
            final CtBlock<?> body = ((CtExecutable<?>) element).getBody();
            if (body != null) {
                ends = statement(body, ends);
            }
        } else {
            ends = statement((CtStatement) element, ends);
        }
        link(ends, exit);
        pending.clear();
        return graph;
    }

    /**
     * The first node of {@code statement} in {@code graph}: the node control reaches first when it
     * enters the statement.
     */
    public static ControlFlowNode firstNode(final ControlFlowGraph graph, final CtElement statement)
            throws NotFoundException {
        final ControlFlowNode first = graph.firstNodes.get(statement);
        if (first != null) {
            return first;
        }
        for (final ControlFlowNode node : graph.vertexSet()) {
            if (node.getStatement() == statement) {
                return node;
            }
        }
        throw new NotFoundException("no node for " + statement);
    }

    /** Builds {@code s} entered from {@code preds}; returns the nodes that continue after it. */
    private List<ControlFlowNode> statement(final CtStatement s, final List<ControlFlowNode> preds) {
        if (s instanceof CtComment) {
            return preds;
        }
        pending.add(s);
        if (s instanceof CtBlock) {
            final Jump jump = new Jump(s);
            jumps.push(jump);
            List<ControlFlowNode> ends = preds;
            for (final CtStatement inner : ((CtBlock<?>) s).getStatements()) {
                ends = statement(inner, ends);
            }
            jumps.pop();
            return join(ends, jump.breaks);
        }
        if (s instanceof CtIf) {
            final CtIf ifS = (CtIf) s;
            final ControlFlowNode branch = node(NodeKind.BRANCH, ifS.getCondition(), preds);
            final List<ControlFlowNode> thenEnds = ifS.getThenStatement() == null
                ? List.of(branch) : statement(ifS.getThenStatement(), List.of(branch));
            final List<ControlFlowNode> elseEnds = ifS.getElseStatement() == null
                ? List.of(branch) : statement(ifS.getElseStatement(), List.of(branch));
            return converge(join(thenEnds, elseEnds));
        }
        if (s instanceof CtLoop) {
            return loop((CtLoop) s, preds);
        }
        if (s instanceof CtSwitch) {
            return switchStatement((CtSwitch<?>) s, preds);
        }
        if (s instanceof CtTry) {
            return tryStatement((CtTry) s, preds);
        }
        if (s instanceof CtSynchronized) {
            return statement(((CtSynchronized) s).getBlock(), preds);
        }
        if (s instanceof CtBreak || s instanceof CtContinue) {
            final String label = s instanceof CtBreak ? ((CtBreak) s).getTargetLabel() : ((CtContinue) s).getTargetLabel();
            for (final Jump jump : jumps) {
                final boolean target = label == null
                    ? jump.statement instanceof CtLoop || (s instanceof CtBreak && jump.statement instanceof CtSwitch)
                    : label.equals(jump.statement.getLabel());
                if (target) {
                    (s instanceof CtBreak ? jump.breaks : jump.continues).addAll(preds);
                    break;
                }
            }
            pending.clear();
            return List.of();
        }
        if (s instanceof CtLocalVariable && ((CtLocalVariable<?>) s).getDefaultExpression() instanceof CtConditional) {
            return converge(conditional((CtConditional<?>) ((CtLocalVariable<?>) s).getDefaultExpression(), preds));
        }
        if (s instanceof CtAssignment && !(s instanceof CtOperatorAssignment)
                && ((CtAssignment<?, ?>) s).getAssignment() instanceof CtConditional) {
            return converge(conditional((CtConditional<?>) ((CtAssignment<?, ?>) s).getAssignment(), preds));
        }
        final ControlFlowNode node = node(NodeKind.STATEMENT, s, preds);
        if (s instanceof CtReturn) {
            if (finallyDepth > 0) {
                throw new UnsupportedReturnException((CtReturn<?>) s);
            }
            link(List.of(node), exit);
            return List.of();
        }
        if (s instanceof CtThrow) {
            link(List.of(node), exit);
            return List.of();
        }
        return List.of(node);
    }

    /** A branch on the condition, held by the conditional's parent, then one node per arm. */
    private List<ControlFlowNode> conditional(final CtConditional<?> conditional, final List<ControlFlowNode> preds) {
        final ControlFlowNode branch = node(NodeKind.BRANCH, conditional.getParent(), preds);
        return join(arm(conditional.getThenExpression(), branch), arm(conditional.getElseExpression(), branch));
    }

    private List<ControlFlowNode> arm(final CtExpression<?> arm, final ControlFlowNode branch) {
        return arm instanceof CtConditional
            ? conditional((CtConditional<?>) arm, List.of(branch))
            : List.of(node(NodeKind.STATEMENT, arm, List.of(branch)));
    }

    /** A loop: a CONVERGE head, the branch on its condition, the body and the back edges to the head. */
    private List<ControlFlowNode> loop(final CtLoop loop, final List<ControlFlowNode> preds) {
        final Jump jump = new Jump(loop);
        List<ControlFlowNode> ends = preds;
        if (loop instanceof CtFor) {
            for (final CtStatement init : ((CtFor) loop).getForInit()) {
                ends = statement(init, ends);
            }
        }
        final ControlFlowNode head = node(NodeKind.CONVERGE, null, ends);
        jumps.push(jump);
        final List<ControlFlowNode> exits = new ArrayList<>();
        if (loop instanceof CtDo) {
            final List<ControlFlowNode> bodyEnds = statement(loop.getBody(), List.of(head));
            final ControlFlowNode branch = node(NodeKind.BRANCH, ((CtDo) loop).getLoopingExpression(), join(bodyEnds, jump.continues));
            linkBack(List.of(branch), head);
            exits.add(branch);
        } else {
            final CtExpression<?> condition = loop instanceof CtWhile ? ((CtWhile) loop).getLoopingExpression()
                : loop instanceof CtFor ? ((CtFor) loop).getExpression()
                : ((CtForEach) loop).getExpression();
            final ControlFlowNode branch = condition == null ? head : node(NodeKind.BRANCH, condition, List.of(head));
            if (condition != null) {
                exits.add(branch);
            }
            List<ControlFlowNode> back = join(statement(loop.getBody(), List.of(branch)), jump.continues);
            if (loop instanceof CtFor) {
                for (final CtStatement update : ((CtFor) loop).getForUpdate()) {
                    back = statement(update, back);
                }
            }
            linkBack(back, head);
        }
        jumps.pop();
        return join(exits, jump.breaks);
    }

    /** A branch on the selector, a node per case label, case bodies falling through unless arrow cases. */
    private List<ControlFlowNode> switchStatement(final CtSwitch<?> switchS, final List<ControlFlowNode> preds) {
        final Jump jump = new Jump(switchS);
        jumps.push(jump);
        final ControlFlowNode branch = node(NodeKind.BRANCH, switchS.getSelector(), preds);
        final List<ControlFlowNode> ends = new ArrayList<>();
        List<ControlFlowNode> fall = List.of();
        boolean hasDefault = false;
        for (final CtCase<?> c : switchS.getCases()) {
            final List<ControlFlowNode> entries = new ArrayList<>();
            for (final CtExpression<?> label : c.getCaseExpressions()) {
                entries.add(node(NodeKind.STATEMENT, label, List.of(branch)));
            }
            if (entries.isEmpty() || c.getIncludesDefault()) {
                hasDefault = true;
                entries.add(branch);
            }
            List<ControlFlowNode> caseEnds = join(entries, fall);
            for (final CtStatement inner : c.getStatements()) {
                caseEnds = statement(inner, caseEnds);
            }
            if (c.getCaseKind() == CaseKind.ARROW) {
                ends.addAll(caseEnds);
                fall = List.of();
            } else {
                fall = caseEnds;
            }
        }
        ends.addAll(fall);
        if (!hasDefault) {
            ends.add(branch);
        }
        jumps.pop();
        return join(ends, jump.breaks);
    }

    /**
     * A TRY node, the body, a CATCH node per catch (reached from the TRY node, and from the body
     * through the exception strategy), then a FINALLY node joining all of them when there is one.
     */
    private List<ControlFlowNode> tryStatement(final CtTry tryS, final List<ControlFlowNode> preds) {
        final boolean hasFinally = tryS.getFinalizer() != null;
        final ControlFlowNode start = node(NodeKind.TRY, tryS, preds);
        finallyDepth += hasFinally ? 1 : 0;
        tryBodies.push(new ArrayList<>());
        List<ControlFlowNode> ends = List.of(start);
        if (tryS instanceof CtTryWithResource) {
            for (final CtResource<?> resource : ((CtTryWithResource) tryS).getResources()) {
                ends = resource instanceof CtStatement ? statement((CtStatement) resource, ends) : ends;
            }
        }
        ends = statement(tryS.getBody(), ends);
        final List<ControlFlowNode> body = tryBodies.pop();
        final List<ControlFlowNode> handlers = new ArrayList<>();
        final List<ControlFlowNode> catchNodes = new ArrayList<>();
        for (final CtCatch c : tryS.getCatchers()) {
            final ControlFlowNode handler = node(NodeKind.CATCH, c.getParameter(), List.of(start));
            handlers.add(handler);
            catchNodes.add(handler);
            ends = join(ends, statement(c.getBody(), List.of(handler)));
        }
        finallyDepth -= hasFinally ? 1 : 0;
        if (hasFinally) {
            final ControlFlowNode fin = node(NodeKind.FINALLY, tryS.getFinalizer(), ends);
            handlers.add(fin);
            if (exceptionStrategy != null) {
                exceptionStrategy.handle(graph, catchNodes, List.of(fin));
            }
            ends = statement(tryS.getFinalizer(), List.of(fin));
        }
        if (exceptionStrategy != null) {
            exceptionStrategy.handle(graph, body, handlers);
        }
        return ends;
    }

    /** A CONVERGE node after {@code ends}, none when nothing reaches it. */
    private List<ControlFlowNode> converge(final List<ControlFlowNode> ends) {
        return ends.isEmpty() ? ends : List.of(node(NodeKind.CONVERGE, null, ends));
    }

    /** A new node of {@code kind} for {@code statement}, entered from {@code preds}. */
    private ControlFlowNode node(final NodeKind kind, final CtElement statement, final List<ControlFlowNode> preds) {
        final ControlFlowNode node = new ControlFlowNode(nextId++, kind, statement, graph);
        graph.addVertex(node);
        for (final CtElement entered : pending) {
            graph.firstNodes.putIfAbsent(entered, node);
        }
        pending.clear();
        for (final List<ControlFlowNode> body : tryBodies) {
            body.add(node);
        }
        link(preds, node);
        return node;
    }

    private void link(final List<ControlFlowNode> preds, final ControlFlowNode target) {
        for (final ControlFlowNode pred : preds) {
            graph.addEdge(pred, target);
        }
    }

    private void linkBack(final List<ControlFlowNode> preds, final ControlFlowNode head) {
        for (final ControlFlowNode pred : preds) {
            final ControlFlowEdge edge = graph.addEdge(pred, head);
            if (edge != null) {
                edge.setBackEdge(true);
            }
        }
    }

    private static List<ControlFlowNode> join(final List<ControlFlowNode> a, final List<ControlFlowNode> b) {
        final List<ControlFlowNode> all = new ArrayList<>(a);
        b.stream().filter(n -> !all.contains(n)).forEach(all::add);
        return all;
    }
}
