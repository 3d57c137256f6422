/*
 * Decides whether this SDK's diagnostic logging and event reporting are switched on for the
 * current device, keyed by the device UUID from FileUtil.getUuid(). The constructor gathers state
 * from three sources: a per-process cache file, two stored responses from ResponseStore, and UUID
 * lists kept in KeyValueStorage. From these it fixes `blocked` and the starting `enabled` flag.
 * log() and shouldSend() then consult those flags, applyRemote() can later switch logging on from
 * server settings, and flushToSdk() turns the gathered state into CACHED_RESPONSE and DISABLED
 * events.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSink implements CallbackGate
{
    static int flag;

    /**
     * Entries are used only by index, so every index used below must stay inside this table.
     */
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
    });

    /**
     * Null when the constructor took an early exit; writeCache, deleteCache and readCache then do
     * no file work.
     */
    private final File cacheFile;
    private final boolean blocked;
    private boolean enabled;

    private static final String TAG = EventSink.class.getSimpleName();

    /**
     * Holds the value that led to a persistIdentity call, and it is later sent with the DISABLED
     * event; null or empty means no such value.
     */
    private String storedValue = null;
    private boolean overridden = false;
    private final Context appContext;
    private String processName = "";

    private final boolean debuggable;
    TimestampedValue cachedResponse = null;
    TimestampedValue latestResponse = null;

    // Decodes the obfuscated string table (XOR with a 5-character rolling mask)
    private static String[] decodeAll(String[] encoded)
    {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            decoded[i] = decode(encoded[i]);
        }
        return decoded;
    }

    /**
     * Each character is XORed with the mask for its position modulo 5, so applying decode twice
     * returns the input.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 21;
                    break;
                case 1:
                    mask = 80;
                    break;
                case 2:
                    mask = 78;
                    break;
                case 3:
                    mask = 5;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public EventSink(Context context, SdkContext sdkContext, boolean async, boolean debuggable)
    {
        appContext = context.getApplicationContext();

        this.debuggable = debuggable;

        // A release build that is not async needs no cache or stored state, so logging is simply
        // on.
        if(!debuggable && !async)
        {
            cacheFile = null;
            blocked = false;
            enabled = true;
            return;
        }

        // Devices below API 14 also skip the stored state and get the same fixed flags as the
        // branch above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            cacheFile = null;
            blocked = false;
            enabled = true;
            Apptimize.a(STRINGS[10]);
            return;
        }

        if (async)
        {
            try
            {
                // The process name is looked up only in async mode, and any failure leaves it
                // empty; it then selects the cache file name and response keys.
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[12]);
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses())
                {
                    if (processInfo.pid == pid)
                    {
                        this.processName = processInfo.processName;
                        break;
                    }
                }
            }
            catch(Exception e)
            {
            }
        }

        cachedResponse = ResponseStore.readResponse(context, sdkContext, cachedResponseKey());
        if(cachedResponse != null) {
            Log2.info(TAG, STRINGS[13] + cachedResponse.getDate().getTime() + " " + cachedResponse.getDate() + STRINGS[3] + cachedResponse.getValue());
        }
        latestResponse = ResponseStore.readLatestResponse(context, sdkContext, latestResponseKey());
        if(latestResponse != null) {
            Log2.info(TAG, STRINGS[9] + latestResponse.getDate().getTime() + " " + latestResponse.getDate());
        }

        // Disk reads are allowed only for this block, and the old policy is restored in finally
        // even if reading throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try
        {
            cacheFile = new File(context.getCacheDir(), cacheFileName());
            storedValue = readCache();
        }
        finally
        {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // A value left in the cache file is stored into the UUID list by persistIdentity, and the
        // file is deleted so it is handled only once.
        if(storedValue != null)
        {
            persistIdentity();

            cacheFile.delete();
        }

        // This compares the first element of splitting the cached value on "" with STRINGS[11];
        // the length check avoids splitting an empty value.
        if(cachedResponse != null && cachedResponse.getValue() != null && cachedResponse.getValue().length() > 0 && cachedResponse.getValue().split("")[0].equals(STRINGS[11])) {
            storedValue = STRINGS[14];
            persistIdentity();
        }

        // cached response recorded within one minute after the latest one
        if((storedValue == null && cachedResponse != null && latestResponse != null && cachedResponse.getDate().getTime() < latestResponse.getDate().getTime() + 60000L)) {
            storedValue = STRINGS[5];
            persistIdentity();
        }

        Set<String> excludedRandomizedUUIDs = loadStringSet(STRINGS[8]);

        // A missing or unreadable list gives an empty set, so the device is not blocked.
        blocked = excludedRandomizedUUIDs.contains(FileUtil.getUuid());

        Log2.info(TAG, STRINGS[7] + blocked + STRINGS[4] + excludedRandomizedUUIDs);

        Set<String> enabledRandomizedUUIDs = loadStringSet(STRINGS[6]);
        overridden = enabledRandomizedUUIDs.contains(FileUtil.getUuid());
        // This overwrites nothing set earlier on this path, so logging starts on only when the
        // UUID is in the enabled list.
        enabled = overridden;
    }

    public synchronized void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public synchronized boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Returns false without logging when disabled. Otherwise it prefixes the message: with the
     * UUID when the enable came from the UUID list, or else with a debuggable or release marker. A
     * level outside the five cases logs nothing but still returns true.
     */
    public boolean log(ApptimizeOptions.LogLevel priority, String tag, String message)
    {
        if(!isEnabled()){
            return false;
        }

        String extendedMessage;
        if(overridden){
            extendedMessage = STRINGS[17] + FileUtil.getUuid() + STRINGS[18] + message;
        }else{
            if(debuggable){
                extendedMessage = STRINGS[15] + message;
            }else{
                extendedMessage = STRINGS[16] + message;
            }
        }

        switch(priority)
        {
            case ERROR:
                Log2.error(tag, extendedMessage);
                break;
            case WARNING:
                Log2.warning(tag, extendedMessage);
                break;
            case INFO:
                Log2.info(tag, extendedMessage);
                break;
            case DEBUG:
                Log2.debug(tag, extendedMessage);
                break;
            case VERBOSE:
                Log2.verbose(tag, extendedMessage);
                break;
        }
        return true;
    }

    /**
     * Returns false when no cache file exists or writing fails; if close() throws, the return in
     * finally replaces an earlier true.
     */
    public synchronized boolean writeCache(String contents)
    {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            FileOutputStream fos = null;

            try
            {
                // The check sits inside the try so that the finally blocks still restore the
                // StrictMode policy.
                if (cacheFile == null)
                {
                    return false;
                }
                fos = new FileOutputStream(cacheFile);
                byte[] bytes = contents.getBytes(STRINGS[38]);
                fos.write(bytes, 0, bytes.length);
                fos.flush();
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
            finally
            {
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException e)
                    {
                        return false;
                    }
                }
            }
        }
        finally
        {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized void deleteCache()
    {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            if (cacheFile != null)
            {
                cacheFile.delete();
            }
        }
        finally
        {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Not synchronized, and it changes no StrictMode policy itself; the constructor wraps its call
     * in a disk-read allowance.
     */
    public String readCache()
    {
        if(cacheFile == null || !cacheFile.exists())
        {
            return null;
        }

        Scanner scanner = null;
        try
        {
            scanner = new Scanner(cacheFile, STRINGS[24]);
            // Returns the first token of the file split on STRINGS[23]; an empty file makes next()
            // throw, which the catch turns into null.
            return scanner.useDelimiter(STRINGS[23]).next();
        }
        catch (Exception e)
        {
            Log2.info(TAG, STRINGS[22] + e);

            return null;
        }
        finally
        {
            if (scanner != null)
            {
                scanner.close();
            }
        }
    }

    /**
     * True only when the device is neither blocked nor enabled.
     */
    public synchronized boolean shouldSend()
    {
        return !blocked && !enabled;
    }

    @Override
    public boolean isBlocked()
    {
        return blocked;
    }

    /**
     * A missing key gives an empty set. Invalid JSON is logged, and the set keeps only the entries
     * added before the failure.
     */
    private synchronized Set<String> loadStringSet(String key) {
        Set<String> ret = new HashSet<String>();
        String storedValue = KeyValueStorage.getInstance().getString(appContext, key, null);
        if (storedValue != null) {
            try {
                JSONArray jsonArray = new JSONArray(storedValue);
                for (int i = 0; i != jsonArray.length(); i++) {
                    ret.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                Log2.error(TAG, STRINGS[2], e);
            }
        }
        return ret;
    }

    private synchronized void saveString(String key, String value) {
        KeyValueStorage.getInstance().putString(appContext, key, value);
    }

    /**
     * Reads the set stored at STRINGS[25], adds this device's UUID and writes it back as a JSON
     * array at STRINGS[26]. A duplicate UUID is absorbed by the set.
     */
    private void persistIdentity() {
        String uuid = FileUtil.getUuid();
        Log2.debug(TAG, STRINGS[27] + storedValue);
        Set<String> excludedRandomizedUUIDs = loadStringSet(STRINGS[25]);
        excludedRandomizedUUIDs.add(uuid);
        saveString(STRINGS[26], new JSONArray(excludedRandomizedUUIDs).toString());
    }

    public void applyRemote(JSONObject settings) {
        Set<String> enabledRandomizedUUIDs = parseSet(settings, STRINGS[29]);
        // The save sits in try/finally so that the UUID check below still runs if saving throws.
        try {
            saveString(STRINGS[28], new JSONArray(enabledRandomizedUUIDs).toString());
        } finally {
            String uuid = FileUtil.getUuid();
            if (enabledRandomizedUUIDs.contains(uuid)) {
                boolean didEnable = false;
                // didEnable is decided under the lock but Apptimize.b() runs outside it. b() fires
                // only on a change from disabled to enabled, so a repeat call with the same
                // settings does not fire it again.
                synchronized (this) {
                    if (!enabled) {
                        didEnable = true;
                    }
                    enabled = true;
                    overridden = true;
                }
                if (didEnable) {
                    Apptimize.b();
                }
            }
        }
    }

    /**
     * A missing or non-array key gives an empty set; elements that fail getString are logged and
     * skipped, and the rest are kept.
     */
    private static Set<String> parseSet(JSONObject settings, String key) {
        Set<String> ret = new HashSet<String>();
        JSONArray jsonArray = settings.optJSONArray(key);
        if (jsonArray != null) {
            for (int i = 0; i != jsonArray.length(); i++) {
                try {
                    ret.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    Log2.error(TAG, STRINGS[19], e);
                }
            }
        }
        return ret;
    }

    private String cacheFileName()
    {
        // The process name is put into the name, so each process of the app gets its own cache
        // file next to the device UUID.
        return processName.equals("")
                ? STRINGS[0] + FileUtil.getUuid()
                : STRINGS[1] + processName + "" + FileUtil.getUuid();
    }

    /**
     * Uses the same processName rule as the constructor, so getCachePath points at the file that
     * was read there.
     */
    private String cachedResponseKey()
    {
        return processName.equals("")
                ? STRINGS[31]
                : STRINGS[32] + processName;
    }

    private String latestResponseKey()
    {
        return processName.equals("")
                ? STRINGS[21]
                : STRINGS[20] + processName;
    }

    public String getCachePath(Context context)
    {
        return ResponseStore.getResponseFile(context, cachedResponseKey()).getAbsolutePath();
    }

    public void flushToSdk(SdkContext sdkContext)
    {
        // The cached response is reported once and then cleared. The DISABLED event below is not
        // cleared, so it is sent again on every call.
        if (cachedResponse != null) {
            Map<String, String> data = new HashMap<String, String>();
            if (cachedResponse.getValue() != null && cachedResponse.getValue().length() > 0 ) {
                data.put(STRINGS[33], cachedResponse.getValue());
            }
            sdkContext.getEventReporter().report(EventType.CACHED_RESPONSE, data);
            cachedResponse = null;
        }
        // A non-empty storedValue comes with its value; otherwise a blocked device still reports
        // DISABLED but with no data.
        if (storedValue != null && storedValue.length() != 0) {
            Map<String, String> data = new HashMap<String, String>();
            data.put(STRINGS[34], storedValue);
            sdkContext.getEventReporter().report(EventType.DISABLED, data);
        } else if (blocked) {
            sdkContext.getEventReporter().reportWithoutData(EventType.DISABLED);
        }
    }

    public static void cleanupOldCaches(Context context, SdkContext sdkContext)
    {
        File cachePath = ResponseStore.getResponseDirectory(context);
        // listFiles returns null when the directory is missing or unreadable, and that case is
        // skipped.
        File[] cacheEntries = cachePath.listFiles();
        if(cacheEntries != null && cacheEntries.length > 0)
        {
            for (File cacheEntry : cacheEntries)
            {
                if(cacheEntry.getName().startsWith(STRINGS[35]) ||
                        cacheEntry.getName().startsWith(STRINGS[37]) ||
                        cacheEntry.getName().startsWith(STRINGS[36]))
                {
                    // Each name that starts with one of the three prefixes is passed to
                    // ResponseStore.readResponse, and the result is discarded.
                    ResponseStore.readResponse(context, sdkContext, cacheEntry.getName());
                }
            }
        }
    }
}
