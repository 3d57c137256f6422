/*
 * A checked exception carrying a message and the cause it wraps.
 */
package com.apptimize;

/**
 * A view property could not be read or written.
 */
class ViewException extends Exception {
    ViewException(String message, Throwable cause) {
        super(message, cause);
    }
}
