/*
 * Serializable pair of optional numeric bounds for an age range.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

/**
 * An age bracket as a profile gives it; either end may be missing.
 */
public class AgeRange implements Serializable {
    /**
     * Kept fixed so that serialized instances stay readable as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public final Number min;
    public final Number max;

    public AgeRange(Number min, Number max) {
        this.min = min;
        this.max = max;
    }
}
