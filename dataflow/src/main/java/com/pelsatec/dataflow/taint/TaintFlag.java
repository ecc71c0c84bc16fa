/*
 * Marks a method on the taint path carries.
 */
package com.pelsatec.dataflow.taint;

public enum TaintFlag {
    CONTAINS_SOURCE,
    LEADS_TO_SOURCE,
    RIGHT_PART_OF_CONCAT
}
