/*
 * Declares a typed variable with a default, and registers each new instance as it is created, so a
 * variable is known as soon as the code makes one. The type is kept as the value class's simple
 * name.
 */
package com.apptimize;

/**
 * A dynamic variable: its name, its type and the value that the code gives it by default.
 * Its assigned value is read through ApptimizeManager2.getVariable.
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;

    ApptimizeVar(String name, String type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        // Every constructor call registers, so creating the same name twice registers twice.
        VariableRegistry.add(this);
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        // The type text is "String"; for example createInteger("count", 3) gives type "Integer"
        // and default 3.
        return new ApptimizeVar<String>(name, String.class.getSimpleName(), defaultValue);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, Integer.class.getSimpleName(), defaultValue);
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return new ApptimizeVar<Double>(name, Double.class.getSimpleName(), defaultValue);
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<Boolean>(name, Boolean.class.getSimpleName(), defaultValue);
    }
}
