package com.apptimize;

/**
 * Thrown when a screenshot frame cannot be encoded.
 */
class CaptureException extends Exception {
}
