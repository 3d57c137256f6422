/*
 * Pairs a Variant with its VariantMetrics in final fields, and rejects construction if either is
 * null. A snapshot can be created with fresh metrics, rebuilt around a replacement variant while
 * keeping the earlier metrics object, or read from and written to a JSONObject. flush() looks at
 * the variant's entries and marks the metrics spent or unspent. Snapshots derived through
 * withConfig hold the same metrics object, so they all see that marking.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSnapshot {
    /**
     * Starts a snapshot with newly created metrics, so nothing is carried over from any earlier
     * snapshot.
     */
    public static ConfigSnapshot fromConfig(Variant config) {
        return new ConfigSnapshot(config, VariantMetrics.create());
    }
    /**
     * Builds the next snapshot after a variant update. The new variant must have the same id as
     * the previous one, otherwise IllegalStateException is thrown. The previous metrics instance
     * is reused rather than recreated, and a null argument fails with NullPointerException when
     * its members are read.
     */
    public static ConfigSnapshot withConfig(Variant newConfig,
                                            ConfigSnapshot previous) {
        try {
            if (newConfig.getId() != previous.config.getId()) {
                throw new IllegalStateException(strings[0]);
            }
            return new ConfigSnapshot(newConfig, previous.metrics);
        } catch (NullPointerException e) {
            throw e;
        }
    }
    /**
     * Both nested objects must be present, because getJSONObject throws JSONException when a key
     * is missing. Metrics are parsed before the variant.
     */
    public static ConfigSnapshot fromJson(JSONObject json,
                                          SdkContext context) throws JSONException {
        VariantMetrics metrics = VariantMetrics.fromJson(json.getJSONObject(strings[4]));
        Variant variant = Variant.fromJson(json.getJSONObject(strings[3]), context);
        return new ConfigSnapshot(variant, metrics);
    }
    public final Variant config;
    public final VariantMetrics metrics;
    /**
     * The fields are assigned before the null check, but a null argument still aborts construction
     * with NullPointerException. Every snapshot that is returned therefore holds both parts.
     */
    public ConfigSnapshot(Variant config,
                          VariantMetrics metrics) {
        this.config = config;
        this.metrics = metrics;
        if (config == null || metrics == null) {
            throw new NullPointerException();
        }
    }
    /**
     * Writes the variant and the metrics as nested objects under two separate keys from the string
     * table.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(strings[2], this.config.toJson());
        json.put(strings[1], this.metrics.toJson());
        return json;
    }
    /**
     * Marks the metrics spent only when every entry of the variant is an ActionGroup; a single
     * entry of another type makes them unspent. A variant with no entries counts as spent, because
     * the flag starts true and nothing clears it.
     */
    void flush() {
        boolean allTestsSpent = true;
        boolean display = Apptimize.w;
        for (Action3 action : this.config.getEntries()) {
            if (!(action instanceof ActionGroup)) {
                allTestsSpent = false;
            }
            if (display) {
                break;
            }
        }
        try {
            if (allTestsSpent) {
                this.metrics.markSpent();
                if (!display) {
                    return;
                }
            }
            this.metrics.markUnspent();
        } catch (NullPointerException e) {
            throw e;
        }
    }
    /**
     * Lookup keys and messages used by this class, filled once by the static block below.
     */
    private static final String[] strings;
    // Decodes the XOR-obfuscated string table.
    static {
        String[] encoded = {"", "", "", "", ""};
        String[] temp = new String[encoded.length];
        // Each character is XORed with one of five key values picked by its position modulo 5, so
        // positions 0 and 5 share a key. The result is interned.
        for (int str_index = 0; str_index < encoded.length; str_index++) {
            char[] buf = encoded[str_index].toCharArray();
            int index = 0;
            while (index < buf.length) {
                int value;
                switch (index % 5) {
                    case 0:
                        value = 35;
                        break;
                    case 1:
                        value = 86;
                        break;
                    case 2:
                        value = 44;
                        break;
                    case 3:
                        value = 118;
                        break;
                    default:
                        value = 32;
                        break;
                }
                buf[index] = (char) (buf[index] ^ value);
                index++;
            }
            temp[str_index] = new String(buf).intern();
        }
        strings = temp;
    }
}
