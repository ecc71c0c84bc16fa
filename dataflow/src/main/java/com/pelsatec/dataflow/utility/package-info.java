@NullMarked
package com.pelsatec.dataflow.utility;

import org.jspecify.annotations.NullMarked;
