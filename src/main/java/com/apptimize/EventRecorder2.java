/*
 * Implements BaseRecorder so that tracking an event stops and then flushes the target of the
 * handler that ApptimizeManager returns for the event name. Error tracking, flushing and
 * connecting do nothing, getPid returns 0, and close only stops the one callback stored by
 * setListener.
 */
package com.apptimize;

class EventRecorder2 extends BaseRecorder {

    private ApptimizeManager registry;

    /**
     * Stays null until setListener is called, so close before then does nothing.
     */
    private Callback listener = null;

    public EventRecorder2(final ApptimizeManager  registry) {
        this.registry = registry;
    }

    @Override
    public void trackEvent(final String name, final String value, final long time, final Object[] params) {
        // The handler is looked up by name on each call, so stop and flush act on whatever target
        // is registered for that name at that moment.
        registry.getHandler(name).getTarget().stop();
        registry.getHandler(name).getTarget().flush();
    }

    @Override
    public void trackError(final String name, final String value, final long time, final Object[] params) {
    }

    @Override
    public int getPid() {
        return 0;
    }

    @Override
    public void flush() {
    }

    @Override
    public void requestFlush() {
    }

    @Override
    public void connect() {
    }

    /**
     * Assigns a single callback.
     * @param listener callback stopped by {@link #close()}
     */
    @Override
    public void setListener(final Callback listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        if (listener != null) {
            listener.stop();
        }
    }

}
