/*
 * Holds one experiment configuration together with copied, read-only maps and sets of variants,
 * variant ids, enrolled ids and keys, plus a list of bundles. When the config's item is an
 * Experiment, it is the store that getExperimentsByIds and getActiveExperimentNames query. The
 * static notifyUnenrollments compares an old and a new snapshot through those queries. It then
 * tells an EnrollmentListener why each old enrollment ended and which new ones began.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable snapshot of the experiment state.
 */
public class ExperimentSnapshot {
    private static final String[] STRINGS = {
        decode(""),
        decode("")
    };

    public static final String className = ExperimentSnapshot.class.getSimpleName();
    private final PendingEvent config;
    private final Map<String, ExperimentValue> variantsByKey;
    private final Map<String, ExperimentValue> variantsByName;
    private final Map<String, Long> variantIds;
    private final Set<Long> enrolledIds;
    private final Set<String> keys;
    private final List<ExperimentBundle> entries;

    public ExperimentSnapshot(PendingEvent config,
                              Map<String, ExperimentValue> variantsByKey,
                              Map<String, ExperimentValue> variantsByName,
                              Map<String, Long> variantIds,
                              Set<Long> enrolledIds,
                              Set<String> keys,
                              List<ExperimentBundle> entries) {
        this.config = config;
        // Copying happens before the null check below. The HashMap, HashSet and ArrayList copy
        // constructors throw NullPointerException on a null argument, so a null map, set or
        // entries list fails here. Only a null config reaches the explicit check.
        this.variantsByKey = Collections.unmodifiableMap(new HashMap<>(variantsByKey));
        this.variantsByName = Collections.unmodifiableMap(new HashMap<>(variantsByName));
        this.variantIds = Collections.unmodifiableMap(new HashMap<>(variantIds));
        this.enrolledIds = Collections.unmodifiableSet(new HashSet<>(enrolledIds));
        this.keys = Collections.unmodifiableSet(new HashSet<>(keys));
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        // Logs the copied entries before validation, so logging happens even when config is null.
        LogWriter.logList(STRINGS[0], this.entries);
        if (config == null || variantsByKey == null || variantsByName == null || variantIds == null || enrolledIds == null || keys == null) {
            throw new NullPointerException();
        }
    }

    public List<ExperimentBundle> getEntries() {
        LogWriter.logMessage(STRINGS[1]);
        return entries;
    }

    public PendingEvent getConfig() {
        return config;
    }

    public Map<String, ExperimentValue> getVariantsByKey() {
        return variantsByKey;
    }

    public Map<String, ExperimentValue> getVariantsByName() {
        return variantsByName;
    }

    public Set<String> getKeys() {
        return keys;
    }

    public Map<String, Long> getVariantIds() {
        return variantIds;
    }

    public Set<Long> getEnrolledIds() {
        return enrolledIds;
    }

    /**
     * A null listener makes this a no-op, and a null snapshot on either side counts as having no
     * enrollments.
     */
    public static void notifyUnenrollments(ExperimentSnapshot oldsnap, ExperimentSnapshot newsnap, EnrollmentListener listener) {
        if (listener == null) {
            return;
        }
        Set<Long> oldRawIds = new HashSet<>();

        if (oldsnap != null) {
            oldRawIds.addAll(oldsnap.getEnrolledIds());
        }
        Set<Long> newRawIds = new HashSet<>();
        Set<Long> changedRawIds = new HashSet<>();
        // Holds the test ids of every variant in the new store, used to tell a test that still
        // exists from one that was stopped.
        Set<Long> liveRawIds = new HashSet<>();
        if (newsnap != null) {
            newRawIds.addAll(newsnap.getEnrolledIds());
            Experiment exp = newsnap.getExperimentStore();
            if (exp != null) {
                for (Variant v : exp.collectVariants()) {
                    liveRawIds.add(v.getTestId());
                }
            }
        }
        List<Variant> oldRaw;
        if (oldsnap != null) oldRaw = oldsnap.getExperimentsByIds(oldRawIds);
        else oldRaw = new ArrayList<>();
        Set<String> newExperiments;
        if (newsnap != null) newExperiments = newsnap.getActiveExperimentNames();
        else newExperiments = new HashSet<>();
        List<Variant> newRaw;
        if (newsnap != null) newRaw = newsnap.getExperimentsByIds(newRawIds);
        else newRaw = new ArrayList<>();

        Set<Long> goneRawIds = new HashSet<>(oldRawIds);
        goneRawIds.removeAll(newRawIds);

        // Test ids of the variants still enrolled in the new snapshot.
        for (Variant v : newRaw) {
            changedRawIds.add(v.getTestId());
        }
        Set<Long> unenrolledRawIds = new HashSet<Long>();
        Set<Long> possiblyGone = new HashSet<Long>();
        // Each old variant gets at most one reason, and the checks run in this order: its test
        // name is active in the new snapshot, then its test has no variants left, then its test is
        // still enrolled under a different variant id, otherwise OTHER. For example, take old
        // variant 5 of test 10 against new enrolled variant 6 of test 10, with test 10 still live
        // and its name not active. That yields VARIANT_CHANGED and marks test 10.
        for (Variant v : oldRaw) {
            possiblyGone.add(v.getTestId());
            if (newExperiments.contains(v.getTestName())) {
                listener.onUnenrolled(v, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
            } else if (!liveRawIds.contains(v.getTestId())) {
                listener.onUnenrolled(v, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
            } else if (changedRawIds.contains(v.getTestId())) {
                // Still enrolled in the same variant: nothing to report.
                if (!newRawIds.contains(v.getId())) {
                    listener.onUnenrolled(v, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                    unenrolledRawIds.add(v.getTestId());
                }
            } else {
                listener.onUnenrolled(v, Apptimize.UnenrollmentReason.OTHER);
            }
        }
        // Test ids enrolled before the update. A new variant is reported as enrolled when its test
        // is absent here or was marked by VARIANT_CHANGED, so in the example above variant 6 gets
        // onEnrolled, and so would a variant of a new test 20.
        Set<Long> stillEnrolledRawIds = new HashSet<Long>();
        for (Variant v : oldRaw) {
            stillEnrolledRawIds.add(v.getTestId());
        }
        for (Variant v : newRaw) {
            if (!stillEnrolledRawIds.contains(v.getTestId()) || unenrolledRawIds.contains(v.getTestId())) {
                listener.onEnrolled(v);
            }
        }
    }

    /**
     * Returns null when there is no config, and also when its item is absent or not an Experiment,
     * since instanceof is false for null.
     */
    public Experiment getExperimentStore() {
        PendingEvent config = getConfig();
        if (config == null) {
            return null;
        }
        Syncable store = config.getItem();
        if (!(store instanceof Experiment)) {
            return null;
        }
        return (Experiment)store;
    }

    public List<Variant> getExperimentsByIds(Set<Long> ids) {
        List<Variant> variants = new ArrayList<Variant>();
        Experiment experiment = getExperimentStore();
        if (experiment == null) {
            return variants;
        }
        // One lookup per id, so the list has as many elements as the set and follows its iteration
        // order. For a HashSet, that is not the numeric order of the ids.
        for (long id : ids) {
            variants.add(experiment.findById(id));
        }
        return variants;
    }

    public Set<String> getActiveExperimentNames() {
        Set<String> experiments = new HashSet<String>();
        Experiment experimentStore = getExperimentStore();
        if (experimentStore == null) {
            return experiments;
        }
        // The values view is searched with equals in a linear scan, so each action check costs one
        // pass over the variants.
        Collection<ExperimentValue> variants = getVariantsByName().values();
        for (Record record : experimentStore.getEvents()) {
            // Records with no action list are skipped. The break stops at the first matching
            // action, and the set drops repeated types.
            if (record.getActions() == null) continue;
            for (Action3 action : record.getActions()) {
                if (variants.contains(action)) {
                    experiments.add(record.getType());
                    break;
                }
            }
        }

        return experiments;
    }

    // Each character is XORed with a mask that cycles every five positions.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 12;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
