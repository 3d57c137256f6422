/*
 * An event that adds a title and a message to BaseEvent2. It can be built from the two values or
 * read from a JSON object, is written back through writeFields, and prints fixed placeholder text
 * in toString when either value is null.
 */
package com.apptimize;

import org.json.JSONObject;

public class TitledEvent extends BaseEvent2 {
    private final String title;
    private final String message;

    public TitledEvent(String title, String message) {
        // Passes null to the base class because there is no source JSON.
        super(null);
        this.title = title;
        this.message = message;
    }

    public TitledEvent(JSONObject source) {
        super(source);
        // A null source leaves both fields null, and a source missing either field makes getString
        // throw JSONException.
        if (source!=null) {
            String title = source.getString(strings[7]);
            String message = source.getString(strings[6]);
            // Both fields are final, so each path assigns them exactly once, and the return stops
            // the null assignments below from running a second time.
            if (!Apptimize.w) {
                this.title = title;
                this.message = message;
                return;
            }
        }
        this.title = null;
        this.message = null;
    }

    @Override
    public void writeFields(JSONObject target) {
        // The base fields are written first, then title and message go into the same target.
        super.writeFields(target);
        target.put(strings[4], title);
        target.put(strings[5], message);
    }

    @Override
    public void toJson(JSONObject target) {
        // toJson delegates to writeFields, so both produce the same JSON.
        writeFields(target);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        prepare();
        // A null message or title is replaced by fixed text, so the output never contains the
        // literal "null" for these fields.
        return super.toString()
                +strings[1] + (message == null? strings[0] : message)
                +strings[3] + (title == null? strings[2] : title);
    }
    private static final String[] strings;
    // decodes the string table
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] data = encoded[index].toCharArray();
            int i = 0;
            // The key repeats every five characters, so the character at index 7 uses the same key
            // as the one at index 2.
            while (i < data.length) {
                int n;
                switch (i % 5) {
                    case 0:
                        n = 31;
                        break;
                    case 1:
                        n = 24;
                        break;
                    case 2:
                        n = 42;
                        break;
                    case 3:
                        n = 85;
                        break;
                    default:
                        n = 74;
                        break;
                }
                data[i] = (char) (data[i] ^ n);
                i++;
            }
            decoded[index] = new String(data).intern();
        }
        strings = decoded;
    }

}
