/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.apptimize;

/**
 * A configuration property that the SDK does not accept.
 */
public class ConfigException extends RuntimeException {
    ConfigException(String message) {
        super(message);
    }
}
