/*
 * Starts out holding only the screen's own attribute set.
 */
package com.apptimize;

import java.util.ArrayList;

/**
 * The attribute sets of a screen (an activity, a popup or a fragment) that screen-view targeting
 * matches.
 */
class ScreenBindings extends ArrayList<AttributeSet> {
    ScreenBindings(AttributeSet screen) {
        add(screen);
    }
}
