/*
 * Decides one process-wide rollout state from a state saved to a file, the client UUID and a
 * SessionCheck, then answers queries about it. init() must run first, because until then
 * currentState is NONE. After init(), getStateValue(), isActive() and isDisabled() all read the
 * same static field. Sampling is deterministic per client, because it is derived from the UUID's
 * bits.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutManager
{
    private static final String[] strings;
    static {
        String[] decode = new String[5];
        String[] encoded = { "", "", "", "", "" };
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++)
            {
                int key;
                switch (charIndex % 5)
                {
                    case 0:
                        key = 84;
                        break;
                    case 1:
                        key = 78;
                        break;
                    case 2:
                        key = 118;
                        break;
                    case 3:
                        key = 84;
                        break;
                    default:
                        key = 50;
                }
                chars[charIndex] = ((char)(chars[charIndex] ^ (char) key));
            }
            decode[index] = new String(chars).intern();
        }
        strings = decode;
    }

    private static final String TAG = RolloutManager.class.getSimpleName();

    /**
     * Both fields are static and shared by all callers. cachedState is only meaningful after
     * loadCachedState() has run inside init().
     */
    private static RolloutState currentState = RolloutState.NONE;
    private static RolloutState cachedState = RolloutState.NONE;

    public static void init(Context context, String clientUuid, SessionCheck sessionCheck) {
        // DEFAULT is set before any step that can return early, so a clientUuid that cannot be
        // parsed leaves the state at DEFAULT and skips the log line.
        currentState = RolloutState.DEFAULT;

        loadCachedState(context);

        UUID uuid;
        try
        {
            uuid = UUID.fromString(clientUuid);
        }
        catch (Exception e)
        {
            return;
        }

        // In the cached-state path no sampling happens. Any saved state other than NONE is reused
        // as it is. Otherwise an enabled check gives ACTIVE and a disabled one gives DEFAULT.
        if (sessionCheck.useCachedState()) {
            // Reuse the stored state when one was saved
            if (cachedState != RolloutState.NONE) {
                currentState = cachedState;
            }
            else if (sessionCheck.isEnabled()) {
                currentState = RolloutState.ACTIVE;
            }
            else {
                currentState = RolloutState.DEFAULT;
            }
        }
        else if (sessionCheck.isEnabled()) {
            // A saved INACTIVE wins even when the UUID would be sampled. A saved ACTIVE makes
            // isSampled() return true without hashing, so that client stays ACTIVE.
            if (isSampled(uuid, RolloutState.ACTIVE) && cachedState != RolloutState.INACTIVE) {
                currentState = RolloutState.ACTIVE;
            }
            else {
                currentState = RolloutState.INACTIVE;
            }
        }
        else if (cachedState == RolloutState.NONE && isSampled(uuid, RolloutState.DISABLED)) {
            currentState = RolloutState.DISABLED;
        }

        Log2.debugLocal(TAG, strings[4] + currentState.getValue());
    }

    public static int getStateValue() {
        return currentState.getValue();
    }

    public static boolean isActive() {
        return currentState == RolloutState.ACTIVE;
    }

    public static boolean isDisabled() {
        return currentState == RolloutState.DISABLED;
    }

    private static void loadCachedState(Context context) {
        cachedState = RolloutState.NONE;
        // The default stays NONE's value whenever the file is absent or its content does not parse
        // as a long. A parse failure is logged but not rethrown.
        long cachedValue = cachedState.getValue();

        String savedValue = FileUtil.readFile(new File(strings[3], strings[2]));
        if (savedValue != null) {
            try {
                cachedValue = Long.parseLong(savedValue);
            } catch (Exception e) {
                Log2.debugLocal(TAG, strings[1] + savedValue, e);
            }
        }

        // A stored number that matches no RolloutState leaves cachedState at NONE.
        for (RolloutState state : RolloutState.values()) {
            if (state.getValue() == cachedValue) {
                cachedState = state;
                break;
            }
        }

        if (savedValue != null) {
            Log2.debugLocal(TAG, strings[0] + cachedState.getValue());
        }
    }

    private static boolean isSampled(UUID uuid, RolloutState state) {
        // A client whose saved state already equals the requested one counts as sampled, which
        // keeps its earlier assignment stable.
        if (cachedState == state) {
            return true;
        }

        // Map the low 28 bits of the UUID onto [0, 1] and compare with the state's fraction
        long index = uuid.getLeastSignificantBits() & 0xFFFFFFFL;
        double percentage = state.getFraction();

        // With index 0x8000000, the ratio is about 0.5000000019, so that client is sampled only if
        // the state's fraction is greater than this. An index of 0 always passes when the fraction
        // is positive.
        return ((double)index / 0xFFFFFFF) < percentage;
    }
}
