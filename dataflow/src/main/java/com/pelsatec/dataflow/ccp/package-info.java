/**
 * Applies JSpecify null-marking, so unannotated types here are treated as non-null.
 */
@NullMarked
package com.pelsatec.dataflow.ccp;

import org.jspecify.annotations.NullMarked;
