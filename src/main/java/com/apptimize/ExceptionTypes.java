/*
 * Holds, as a class constant, the RemoteException subclass that callers treat as retryable. The
 * private constructor stops instantiation.
 */
package com.apptimize;

import android.os.RemoteException;
import android.os.TransactionTooLargeException;

/**
 * The IPC failure that is worth another try (API 15 and later).
 */
final class ExceptionTypes {
    static final Class<? extends RemoteException> retryable = TransactionTooLargeException.class;

    private ExceptionTypes() {
    }
}
