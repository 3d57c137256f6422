package com.apptimize;

/**
 * Tracks the latest config state, and dispatches a
 * {@link ContextMap} with {@link ErrorCode#CONFIG_STATE}
 * once both parts have been set.
 */
class ConfigState {
    long primaryTimestamp;
    Long sessionId;
    long secondaryTimestamp;
    Boolean enabledFlag;
    Boolean optInFlag;
    boolean onMainThread;
    private boolean hasSettings = false;
    private boolean hasTimestamp = false;
    private static final String[] STRINGS;

    ConfigState() {}

    /**
     * Update main settings, and publishes change event if complete.
     * @param primaryTimestamp timestamp value
     * @param sessionId session identifier
     * @param enabledFlag first flag
     * @param optInFlag second flag
     */
    public synchronized void update(final long primaryTimestamp, final Long sessionId, final boolean enabledFlag, final boolean optInFlag) {
        this.onMainThread = UserIdentity.isOnMainThread();
        this.primaryTimestamp = primaryTimestamp;
        this.sessionId = sessionId;
        this.enabledFlag = enabledFlag;
        this.optInFlag = optInFlag;
        hasSettings = true;
        publish();
    }

    /**
     * Update secondary timestamp and publishes change event if complete.
     * @param timestamp timestamp value
     */
    public synchronized void updateTimestamp(final long timestamp) {
        this.secondaryTimestamp = timestamp;
        hasTimestamp = true;
        publish();
    }

    /**
     * Dispatches the {@link ErrorCode#CONFIG_STATE} event if all data is present.
     */
    private synchronized void publish() {
        if (!hasSettings || !hasTimestamp) {
            return;
        }
        final String label = (Scheduler2.mode == Mode.PRIMARY) ? STRINGS[0] :
        (Scheduler2.mode == Mode.SECONDARY) ? STRINGS[1] : STRINGS[2];
        Apptimize.c.getErrorReporter().report(ErrorCode.CONFIG_STATE, new ContextMap(this, label));
    }

    static {
        final String[] encoded = {"", "", "(#"};
        final int[] key = {69, 91, 68, 45, 12};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % 5]);
            }
            STRINGS[n] = new String(chars).intern();
        }
    }

}
