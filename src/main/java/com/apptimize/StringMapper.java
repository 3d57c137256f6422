package com.apptimize;

/**
 * Interface to allow for custom String->T mapping
 */
public interface StringMapper<T> {
    T map(String str);
}
