/*
 * A JSON object that, once built, holds the view's resource entry name under id, or stays empty.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import org.json.JSONObject;

/**
 * The details of a view for the editor: the name of its resource id, when it has one.
 */
class ViewDetailsJson extends JSONObject {
    ViewDetailsJson(ViewTracker2 node, View view) {
        // Views without an id get no entry. A failed name lookup is only logged, so construction
        // never throws NotFoundException.
        if (view.getId() == View.NO_ID) {
            return;
        }
        try {
            put("id", view.getResources().getResourceEntryName(view.getId()));
        } catch (Resources.NotFoundException e) {
            Log2.verboseGated(ViewTracker2.TAG, e.getMessage());
        }
    }
}
