/*
 * Unchecked exception carrying only a message, so callers need not declare or catch it.
 */
package com.apptimize;

/**
 * Experiment metadata or a condition that cannot be used.
 */
public class ConditionException extends RuntimeException {
    public ConditionException(String message) {
        super(message);
    }
}
