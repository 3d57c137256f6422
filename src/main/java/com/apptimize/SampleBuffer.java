/*
 * Keeps one user's enrollment history in three collections that only this class changes: the ids
 * active now, the end time of each enrollment that ended, and the last range recorded per variant.
 * addSet moves ids that leave the active set into the end-time map and clears end times for ids
 * that come back. addRange and contains touch only the range map. The copy constructor copies all
 * three collections, so a copy and its original change independently.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Enrollment history: the variants a user is in, when each earlier enrollment ended, and the
 * participation range last recorded for each variant.
 */
class SampleBuffer implements Serializable {
    private final Set<Long> active;
    private final Map<Long, Long> entries;
    private final Map<Long, Long> ranges;

    SampleBuffer() {
        this(new HashSet<Long>(), new HashMap<Long, Long>(), new HashMap<Long, Long>());
    }

    SampleBuffer(SampleBuffer other) {
        this(new HashSet<Long>(other.active), new HashMap<Long, Long>(other.entries), new HashMap<Long, Long>(other.ranges));
    }

    private SampleBuffer(Set<Long> active, Map<Long, Long> entries, Map<Long, Long> ranges) {
        this.active = active;
        this.entries = entries;
        this.ranges = ranges;
    }

    /** End times of the enrollments that ended, by variant id. */
    Map<Long, Long> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    Map<Long, Long> getRanges() {
        return Collections.unmodifiableMap(ranges);
    }

    /** Records the variants the user is in now; true if that changed. */
    boolean addSet(Set<Long> ids, long now) {
        // A null set counts as being in no variants, so every active id gets an end time.
        Set<Long> current = ids == null ? Collections.<Long>emptySet() : ids;
        if (current.equals(active)) {
            return false;
        }
        // Ids that leave get an end time of now. For example, with active {1,2}, ids {2,3} and now
        // 500, this puts 1→500, then removes any end time for 2 and 3.
        for (Long id : active) {
            if (!current.contains(id)) {
                entries.put(id, now);
            }
        }
        // Runs after the loop above, so an id that is active again loses its earlier end time.
        for (Long id : current) {
            entries.remove(id);
        }
        active.clear();
        active.addAll(current);
        return true;
    }

    /** Records participation in a variant's range; true if it is new. */
    boolean addRange(long id, long range, long now) {
        Long old = ranges.put(id, range);
        // old is unboxed because range is a long, so equal values compare equal. The result is
        // true on the first record for an id or when the range changed.
        return old == null || old != range;
    }

    boolean contains(long id) {
        return ranges.containsKey(id);
    }
}
