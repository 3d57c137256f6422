/*
 * A Setting backed by the lastVersion field of a VariableStore: getValue reads that field and
 * setValue writes it. getKey returns lookupKeys[1], while lookupKeys[0] is the message logged
 * under VariableStore.TAG when setValue receives null; with Apptimize.w false, that null is then
 * dropped and the store keeps its old value.
 */
package com.apptimize;

class LongSetting extends Setting<Long> {
    final private VariableStore variableStore;
    private static final String[] lookupKeys;

    LongSetting(VariableStore variableStore) {
        this.variableStore = variableStore;
    }

    @Override
    public String getKey() {
        return lookupKeys[1];
    }

    @Override
    public Long getValue() {
        return variableStore.lastVersion;
    }

    @Override
    public void setValue(Long value) {
        if (value == null) {
            Log2.info(VariableStore.TAG, lookupKeys[0]);
            if (!Apptimize.w) return;
        }
        variableStore.lastVersion = value;
    }

    // Decodes the obfuscated strings.
    static {
        {
            final String[] encoded = { "", "" };
            lookupKeys = new String[encoded.length];
            // Same per-character XOR as the other settings, with its own five keys; index 4 falls
            // to the default case and uses 0x5d.
            for (int n = 0; n < encoded.length; n++) {
                char[] buff = encoded[n].toCharArray();
                {
                    for (int i = 0, len = buff.length; i < len; ) {
                        final int mask;
                        switch (i % 5) {
                            case 0:
                                mask = 0x12;
                                break;
                            case 1:
                                mask = 0x37;
                                break;
                            case 2:
                                mask = 0x3f;
                                break;
                            case 3:
                                mask = 0x3a;
                                break;
                            default:
                                mask = 0x5d;
                                break;
                        }
                        final char c = buff[i];
                        final char x = (char) (c ^ mask);

                        buff[i] = x;
                        i++;
                    }
                }
                // Interned strings are stored by position, so their order decides which one is the
                // key and which is the log message.
                lookupKeys[n] = new String(buff).intern();
            }
        }
    }

}
