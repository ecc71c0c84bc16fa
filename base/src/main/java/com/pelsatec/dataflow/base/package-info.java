@NullMarked
package com.pelsatec.dataflow.base;

import org.jspecify.annotations.NullMarked;
