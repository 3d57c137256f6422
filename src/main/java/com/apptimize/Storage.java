/*
 * Both acquire and release may fail with an IOException.
 */
package com.apptimize;

import java.io.IOException;

/**
 * The lock that ApptimizeManager.runExclusive holds around a task.
 */
interface Storage {
    void acquire() throws IOException;

    void release() throws IOException;
}
