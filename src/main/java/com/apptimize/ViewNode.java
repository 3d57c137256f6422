/*
 * Declares what a screen node bound to one view exposes: refreshing, pausing, reapplying state,
 * rebinding children, reacting to a hooked setter call and firing start and end actions.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * A node of a screen's tree that is bound to one view: it applies its state to the view and to the
 * nodes of its child views.
 */
interface ViewNode extends ExperimentNode {
    void refresh();

    void updateProvider(ExperimentNode provider, Integer viewId);

    void pause();

    void applyState();

    void updateChildren();

    void onMethodInvoked(ViewProperty<?, ?, ?> property, Method method);

    void fireStartActions();

    void fireEndActions();
}
