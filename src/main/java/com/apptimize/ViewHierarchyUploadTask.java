/*
 * Sends a view hierarchy as a JSON message through the ScreenshotReporter, then calls capture with
 * the same activity, bitmap and hierarchy. The static initializer fills a five-entry string table.
 * The run method uses entries 1 to 3 as keys and entry 0 as a fixed value, and it tags the message
 * with the reporter's sessionId. The capture call comes after the try block, so it still runs when
 * building the message fails.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ViewHierarchyUploadTask extends Counter {
    final Activity activity;
    final Bitmap shotBitmap;
    final ScreenshotReporter reporter;
    final JSONArray viewHierarchy;
    /**
     * Entries 1, 2 and 3 are JSON keys, entry 0 is a fixed value and entry 4 is the failure
     * message.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // Step -1 writes slot 0, then steps 0, 1, 2 and 3 write slots 1 to 4, and step 3 publishes
        // the array through strings.
        String[] decoded = new String[5];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] current = buffer;
                    int at = pos;
                    while (true) {
                        char ch = current[at];
                        int key;
                        // The key cycles every five characters, so position 9 uses the key of
                        // position 4 because 9 % 5 = 4.
                        switch (pos % 5) {
                            case 0:
                                key = 60;
                                break;
                            case 1:
                                key = 70;
                                break;
                            case 2:
                                key = 115;
                                break;
                            case 3:
                                key = 73;
                                break;
                            default:
                                key = 34;
                                break;
                        }
                        current[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        current = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                // When pos reaches limit, the buffer is interned and stored in the current slot.
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextStep = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextStep = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    /**
     * The parameter order puts the hierarchy before the activity, unlike the constructor of
     * ViewHierarchyRetryTask.
     */
    ViewHierarchyUploadTask(ScreenshotReporter reporter, JSONArray viewHierarchy, Activity activity, Bitmap shotBitmap) {
        this.reporter = reporter;
        this.viewHierarchy = viewHierarchy;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        try {
            JSONObject jSONObject = new JSONObject();
            // The fixed value goes under key entry 2, and the hierarchy array goes under key entry
            // 1.
            jSONObject.put(strings[2], strings[0]);
            jSONObject.put(strings[1], this.viewHierarchy);
            // sessionId is read when the task runs, not when the task was built.
            jSONObject.put(strings[3], this.reporter.sessionId);
            this.reporter.send(jSONObject);
        } catch (JSONException e) {
            // Only the fixed message at entry 4 is logged.
            Log2.warning(ScreenshotReporter.TAG, strings[4]);
        }
        // A JSON failure still leads to capture, but an unchecked exception from send skips it.
        this.reporter.capture(this.activity, this.shotBitmap, this.viewHierarchy, false);
    }
}
