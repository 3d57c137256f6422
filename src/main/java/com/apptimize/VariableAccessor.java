/*
 * Static getters that read an ApptimizeVar's name, type and default straight from its fields, with
 * no conversion beyond the string-only default below.
 */
package com.apptimize;

/**
 * Reads an ApptimizeVar's declaration for the SDK.
 */
class VariableAccessor {
    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    /** The default of a string variable, which the config names it by; null for other types. */
    static String getDefaultString(ApptimizeVar<?> var) {
        // A string variable whose default is null also gives null here.
        return var.defaultValue instanceof String ? (String) var.defaultValue : null;
    }
}
