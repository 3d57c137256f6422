/*
 * Seven operand shapes for conditions; the enum holds no data or behaviour of its own.
 */
package com.apptimize;

/**
 * How a condition kind takes its operand: one value, a list or set of values, a list of maps,
 * sub-conditions, or a property name.
 */
enum ConditionOperator {
    VALUE, STRING_VALUE, LIST_OF_VALUES, SET_OF_VALUES, LIST_OF_MAPS, COMBINED, INVALID
}
