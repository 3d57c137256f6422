package com.apptimize;

/**
 * Marks the constructor of {@link StreamParser} that the config fetcher's parsers use.
 */
final class AccessTag {
    private AccessTag() {
    }
}
