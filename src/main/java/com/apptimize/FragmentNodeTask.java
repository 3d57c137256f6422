/*
 * Attaches a fragment's attribute set to a RootNode when run. The static initializer fills one key
 * string. The run method passes that key, the fragment's runtime class and its position to
 * ProxyCache.getOrCreate, then hands the result to rootNode.attach together with the adapter's
 * outer idProvider.
 */
package com.apptimize;

class FragmentNodeTask extends Counter {
    final int pos;
    final RootNode rootNode;
    final Object fragment;
    final FragmentAdapter adapter;
    /**
     * Set once by the static initializer and used as the first argument to ProxyCache.getOrCreate.
     */
    private static final String fragmentKey;

    // Decodes the key string.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int phase;
        if (length == 1) {
            phase = 0;
        } else {
            phase = 1;
        }
        // Phase 0 XORs one character with a key chosen by pos % 5, and phase 1 tests whether pos
        // has reached limit. The loop alternates until every character is done, then interns the
        // buffer.
        while (true) {
            if (phase == 0) {
                char[] current = buffer;
                int at = pos;
                while (true) {
                    char ch = current[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 33;
                            break;
                        case 1:
                            key = 66;
                            break;
                        case 2:
                            key = 38;
                            break;
                        case 3:
                            key = 123;
                            break;
                        default:
                            key = 72;
                            break;
                    }
                    current[at] = (char) (ch ^ key);
                    pos++;
                    if (limit != 0) {
                        break;
                    }
                    current = buffer;
                    at = limit;
                }
                phase = 1;
                continue;
            }
            if (limit <= pos) {
                String value = new String(buffer).intern();
                fragmentKey = value;
                break;
            }
            phase = 0;
        }
    }

    FragmentNodeTask(FragmentAdapter adapter, Object fragment, int pos, RootNode rootNode) {
        this.adapter = adapter;
        this.fragment = fragment;
        this.pos = pos;
        this.rootNode = rootNode;
    }

    @Override
    public void run() {
        // Passes null as the third argument and pos boxed as an Integer; the fragment must be
        // non-null, or getClass throws.
        AttributeSet attributeSet = ProxyCache.getOrCreate(fragmentKey, this.fragment.getClass(), null, Integer.valueOf(this.pos));
        this.rootNode.attach(attributeSet, this.adapter.outer.idProvider);
    }
}
