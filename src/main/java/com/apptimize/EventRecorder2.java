package com.apptimize;

class EventRecorder2 extends BaseRecorder {

    private ApptimizeManager registry;

    private Callback listener = null;

    public EventRecorder2(final ApptimizeManager  registry) {
        this.registry = registry;
    }

    @Override
    public void recordEvent(final String name, final String value, final long time, final Object[] params) {
        registry.getHandler(name).getStatus().flush();
    }

    @Override
    public void recordSilently(final String name, final String value, final long time, final Object[] params) {
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public void flush() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    /**
     * Assigns a single callback.
     * @param listener callback stopped by {@link #stopListener()}
     */
    @Override
    public void setListener(final Callback listener) {
        this.listener = listener;
    }

    @Override
    public void stopListener() {
        if (listener != null) {
            listener.stop();
        }
    }

}
