/*
 * Appends JSON debug log entries to a file in the app's files directory, and writes only in a
 * debug build after enable() has been called. init must supply the context and settings first,
 * because writeEntry does nothing while context is null. Each public log method wraps its data in
 * a JSONObject, most of them adding the current thread's stack trace, and passes it to writeEntry.
 * writeEntry opens the writer on first use and numbers every output line with the session id and a
 * running counter. disable() closes the writer, so the next enabled write reopens the file.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogWriter {
    /**
     * Running count of written lines; it is only ever incremented, never reset, including by
     * disable().
     */
    private static int entryCount;
    private static boolean enabled;
    private static Context context;
    private static OutputStreamWriter writer;
    /**
     * Session counter read from settings when the writer is opened, and prefixed to every written
     * line.
     */
    private static int sessionId;
    private static final String TAG = LogWriter.class.getSimpleName();
    private static SdkContext settings = null;

    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Strings are stored XOR-encoded and decoded once when the class is loaded
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void init(SdkContext sdkSettings, Context appContext) {
        // In a release build nothing is stored, so context stays null and writeEntry never writes.
        if (BuildConfig.DEBUG) {
            settings = sdkSettings;
            context = appContext;
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        // Logged before enabled is cleared, because logMessage drops everything once enabled is
        // false.
        logMessage(strings[16]);
        enabled = false;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
            } finally {
                // Cleared even when close fails, so a write after a later enable() opens a fresh
                // writer.
                writer = null;
            }
        }
    }

    public static void logKeyValue(String key, Object value) {
        String valueString;
        if (!BuildConfig.DEBUG || !enabled) {
            return;
        }
        if (value == null) {
            valueString = strings[22];
        } else {
            valueString = value.toString();
        }
        // A value containing either of these markers is dropped silently and nothing is written.
        if (valueString.contains(strings[20]) || valueString.contains(strings[21])) {
            return;
        }
        try {
            writeEntry("", new JSONObject().put(key, valueString));
        } catch (JSONException e) {
            // If building the object fails, an empty JSON object is still written, so the call
            // still leaves a line in the log.
            writeEntry("", new JSONObject());
        }
    }

    public static void logKeyValueWithStack(String key, Object value) {
        String valueString;
        if (!BuildConfig.DEBUG || !enabled) {
            return;
        }
        if (value == null) {
            valueString = strings[18];
        } else {
            valueString = value.toString();
        }
        if (valueString.contains(strings[19])) {
            return;
        }
        try {
            writeEntry("", new JSONObject().put(key, valueString).put(strings[17], Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (JSONException e) {
            writeEntry("", new JSONObject());
        }
    }

    public static void logMessage(String message) {
        if (!BuildConfig.DEBUG || !enabled) {
            return;
        }
        try {
            writeEntry("", new JSONObject().put(strings[15], message).put(strings[14], Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (JSONException e) {
            writeEntry("", new JSONObject());
        }
    }

    public static void logList(String type, List<? extends LogEntry> list) {
        int loopFlag = Log2.sequence;
        if (!BuildConfig.DEBUG || !enabled) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray();
            for (LogEntry item : list) {
                jsonArray.put(item.toJson());
                if (loopFlag != 0) {
                    break;
                }
            }
            writeEntry("", new JSONObject().put(strings[13], type).put(strings[11], Arrays.toString(Thread.currentThread().getStackTrace())).put(strings[12], jsonArray));
        } catch (JSONException e) {
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Synchronized on the class, so opening the writer and incrementing the counter are not
     * interleaved between threads. The logMessage call made while opening re-enters this lock on
     * the same thread; writer is already set by then, so that session line is written before the
     * entry that triggered the opening.
     */
    public synchronized static void writeEntry(String entryKey, JSONObject value) {
        if (BuildConfig.DEBUG && enabled && context != null) {
            if (writer == null) {
                try {
                    Log2.infoLocal(TAG, strings[1] + context.getFilesDir().getAbsolutePath());
                    File file = new File(context.getFilesDir().getAbsolutePath(), strings[3]);
                    writer = new OutputStreamWriter(new FileOutputStream(file, true), strings[6]);
                    System.out.println(strings[8] + writer + strings[0] + file);
                    // Any exception in this block is only logged. If it comes after the writer was
                    // assigned, writing still goes ahead using the current sessionId.
                    sessionId = settings.getSettings().getSessionCounter();
                    logMessage(strings[5] + sessionId);
                } catch (Exception e) {
                    Log2.errorLocal(TAG, strings[7], e);
                }
            }
            if (writer != null) {
                try {
                    // The entry is pretty-printed with an indent of 4 and split so each piece
                    // becomes its own numbered line; if the split yields 3 pieces, entryCount
                    // rises by 3.
                    String[] splitJSON = value.toString(4).split(strings[4]);
                    for (int i = 0; i < splitJSON.length; i++) {
                        // Every line carries entryKey, sessionId and the counter, so lines from
                        // different sessions can be told apart.
                        String entry = "" + entryKey + sessionId + "" + entryCount + strings[10] + splitJSON[i];
                        entryCount++;
                        if (writer != null) {
                            try {
                                writer.write(entry + "\n");
                            } catch (Exception e2) {
                            }
                        }
                    }
                    try {
                        // Flushed once after all pieces of the entry are written; write and flush
                        // failures are both ignored.
                        writer.flush();
                    } catch (Exception e3) {
                    }
                } catch (JSONException e4) {
                    // Only toString(4) can throw here; the failed entry is reported through Log2
                    // and not written to the file.
                    Log2.errorLocal(TAG, strings[9] + entryKey + strings[2] + value, e4);
                }
            }
        }
    }
}
