/*
 * Lets the visitors of a walk ask which record they are inside.
 */
package com.apptimize;

/**
 * Knows the record whose actions a walk over the experiment tree is visiting.
 */
interface RecordHolder {
    Record getRecord();
}
