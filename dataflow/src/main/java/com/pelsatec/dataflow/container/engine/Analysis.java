package com.pelsatec.dataflow.container.engine;

import com.pelsatec.dataflow.base.AbstractValue;
import com.pelsatec.dataflow.base.ContextState;
import com.pelsatec.dataflow.base.TransferFunction;

import fr.inria.controlflow.ControlFlowNode;

/**
 * A data-flow analysis: a {@link Direction}, a {@link #boundary()} seed, and —
 * inherited from {@link TransferFunction} — the transfer over a CFG node.
 *
 * <p>The engine records only program points (CFG nodes); the analysis
 * computes the abstract value for those points in its transfer. A rule supplies an {@code Analysis<V>} to the
 * {@link Engine} through a {@link Engine.Factory}.
 *
 * @param <V> the abstract lattice value tracked per expression
 */
public interface Analysis<V extends AbstractValue<V>> extends TransferFunction<V, ControlFlowNode> {

    /** {@link Direction#FORWARD FORWARD} pulls predecessor states; {@link Direction#BACKWARD BACKWARD} the reverse. */
    Direction direction();

    /** The state seeded at the boundary program point — the entry for a forward analysis, the exit for a backward one. */
    ContextState<V> boundary();
}
