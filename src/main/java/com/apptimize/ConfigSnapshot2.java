/*
 * Holds an immutable snapshot of configuration data: two value maps, boolean flags, a list of
 * variant maps, tag sets, a state, an integer version and the resolver it came from. The
 * constructor copies the maps and variant maps into new hash maps and wraps them as unmodifiable,
 * so later changes to the caller's collections do not show through. The with-methods build a new
 * snapshot with one field replaced, going back through the same copying constructor. equals
 * compares every field.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigSnapshot2 {

    /**
     * Format string used by toString, built once in the static initializer when the class loads.
     */
    private static final String toStringFormat;

    private final Resolver source;
    private final Map<String, Object> primaryValues;
    private final Map<String, Object> secondaryValues;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> variants;
    private final Map<String, Set<String>> tags;
    private final SnapshotState state;
    private final int version;

    public ConfigSnapshot2(
        final Resolver source,
        final Map<String, Object> primaryValues,
        final Map<String, Object> secondaryValues,
        final Map<String, Boolean> flags,
        final List<Map<String, Object>> variants,
        final Map<String, Set<String>> tags,
        final SnapshotState state,
        final int version
    ) {
        // Reads the shared Apptimize.w flag once, so the copy loop below works from that single
        // value.
        final boolean guard = Apptimize.w;
        this.source = source;

        // Copying before wrapping matters: wrapping alone would give a live view of the caller's
        // map.
        this.primaryValues = Collections.unmodifiableMap(new HashMap<String, Object>(primaryValues));
        this.secondaryValues = Collections.unmodifiableMap(new HashMap<String, Object>(secondaryValues));
        this.flags = Collections.unmodifiableMap(new HashMap<String, Boolean>(flags));
        // Each variant map is copied on its own, so the snapshot does not share inner maps with
        // the caller; the list is then wrapped unmodifiable, while its elements stay plain
        // HashMaps.
        List<Map<String, Object>> variantsCopy = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> variant : variants) {
            variantsCopy.add(new HashMap<String, Object>(variant));
            if (guard) {
                break;
            }
        }
        this.variants = Collections.unmodifiableList(variantsCopy);
        // Only the outer map is copied; the Set values are the same objects the caller passed in.
        this.tags = Collections.unmodifiableMap(new HashMap<String, Set<String>>(tags));

        this.version = version;
        this.state = state;
        if (Counter.count != 0) {
            Apptimize.w = !guard;
        }
    }

    /**
     * The constructor copies other, so the caller may go on changing it afterwards; a null map
     * fails in the HashMap copy constructor with a NullPointerException.
     */
    public ConfigSnapshot2 withFlags(final Map<String, Boolean> other) {
        return new ConfigSnapshot2(source, primaryValues, secondaryValues, other, variants, tags, state, version);
    }

    public ConfigSnapshot2 withTags(final Map<String, Set<String>> other) {
        return new ConfigSnapshot2(source, primaryValues, secondaryValues, flags, variants, other, state, version);
    }

    public ConfigSnapshot2 withVersion(final int other) {
        return new ConfigSnapshot2(source, primaryValues, secondaryValues, flags, variants, tags, state, other);
    }

    public Resolver getSource() {
        return source;
    }

    /**
     * Getters return the unmodifiable wrappers, so put or remove on them throws
     * UnsupportedOperationException.
     */
    public Map<String, Object> getPrimaryValues() {
        return primaryValues;
    }

    public Map<String, Object> getSecondaryValues() {
        return secondaryValues;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public Map<String, Set<String>> getTags() {
        return tags;
    }

    public SnapshotState getState() {
        return state;
    }

    public List<Map<String, Object>> getVariants() {
        return variants;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean equals(final Object object) {
        // instanceof is false for null, so a null argument returns false here.
        if (!(object instanceof ConfigSnapshot2)) {
            return false;
        }
        ConfigSnapshot2 s = (ConfigSnapshot2) object;
        // The two value maps go through MapUtils.equalMaps, while flags, tags and variants use the
        // plain Map and List equals.
        return source.equals(s.getSource()) &&
            MapUtils.equalMaps(primaryValues, s.getPrimaryValues()) &&
            MapUtils.equalMaps(secondaryValues, s.getSecondaryValues()) &&
            flags.equals(s.getFlags()) &&
            variants.equals(s.getVariants()) &&
            tags.equals(s.getTags()) &&
            state.equals(s.getState()) &&
            version == s.getVersion();
    }

    @Override
    public String toString() {
        // Seven arguments fill the format: super.toString() (class name and identity hash),
        // source, both value maps, flags, variants and version; tags and state are not passed.
        return String.format(toStringFormat, super.toString(), source, primaryValues, secondaryValues, flags, variants, version);
    }

    // Decodes the obfuscated format string used by toString().
    static {
        {
            char[] buff = ""
                .toCharArray();
            {
                // Each char is XORed with a key chosen by its index mod 5, for example index 7
                // gives 7 % 5 = 2 and key 0x5d.
                for (int i = 0, len = buff.length; i < len; ) {
                    final int mask;
                    switch (i % 5) {
                        case 0:
                            mask = 0x38;
                            break;
                        case 1:
                            mask = 0x66;
                            break;
                        case 2:
                            mask = 0x5d;
                            break;
                        case 3:
                            mask = 0x14;
                            break;
                        default:
                            mask = 0x73;
                            break;
                    }
                    final char c = buff[i];
                    final char x = (char) (c ^ mask);

                    buff[i] = x;
                    i++;
                }
            }
            // Interned and stored in the final static field before any instance can call toString.
            toStringFormat = new String(buff).intern();
        }
    }

}
