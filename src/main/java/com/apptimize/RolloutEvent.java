/*
 * Builds a rollout event that adds the client's bucket to the fields BaseEvent serialises. The
 * timing values go to BaseEvent unchanged. This class only supplies its event name and writes the
 * single bucket field into the JSON item it is handed.
 */
package com.apptimize;

import org.json.JSONObject;

public class RolloutEvent extends BaseEvent
{
    private static final String[] strings;
    static {
        String[] decode = new String[2];
        String[] encoded = { "", "" };
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++)
            {
                int key;
                switch (charIndex % 5)
                {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 38;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 22;
                }
                chars[charIndex] = ((char)(chars[charIndex] ^ (char) key));
            }
            decode[index] = new String(chars).intern();
        }
        strings = decode;
    }

    /**
     * Kept as a boxed Integer, so callers can pass null when there is no bucket, and getBucket()
     * returns that null unchanged.
     */
    private final Integer bucket;

    public RolloutEvent(long timeTaken, double elapsedTime, Integer bucket)
    {
        super(timeTaken, elapsedTime);
        this.bucket = bucket;
    }

    @Override
    protected void putFields(JSONObject item)
    {
        // Writes the bucket under the key held in entry 1 of the string table, and entry 0 is the
        // event name. A null bucket is passed to put() as it stands.
        item.put(strings[1], bucket);
    }

    @Override
    protected String getEventName()
    {
        return strings[0];
    }

    public Integer getBucket()
    {
        return this.bucket;
    }
}
