/*
 * Static helpers that report a view's offset within its window and whether it is shown.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;

/**
 * Where a view is in its window, and whether it shows.
 */
final class ViewGeometry {
    private ViewGeometry() {
    }

    /** What to add to the view's left and top to get its place in the window. */
    static Point getOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Subtracting the view's own left and top gives its parent's origin in the window; for
        // example, left 10 at window x 110 gives an x offset of 100.
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    static boolean getVisibility(View view) {
        // isShown also requires every ancestor to be visible and the view to be attached.
        return view.isShown();
    }
}
