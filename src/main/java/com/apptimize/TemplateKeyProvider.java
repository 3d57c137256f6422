/*
 * Supplies a condition's value from the fetched tag lists. getValue takes the URL template stored
 * under key in the snapshot state's templates, fills it with the snapshot's secondary values and
 * version, and returns the tag set fetched for that URL. writeTo stores the key in the condition's
 * JSON so it can be read back.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONObject;

/*package*/
class TemplateKeyProvider extends ValueProvider {

    private String key;
    /**
     * Built once at class load, each entry passed through decode; they are the two warning
     * messages and the JSON key name used by writeTo.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode("")
    };

    public TemplateKeyProvider(String k) {
        key = k;
    }

    static String getKey(TemplateKeyProvider provider) {
        return provider.key;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        // Each char is XORed with a mask that cycles through five values by index mod 5; interning
        // lets equal strings share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 30;
                    break;
                case 3:
                    mask = 46;
                    break;
                default:
                    mask = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public Object getValue(ConfigSnapshot2 snapshot) {
        try {
            // With no tag lists fetched yet the value is null, before any template is looked up.
            if (snapshot.getTags() == null || snapshot.getTags().isEmpty()) {
                return null;
            }

            String template = (String) snapshot.getState().getTemplates().get(key);
            String fullUrl = Condition.fillTemplate(template, snapshot.getSecondaryValues(), snapshot.getVersion());

            // Null as well when no list has been stored for that exact URL.
            return snapshot.getTags().get(fullUrl);
        } catch (MalformedURLException ex) {
            Log2.warning(Condition.TAG, STRINGS[0], ex);
            return null;
        } catch (UnsupportedEncodingException ex) {
            Log2.warning(Condition.TAG, STRINGS[1], ex);
            return null;
        }
    }

    @Override
    public void writeTo(JSONObject obj) {
        // A null or empty key writes nothing.
        if (key != null && !"".equals(key)) {
            obj.put(STRINGS[2], key);
        }
    }

    @Override
    public void onValueMissing() {
        // Nothing
    }
}
