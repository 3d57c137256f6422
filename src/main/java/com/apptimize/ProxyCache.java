package com.apptimize;

import android.util.LruCache;

public class ProxyCache {

    private static final LruCache<CacheKey, AttributeSet> cache = new LruCache<CacheKey, AttributeSet>(10000);

    public static AttributeSet getOrCreate(String activityClassName, Class<?> super_view, Class<?> ellipsisView) {
        return getOrCreate(activityClassName, super_view, ellipsisView, null);
    }

    public static AttributeSet getOrCreate(String activityClassName, Class<?> super_view, Class<?> ellipsisView, Integer widgetId) {

        if (activityClassName == null) {
            throw new IllegalStateException(lookupStrings[1]);
        }

        if (super_view == null) {
            throw new IllegalStateException(lookupStrings[0]);
        }

        CacheKey key = new CacheKey(activityClassName, super_view, ellipsisView, widgetId);
        AttributeSet attributeSet = cache.get(key);
        if (attributeSet == null) {
            ActivityClassMap proxiedActivityClass = new ActivityClassMap(activityClassName, super_view, ellipsisView, widgetId);
            attributeSet = new AttributeSet(proxiedActivityClass);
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
