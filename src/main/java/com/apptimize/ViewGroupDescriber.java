/*
 * Reports a group's clipChildren flag, the one extra detail this class gives about a view group.
 */
package com.apptimize;

import android.view.ViewGroup;

/**
 * What the editor is told of a view group beyond its children: whether it clips them.
 */
final class ViewGroupDescriber {
    private ViewGroupDescriber() {
    }

    static boolean describe(ViewGroup group) {
        return group.getClipChildren();
    }
}
