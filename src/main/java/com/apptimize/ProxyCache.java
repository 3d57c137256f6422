/*
 * Process-wide memo of AttributeSet objects keyed by class key, screen class, parent activity
 * class and optional adapter position. On a miss it builds an ActivityClassMap from the same four
 * values, wraps it and stores it, so repeated requests for one combination return the same
 * instance while it stays cached.
 */
package com.apptimize;

import android.util.LruCache;

public class ProxyCache {

    /**
     * LruCache counts each entry as size 1 unless sizeOf is overridden, so this holds up to 10000
     * sets and evicts the least recently used beyond that.
     */
    private static final LruCache<CacheKey, AttributeSet> cache = new LruCache<CacheKey, AttributeSet>(10000);

    public static AttributeSet getOrCreate(String classKey, Class<?> screenClass, Class<?> parentActivityClass) {
        // Same as the four-argument form with no adapter position.
        return getOrCreate(classKey, screenClass, parentActivityClass, null);
    }

    public static AttributeSet getOrCreate(String classKey, Class<?> screenClass, Class<?> parentActivityClass, Integer pageAdapterPosition) {

        // A null class key or screen class fails fast; a null parent class or position is allowed
        // and becomes part of the key.
        if (classKey == null) {
            throw new IllegalStateException(lookupStrings[1]);
        }

        if (screenClass == null) {
            throw new IllegalStateException(lookupStrings[0]);
        }

        CacheKey key = new CacheKey(classKey, screenClass, parentActivityClass, pageAdapterPosition);
        // LruCache.get also marks a hit as most recently used.
        AttributeSet attributeSet = cache.get(key);
        if (attributeSet == null) {
            ActivityClassMap attributes = new ActivityClassMap(classKey, screenClass, parentActivityClass, pageAdapterPosition);
            attributeSet = new AttributeSet(attributes);
            cache.put(key, attributeSet);
        }

        return attributeSet;
    }

    // Reverses the XOR obfuscation applied to string constants
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String lookupStrings[] = new String[]{decode(""), decode("")};
}
