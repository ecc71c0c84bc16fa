/*
 * Builds the def-use graph of a control-flow graph by reaching definitions: BEGIN defines the
 * parameters, declarations and assignments (and ++/--) define their variable and kill its earlier
 * definitions; the sets are iterated to a fixed point over branches and loops. Each definition
 * gets a chain holding every element that uses the variable where the definition reaches.
 */
package com.pelsatec.dataflow.defuse;

import com.pelsatec.dataflow.defuse.chain.DefUseChain;
import com.pelsatec.dataflow.defuse.element.ChainElement;
import com.pelsatec.dataflow.defuse.element.ChainElementFactory;
import com.pelsatec.dataflow.intermediate.Variable;
import com.pelsatec.dataflow.intermediate.VariableFactory;

import fr.inria.controlflow.ControlFlowGraph;
import fr.inria.controlflow.ControlFlowNode;
import fr.inria.controlflow.NodeKind;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import spoon.reflect.code.CtArrayAccess;
import spoon.reflect.code.CtAssignment;
import spoon.reflect.code.CtExpression;
import spoon.reflect.code.CtLocalVariable;
import spoon.reflect.code.CtUnaryOperator;
import spoon.reflect.code.CtVariableAccess;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtExecutable;
import spoon.reflect.visitor.CtScanner;

/**
 * build must run before getResult, which returns null until then; each build replaces the previous
 * result.
 */
public class DefUseGraphBuilder {
    private DefUseGraph result;

    public void build(ControlFlowGraph cfg) {
        Map<ControlFlowNode, ChainElement> elements = new LinkedHashMap<>();
        Map<ControlFlowNode, Set<Variable>> defs = new HashMap<>();
        Map<ControlFlowNode, Set<Variable>> uses = new HashMap<>();
        for (ControlFlowNode node : cfg.vertexSet()) {
            elements.put(node, ChainElementFactory.of(node));
            defs.put(node, new LinkedHashSet<>());
            uses.put(node, new LinkedHashSet<>());
            // Each node's definitions and uses are collected once, up front, from its own
            // statement.
            collect(node, defs.get(node), uses.get(node));
        }
        if (!cfg.vertexSet().isEmpty()) {
            ControlFlowNode begin = cfg.getEntryNode();
            CtExecutable<?> executable = findExecutable(cfg);
            if (executable != null) {
                // Parameters count as defined at the entry node, so their chains start at BEGIN.
                executable.getParameters().forEach(p -> defs.get(begin).add(VariableFactory.parseFromAst(p)));
            }
        }
        // Reaching definitions: out(n) = defs(n) + (in(n) minus the variables n defines).
        Map<ControlFlowNode, Map<Variable, Set<ControlFlowNode>>> out = new HashMap<>();
        // Every node is queued once, so each gets an out set even when no predecessor changes;
        // nodes may be queued more than once.
        Deque<ControlFlowNode> work = new ArrayDeque<>(cfg.vertexSet());
        while (!work.isEmpty()) {
            ControlFlowNode node = work.poll();
            Map<Variable, Set<ControlFlowNode>> in = in(node, out);
            Map<Variable, Set<ControlFlowNode>> nodeOut = new HashMap<>(in);
            // A definition kills the others: if x reaches node n3 from both n1 and n2, in(n3) is
            // {x: {n1, n2}}; if n3 assigns x, out(n3) becomes {x: {n3}}.
            defs.get(node).forEach(v -> nodeOut.put(v, Set.of(node)));
            if (!nodeOut.equals(out.get(node))) {
                out.put(node, nodeOut);
                // Only a changed out set requeues the successors, which is what ends the loop once
                // nothing changes.
                work.addAll(node.next());
            }
        }
        result = new DefUseGraph();
        Map<ControlFlowNode, Map<Variable, DefUseChain>> chains = new HashMap<>();
        // One chain per defining node and variable, starting at that node's element.
        defs.forEach((node, vars) -> vars.forEach(v -> {
            DefUseChain chain = new DefUseChain(v, elements.get(node));
            chains.computeIfAbsent(node, n -> new HashMap<>()).put(v, chain);
            result.add(chain);
        }));
        for (ControlFlowNode node : cfg.vertexSet()) {
            // Uses take the definitions reaching the node's entry, so in x = x + 1 the read links
            // to the earlier definition, not to this one.
            Map<Variable, Set<ControlFlowNode>> in = in(node, out);
            for (Variable v : uses.get(node)) {
                for (ControlFlowNode def : in.getOrDefault(v, Set.of())) {
                    // Every node in a reaching set defines v, so the chain looked up here always
                    // exists.
                    chains.get(def).get(v).addUse(elements.get(node));
                }
            }
        }
    }

    public DefUseGraph getResult() {
        return result;
    }

    private static Map<Variable, Set<ControlFlowNode>> in(ControlFlowNode node,
            Map<ControlFlowNode, Map<Variable, Set<ControlFlowNode>>> out) {
        Map<Variable, Set<ControlFlowNode>> in = new HashMap<>();
        for (ControlFlowNode prev : node.prev()) {
            // Predecessors not yet computed add nothing; fresh sets keep their out maps from being
            // changed.
            out.getOrDefault(prev, Map.of()).forEach((v, d) -> in.computeIfAbsent(v, k -> new LinkedHashSet<>()).addAll(d));
        }
        return in;
    }

    private static CtExecutable<?> findExecutable(ControlFlowGraph cfg) {
        for (ControlFlowNode node : cfg.vertexSet()) {
            CtElement st = node.getStatement();
            if (st != null && st.isParentInitialized()) {
                // The statement may itself be the executable, otherwise its nearest enclosing one
                // is taken.
                CtExecutable<?> exe = st instanceof CtExecutable ? (CtExecutable<?>) st : st.getParent(CtExecutable.class);
                if (exe != null) {
                    return exe;
                }
            }
        }
        return null;
    }

    private static void collect(ControlFlowNode node, Set<Variable> defs, Set<Variable> uses) {
        CtElement statement = node.getStatement();
        // BEGIN and EXIT nodes define and use nothing here; parameters are added separately.
        if (statement == null || node.getKind() == NodeKind.BEGIN || node.getKind() == NodeKind.EXIT) {
            return;
        }
        new CtScanner() {
            @Override
            public <T> void visitCtLocalVariable(CtLocalVariable<T> local) {
                defs.add(VariableFactory.parseFromAst(local));
                // Scanning continues into the initializer, so variables it reads are recorded as
                // uses.
                super.visitCtLocalVariable(local);
            }

            @Override
            public <T, A extends T> void visitCtAssignment(CtAssignment<T, A> assignment) {
                addDef(assignment.getAssigned());
                super.visitCtAssignment(assignment);
            }

            @Override
            public <T> void visitCtUnaryOperator(CtUnaryOperator<T> operator) {
                switch (operator.getKind()) {
                    // An increment or decrement both reads and writes its operand; the read is
                    // picked up by enter.
                    case PREINC, PREDEC, POSTINC, POSTDEC -> addDef(operator.getOperand());
                    default -> { }
                }
                super.visitCtUnaryOperator(operator);
            }

            private void addDef(CtExpression<?> left) {
                // Writing into an array defines the array variable: m[i][j] = 0 strips down to m.
                while (left instanceof CtArrayAccess<?, ?>) {
                    left = ((CtArrayAccess<?, ?>) left).getTarget();
                }
                Variable v = VariableFactory.parseFromAst(left);
                if (v != null) {
                    defs.add(v);
                }
            }

            @Override
            protected void enter(CtElement e) {
                // enter runs for every scanned element, so each variable access is recorded as a
                // use, whether it reads or writes.
                if (e instanceof CtVariableAccess<?>) {
                    Variable v = VariableFactory.parseFromAst(e);
                    if (v != null) {
                        uses.add(v);
                    }
                }
            }
        }.scan(statement);
    }
}
