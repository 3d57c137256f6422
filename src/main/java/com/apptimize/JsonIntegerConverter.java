/*
 * Converts a Number to an Integer only when its int value equals the integer value of some entry
 * in the JSON object given at construction; otherwise it throws a JSONException. reverse hands the
 * Integer back unchecked.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts only numbers that appear as integer values in the given JSON object.
 */
public class JsonIntegerConverter implements Converter<Number, Integer> {
    private JSONObject json;
    private static final String errorFormat = decode("");

    public JsonIntegerConverter(JSONObject json) {
        this.json = json;
    }

    @Override
    public Number reverse(Integer u) {
        return u;
    }

    @Override
    public Integer convert(Number number) throws JSONException {
        // Scans entries in the object's key order and returns on the first match. A fractional
        // input is truncated first, so 3.7 matches an entry of 3. getInt throws if an entry
        // reached before a match is not numeric, and an empty object always ends in the exception
        // below.
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            if (json.getInt((String)keys.next()) == number.intValue())
                return number.intValue();
        }
        // errorFormat receives the int value first and the whole JSON object second.
        throw new JSONException(String.format(errorFormat, number.intValue(), json));
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }

    // Each character is XORed with a mask that cycles every five positions.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 122;
                    break;
                default:
                    mask = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
