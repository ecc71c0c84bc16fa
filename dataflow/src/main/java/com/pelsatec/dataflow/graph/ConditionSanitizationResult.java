/*
 * The branch of an if that a sanitizing condition names.
 */
package com.pelsatec.dataflow.graph;

public enum ConditionSanitizationResult {
    THEN,
    ELSE
}
