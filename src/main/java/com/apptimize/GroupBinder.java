/*
 * Classifies a view as a group exactly when it is a ViewGroup. The constructor keeps nothing from
 * its context.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/**
 * Tells which views are groups whose children get nodes of their own.
 */
class GroupBinder {
    GroupBinder(SdkContext sdkContext) {
    }

    static boolean isGroupView(View view) {
        return view instanceof ViewGroup;
    }
}
