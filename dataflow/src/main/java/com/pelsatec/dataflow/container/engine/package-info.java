@NullMarked
package com.pelsatec.dataflow.container.engine;

import org.jspecify.annotations.NullMarked;
