/*
 * Hooks Dialog.show and Dialog.dismiss through HookInstaller with itself as the hook listener. On
 * each hooked call it wraps the dialog in a PopupView and tells every registered HubListener.
 * Listeners sit in a copy-on-write list, so adding one while a call is being dispatched is allowed
 * and does not affect that dispatch.
 */
package com.apptimize;

import android.app.Dialog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when a popup (a dialog) is shown or dismissed, through hooks on the
 * dialog's show and dismiss calls.
 */
class EventHub extends MethodHookListener {
    private static final String TAG = EventHub.class.getSimpleName();
    private final List<HubListener> listeners = new CopyOnWriteArrayList<>();
    private Method show;
    private Method dismiss;

    /**
     * Both methods are looked up before either hook is added, so a failed lookup installs no hook
     * at all, only a logged warning.
     */
    EventHub(Scheduler scheduler, SdkContext sdkContext) {
        try {
            show = Dialog.class.getMethod("show");
            dismiss = Dialog.class.getMethod("dismiss");
            HookInstaller.add(show, this);
            HookInstaller.add(dismiss, this);
        } catch (NoSuchMethodException e) {
            Log2.warning(TAG, e.getMessage(), e);
        }
    }

    void addListener(HubListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCall(Method method, Object receiver, Object[] args, Object result) {
        // Only calls on a Dialog are handled; any other receiver is ignored.
        if (!(receiver instanceof Dialog)) {
            return;
        }
        Dialog dialog = (Dialog) receiver;
        for (HubListener listener : listeners) {
            // A dialog shown without a window is skipped because the listener needs its decor
            // view. Each listener gets its own new PopupView.
            if (method.equals(show) && dialog.getWindow() != null) {
                listener.onShown(new PopupView(dialog), dialog.getWindow().getDecorView());
            } else if (method.equals(dismiss)) {
                listener.onDismissed(new PopupView(dialog));
            }
        }
    }
}
