package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONObject;

/*package*/
class FieldLookupCondition extends Condition2 {

    private String key;
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode("")
    };

    public FieldLookupCondition(String k) {
        super(null);
        key = k;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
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
    public Object evaluate(ConfigSnapshot2 snapshot) {
        try {
            if (snapshot.getTags() == null || snapshot.getTags().isEmpty()) {
                return null;
            }

            String fieldLookup = (String) snapshot.getState().getFieldMap().get(key);
            String fullUrl = LookupUtils.buildKey(fieldLookup, snapshot.getSecondaryValues(), snapshot.getVersion());

            return snapshot.getTags().get(fullUrl);
        } catch (MalformedURLException ex) {
            Log2.warning(LookupUtils.TAG, STRINGS[0], ex);
            return null;
        } catch (UnsupportedEncodingException ex) {
            Log2.warning(LookupUtils.TAG, STRINGS[1], ex);
            return null;
        }
    }

    @Override
    public void writeJson(JSONObject obj) {
        if (key != null && !"".equals(key)) {
            obj.put(STRINGS[2], key);
        }
    }

    @Override
    public void logKey() {
        // Nothing
    }
}
