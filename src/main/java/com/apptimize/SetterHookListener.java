/*
 * Routes each hooked setter call to the ViewNode bound to the receiving view, together with the
 * property that the tracker's config finds for that view and method.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Told of the app's calls of a hooked property setter: hands the call to the view's node, which
 * takes the app's value as the new original and applies the experiment's value again.
 */
class SetterHookListener extends MethodHookListener {
    private final ViewTracker viewTracker;

    SetterHookListener(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onCall(Method method, Object receiver, Object[] args, Object result) {
        // The call is ignored when the receiver is not a view, or when the tracker has no node or
        // no property for it.
        if (!(receiver instanceof View)) {
            return;
        }
        View view = (View) receiver;
        ViewNode node = viewTracker.getBinding(view);
        ViewProperty<?, ?, ?> property = viewTracker.getConfig().findProperty(view, method);
        if (node != null && property != null) {
            node.onMethodInvoked(property, method);
        }
    }
}
