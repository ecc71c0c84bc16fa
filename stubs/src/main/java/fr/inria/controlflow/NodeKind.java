/*
 * Small own replacement for the unavailable fr.inria.controlflow library: the kinds of control-flow
 * nodes that the project's code refers to.
 */
package fr.inria.controlflow;

/** What a {@link ControlFlowNode} stands for. */
public enum NodeKind {
    /** The single entry of a graph. */
    BEGIN,
    /** The single exit of a graph; returns and throws lead here. */
    EXIT,
    /** A plain statement, or an arm of a conditional expression or a case label. */
    STATEMENT,
    /** The evaluation of a condition, iterated expression or switch selector, where control forks. */
    BRANCH,
    /** A join point after an if or conditional, and the head of each loop. */
    CONVERGE,
    /** Start of a block; not produced by this builder. */
    BLOCK_BEGIN,
    /** End of a block; not produced by this builder. */
    BLOCK_END,
    /** The start of a try statement. */
    TRY,
    /** The entry of a catch clause; its statement is the catch variable. */
    CATCH,
    /** The entry of a finally block; its statement is the finalizer block. */
    FINALLY,
    /** End of a statement; not produced by this builder. */
    STATEMENT_END,
    /** A standalone expression; not produced by this builder. */
    EXPRESSION
}
