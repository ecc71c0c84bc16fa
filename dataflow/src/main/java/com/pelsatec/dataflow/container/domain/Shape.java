/*
 * The container kinds that ContainerValue.empty and Containers.clear build empty contents for.
 */
package com.pelsatec.dataflow.container.domain;

public enum Shape {
    SEQUENCE, MAP, SET
}
