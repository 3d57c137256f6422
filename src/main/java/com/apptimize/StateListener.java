package com.apptimize;

/**
 * A value provider that readies its values for a new config before the experiments are evaluated.
 */
public interface StateListener {
    /** Prepares for the given config item and runs done when ready. */
    void prepare(Syncable item, Counter done);
}
