package com.apptimize;

import org.json.JSONObject;

/**
 * {@link JSONObject} holding {@link Reportable} data.
 * Initializes the basic variant elements from the input.
 */
class VariantJson extends JSONObject {
    /** Variant identifier. */
    final Long variantId;
    /** Data source. */
    final Reportable variant;
    /** State object. */
    final ConfigSnapshot2 state;
    /** Owning instance. */
    final SyncManager syncClient;
    private static final String[] STRINGS;

    /**
     * Constructor.
     * @param syncClient owning instance
     * @param variantId variant identifier
     * @param variant data source
     * @param state state object
     */
    VariantJson(final SyncManager syncClient, final Long variantId, final Reportable variant, final ConfigSnapshot2 state) {
        this.syncClient = syncClient;
        this.variantId = variantId;
        this.variant = variant;
        this.state = state;

        put(STRINGS[1], variantId.longValue());
        put(STRINGS[2], variant.getPayload(state));
        put(STRINGS[0], variant.describe(state));
    }

    static {
        final String[] encoded = {"", "", ""};
        final int[] key = {48, 91, 120, 108, 107};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % 5]);
            }
            STRINGS[n] = new String(chars).intern();
        }
    }
}
