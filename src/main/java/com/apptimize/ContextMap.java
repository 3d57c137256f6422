/*
 * Copies session and configuration values into a string-keyed map when constructed: seven entries
 * come from the given ConfigState and threading model, and one comes from DeviceHooks. The
 * constructor arguments also stay reachable as fields, but the map holds the values read at
 * construction and never refreshes them.
 */
package com.apptimize;

import java.util.HashMap;

class ContextMap extends HashMap<String, Object> {
    /**
     * The constructor reads keys by index in the order 1, 3, 6, 4, 2, 0, 5, 7, so each of the
     * eight is used once. If two keys were equal, the later put would replace the earlier value.
     */
    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    final ConfigState configState;
    final String threadingModel;
    ContextMap(ConfigState configState, String threadingModel) {
        super();
        this.configState = configState;
        this.threadingModel = threadingModel;
        put(STRINGS[1], configState.primaryTimestamp);
        put(STRINGS[3], configState.sessionId);
        put(STRINGS[6], configState.secondaryTimestamp);
        put(STRINGS[4], configState.enabledFlag);
        put(STRINGS[2], threadingModel);
        put(STRINGS[0], configState.optInFlag);
        put(STRINGS[5], configState.onMainThread);
        put(STRINGS[7], DeviceHooks.getStatus());
    }

    // Each character is XORed with a mask that cycles every five positions.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 78;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 96;
                    break;
                case 3:
                    mask = 75;
                    break;
                default:
                    mask = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
