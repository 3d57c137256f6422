/*
 * Each constant's name becomes the code field of an ERROR event, so renaming one changes the
 * reported data.
 */
package com.apptimize;

/**
 * The kinds of problem and diagnostic that the SDK reports through its {@link ErrorReporter}.
 */
enum ErrorCode {
    UNEXPECTED,
    NOTICE,
    VARIABLE_MISMATCH,
    CHECKSUM_MISMATCH,
    SERVICE_PROCESS_MISMATCH,
    STORAGE_LOCK_FAILED,
    DEBUG_CERTIFICATE,
    ITEM_BINDING_ON_CONTAINER,
    STALL_REPORT,
    CONFIG_STATE
}
