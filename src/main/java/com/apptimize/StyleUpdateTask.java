/*
 * Schedules a StylesApplyCallback built around this task on the PopupManager's dispatcher,
 * carrying the style version and style list that the callback can read.
 */
package com.apptimize;

import java.util.List;

class StyleUpdateTask extends Counter {
    final Integer styleVersion;
    final List styles;
    final PopupManager popupManager;

    StyleUpdateTask(PopupManager popupManager, Integer styleVersion, List styles) {
        this.popupManager = popupManager;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        this.popupManager.dispatcher.schedule(new StylesApplyCallback(this));
    }
}
