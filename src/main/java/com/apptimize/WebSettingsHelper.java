/*
 * Reads ANDROID_ID through the context's content resolver, mapping a null result to an empty
 * string so callers always get a non-null id.
 */
package com.apptimize;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads the device's id from the system settings ("" when it has none).
 */
final class WebSettingsHelper {

    static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
