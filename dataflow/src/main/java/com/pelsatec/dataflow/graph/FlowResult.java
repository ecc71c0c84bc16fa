/*
 * Where an element lies relative to an if: inside its then or else branch, and from which
 * branch it can be reached along the control flow.
 */
package com.pelsatec.dataflow.graph;

public enum FlowResult {
    THEN,
    ELSE,
    THEN_ACCESSIBLE,
    ELSE_ACCESSIBLE
}
