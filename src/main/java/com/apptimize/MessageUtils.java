/*
 * String helpers for lookup keys and for quoting names in messages.
 */
package com.apptimize;

/**
 * Builds the keys that variables and code-block tests are looked up by, and names them in messages.
 */
class MessageUtils {
    static int flowState;

    static String buildKey(String prefix, Object scope, String name) {
        // Parts are joined with no separator: prefix "v", scope 7 and name "x" give "v7x"; a null
        // scope adds nothing.
        return prefix + (scope == null ? "" : scope.toString()) + name;
    }

    static String quote(String text) {
        return "\"" + text + "\"";
    }

    static String displayName(String name) {
        // A null name prints as null without quotes.
        return name == null ? String.valueOf((Object) null) : quote(name);
    }
}
