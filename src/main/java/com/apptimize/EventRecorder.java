/*
 * Visitor that collects experiment data from actions while a record is being walked. Named
 * ExperimentValue actions go into a name-keyed map together with the record's result id, and
 * ActionGroup actions add their bundles to a pending list. The maps and the list come from the
 * caller and are filled in place. setConfig and setActionFilter must be called before either
 * matches method, since both read those fields without a null check. Every matches call returns
 * true, so the visit is never cut short here.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

class EventRecorder extends AcceptAllVisitor {
    private final List<ExperimentBundle> pendingRecords;
    private final Map<String, Long> timestampsByKey;
    private RecordHolder sink;
    private RecorderConfig sdkConfig;
    private final Map<String, ExperimentValue> eventsByKey;
    private final SdkContext settings;
    /**
     * Keeps the caller's collections by reference, so entries recorded later are visible to
     * whoever passed them in.
     */
    public EventRecorder(Map<String, ExperimentValue> eventsByKey,
                         Map<String, Long> timestampsByKey, List<ExperimentBundle> variantRecords,
                         SdkContext settings) {
        this.eventsByKey = eventsByKey;
        this.timestampsByKey = timestampsByKey;
        this.pendingRecords = variantRecords;
        this.settings = settings;
    }
    @Override
    public boolean matches(Record record) {
        if (!this.sdkConfig.isEnabled() && !this.sdkConfig.isForced()) {
            Log2.verboseGated(ConfigSyncer.TAG, strings[1] + record.getType());
        }
        if (!this.sdkConfig.isSuppressed()) {
            Log2.verboseGated(ConfigSyncer.TAG, strings[0] + record.getType());
        }
        return true;
    }
    @Override
    public boolean matches(Action3 action) {
        if (this.sink.getRecord() != null) {
            recordEvent(this.sink.getRecord(), action);
        }
        return true;
    }
    /**
     * The checks run in a fixed order. A suppressed config drops the event silently, and a config
     * that is neither enabled nor forced drops it with a log line; only after both pass is the
     * action classified.
     */
    private void recordEvent(Record record, Action3 action) {
        boolean authFail = Apptimize.w;
        if (this.sdkConfig.isSuppressed()) {
            return;
        }
        if (!this.sdkConfig.isEnabled() && !this.sdkConfig.isForced()) {
            Log2.verboseGated(ConfigSyncer.TAG, strings[3] + record.getType());
            return;
        }
        if (action instanceof ExperimentValue) {
            String name = ((ExperimentValue) action).getName();
            // A name that is already present only produces a debug message, with a separate
            // message for TestSpec actions. The labelled block lets the TestSpec case skip the
            // generic message, and the existing entry is then overwritten.
            duplicateCheck:
            {
                if (this.eventsByKey.containsKey(name)) {
                    if (action instanceof TestSpec) {
                        Log2.debugGated(ConfigSyncer.TAG, strings[2] + MessageUtils.displayName(name) + strings[5]);
                        if (!authFail) {
                            break duplicateCheck;
                        }
                    }
                    Log2.debugGated(ConfigSyncer.TAG, strings[6] + MessageUtils.displayName(name) + strings[4]);
                }
            }
            // The last write wins. For a repeated name both the value and its result id are
            // replaced, so the maps keep the most recent action and its record.
            this.eventsByKey.put(name, (ExperimentValue) action);
            this.timestampsByKey.put(name, record.getResultId());
            if (!authFail) {
                return;
            }
        }
        // ActionGroup bundles are appended without any duplicate check, so visiting the same group
        // twice adds its bundle twice.
        if (action instanceof ActionGroup) {
            this.pendingRecords.add(((ActionGroup) action).getBundle());
        }
    }
    /**
     * Supplies the holder whose current record matches(Action3) uses.
     */
    void setActionFilter(RecordHolder sink) {
        this.sink = sink;
    }

    void setConfig(RecorderConfig sdkConfig) {
        this.sdkConfig = sdkConfig;
    }

    private static final String[] strings;
    // Decodes the XOR-obfuscated string table.
    static {
        // Decoded the same way as the other string tables, with its own five-value key cycled by
        // character position.
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] temp = new String[encoded.length];
        for (int str_index = 0; str_index < encoded.length; str_index++) {
            char[] buf = encoded[str_index].toCharArray();
            int index = 0;
            while (index < buf.length) {
                int value;
                switch (index % 5) {
                    case 0:
                        value = 57;
                        break;
                    case 1:
                        value = 96;
                        break;
                    case 2:
                        value = 82;
                        break;
                    case 3:
                        value = 52;
                        break;
                    default:
                        value = 110;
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
