/*
 * Holds the current VariableState and the last accepted incoming version, and changes them only
 * inside synchronized methods. Mutators replace state with a new VariableState instead of editing
 * it, and most of them then publish the resulting checksum through publisher. applyState rejects
 * incoming versions that are not newer and drops local variants whose config ids arrive again.
 * updateState either installs the new collections locally or, when the config reports that no
 * service is installed, serializes them and passes them on through applyRemoteState. Lifecycle
 * calls are forwarded to an EventDispatcher built in the constructor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class VariableStore implements Lifecycle {
    final private EventDispatcher scheduler;
    private Publisher publisher;
    private RemotePublisher remotePublisher;
    private SdkContext settings;
    static final String TAG = VariableStore.class.getSimpleName();
    /**
     * Set under the lock in shutdown; applyState, removeVariable and both double setters return
     * early once it is true, but updateState does not check it.
     */
    private volatile boolean disposed = false;
    VariableState state = new VariableState();
    /**
     * -1 means no incoming state has been accepted yet, so the first applyState with any version
     * of 0 or more passes the checks.
     */
    long lastVersion = -1;

    public VariableStore(Bootstrap bootstrap, SdkContext settings) {
        this.settings = settings;
        scheduler = new EventDispatcher(this, bootstrap, settings);
        scheduler.addHandler(EventDispatcher.CHANGE, new ChangeHandler(this, settings));
        scheduler.addHandler(EventDispatcher.START, new LongSetting(this));
        scheduler.addHandler(EventDispatcher.CHANGE, new RefreshHandler(this, settings));

        // If a lookup throws, the error is only logged and construction still reaches start(),
        // leaving any publisher not yet assigned unset.
        try {
            publisher = new MethodRegistry(this)
                    .register(s(16), MethodLookup.find(VariableStore.class, "", long.class))
                    .register(s(15), MethodLookup.find(VariableStore.class, "", String.class, double.class))
                    .register(s(17), MethodLookup.find(VariableStore.class, "", String.class, double.class))
                    .build(settings.getConfig());
            remotePublisher = new RemoteMethodRegistry(this)
                    .register(s(14), MethodLookup.find(VariableStore.class, "", Map.class))
                    .build(settings.getConfig());
        } catch (NoSuchMethodException e) {
            Log2.errorGated(TAG, s(13), e);
        }

        start();
    }

    @Override
    public long checksum() {
        try {
            // The state map is round-tripped through JsonMapper before checksumming; on a
            // JSONException the error is reported and 0 is returned, so a 0 checksum can mean
            // failure.
            return DataUtils.mapChecksum(JsonMapper.toMap(state.toMap()));
        } catch (JSONException e) {
            Log2.error(TAG, s(18), e);
            settings.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
            return 0;
        }
    }

    @Override
    public void start() {
        scheduler.start();
    }

    @Override
    public void stop() {
        settings.getConfig().requireServiceInstalled();
        scheduler.stop();
    }

    @Override
    public void flush() {
        settings.getConfig().requireServiceInstalled();
        publisher.publish(checksum());
    }

    /**
     * disposed is set before the dispatcher shuts down, so guarded mutators stop taking effect
     * first.
     */
    public synchronized void shutdown() {
        disposed = true;
        scheduler.shutdown();
    }

    protected synchronized VariableState getState() {
        return state;
    }

    protected synchronized long getLastVersion() {
        return lastVersion;
    }

    protected synchronized void applyState(VariableState incomingState) {
        if (disposed) { return; }
        settings.getConfig().requireServiceInstalled();
        // Worked case with lastVersion 5: version 4 is logged as an error and ignored, 5 is warned
        // about and ignored, 6 is accepted, and a negative version throws.
        if (incomingState.getVersion() < 0) {
            throw new IllegalStateException(s(4));
        }
        else if (incomingState.getVersion() < lastVersion) {
            Log2.error(TAG, s(5));
            return;
        }
        else if (incomingState.getVersion() == lastVersion) {
            Log2.warning(TAG, s(3));
            return;
        }
        // The version is recorded before merging, so it counts as accepted even when no local
        // variant is dropped.
        lastVersion = incomingState.getVersion();

        // Collect the config ids of the incoming variants; local variants with these ids are dropped.
        HashSet<Long> deletedVarIds = new HashSet<>();
        for (ConfigSnapshot localVariable: incomingState.getVariants()) {
            deletedVarIds.add(localVariable.config.getId());
        }

        List<ConfigSnapshot> newVariableList = new ArrayList<>();
        // Becomes true when at least one local variant's config id appears among the incoming
        // ones.
        boolean uniqueVariableId = false;
        for (ConfigSnapshot snapshot: state.getVariants()) {
            if (!deletedVarIds.contains(snapshot.config.getId())) {
                newVariableList.add(snapshot);
            }
            else {
                uniqueVariableId = true;
            }
        }
        if (uniqueVariableId) {
            // Only the list is filtered; the by-id map is carried over unchanged, and the local
            // version goes up by one.
            if (state.getVersion() != incomingState.getVersion()) {
                state = new VariableState(state.getVariantsById(), newVariableList, state.getVersion() + 1);
            }
            else {
                if (!newVariableList.equals(state.getVariants())) {
                    long newVersionNumber = state.getVersion();
                    // When the local and incoming versions match, the version is bumped only if
                    // some variants remain; for example, version 3 with every variant dropped
                    // stays at 3.
                    if (!newVariableList.isEmpty()) {
                        newVersionNumber++;
                    }
                    state = new VariableState(state.getVariantsById(), newVariableList, newVersionNumber);
                }
            }
        }

        // Published for every accepted version, whether or not state was rebuilt.
        publisher.publish(checksum());
    }

    protected synchronized void removeVariable(long idToBeDeleted) {
        LogWriter.logKeyValueWithStack(s(7), idToBeDeleted);
        if (disposed) { return; }
        // An unknown id returns without a version bump or a publish; the key is logged before the
        // disposed check, so calls after shutdown are still logged.
        ConfigSnapshot snapshot = state.getVariantsById().get(idToBeDeleted);
        LogWriter.logKeyValue(s(8), snapshot);
        if (snapshot == null) { return; }
        snapshot.flush();
        bumpVersion();
        publisher.publish(s(9), checksum(), idToBeDeleted);
    }

    protected synchronized void setDoubleValue(final String propertyName, final double value) {
        if (disposed) { return; }
        // Each snapshot in the by-id map gets the value, then the version goes up exactly once,
        // even when the map is empty.
        for (ConfigSnapshot snapshot: state.getVariantsById().values()) {
            Log2.verboseGated(TAG, s(0) + snapshot.config.getVariantName() + s(1));
            snapshot.metrics.setDouble(propertyName, value);
        }
        bumpVersion();
        publisher.publish(s(2), checksum(), propertyName, value);
    }

    protected synchronized void setDoubleValueOverride(final String propertyName, final double value) {
        if (disposed) { return; }
        for (ConfigSnapshot snapshot: state.getVariantsById().values()) {
            Log2.verboseGated(TAG, s(11) + snapshot.config.getVariantName() + s(10));
            // Same flow as setDoubleValue, but it writes through setDoubleOverride and uses its
            // own log and publish entries.
            snapshot.metrics.setDoubleOverride(propertyName, value);
        }
        bumpVersion();
        publisher.publish(s(12), checksum(), propertyName, value);
    }

    private synchronized void bumpVersion() {
        // Keeps both collections and adds one to the version, e.g. 7 becomes 8; callers already
        // hold the lock, which Java monitors let them take again.
        state = new VariableState(state.getVariantsById(), state.getVariants(), state.getVersion() + 1);
    }

    protected synchronized void updateState(Map<Long, ConfigSnapshot> configById, List<ConfigSnapshot> configList) {
        // Null arguments fall back to the current collections, so a caller can replace just one of
        // them.
        if (configById == null) { configById = state.getVariantsById(); }
        if (configList == null) { configList = state.getVariants(); }
        if (!settings.getConfig().isServiceInstalled()) {
            try {
                // The state is serialized with version -1, and applyRemoteState then forwards it
                // to remotePublisher, leaving local state untouched.
                applyRemoteState(JsonMapper.toMap(new VariableState(configById, configList, -1).toMap()));
            }
            catch (JSONException e) {
                Log2.warning(TAG, s(6));
                settings.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
            }
            return;
        }
        // The local version goes up by one, independent of lastVersion, and the dispatcher is
        // stopped after the new state is in place.
        long newVersionNumber = state.getVersion() + 1;
        state = new VariableState(configById, configList, newVersionNumber);
        if (settings.getConfig().isServiceInstalled()) {
            scheduler.stop();
        }
    }

    private synchronized void applyRemoteState(Map<Object, Object> remoteState) {
        if (settings.getConfig().isServiceInstalled()) {
            try {
                // The remote map is parsed and fed back into updateState, which takes its
                // installed branch; a parse failure is logged and reported, and nothing changes.
                VariableState varState = VariableState.fromJson(JsonMapper.toJsonObject(remoteState), settings);
                updateState(varState.getVariantsById(), varState.getVariants());
                return;
            }
            catch (JSONException e) {
                Log2.warning(TAG, s(20));
                settings.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
                return;
            }
        }
        // Without an installed service the map is sent as it is.
        remotePublisher.send(s(19), remoteState);
    }

    /**
     * Filled once by the static block below with 21 entries, read only through s(n) with indexes 0
     * to 20.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    // Reverses the positional XOR applied to the string table entries.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            // The mask repeats every five characters; for example, position 7 gives 7 % 5 = 2, so
            // mask 27.
            switch (n % 5) {
                case 0:
                    mask = 45;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 27;
                    break;
                case 3:
                    mask = 78;
                    break;
                default:
                    mask = 93;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Returns the table entry directly; an index outside 0 to 20 throws
     * ArrayIndexOutOfBoundsException.
     */
    static String s(int n) {
        return strings[n];
    }
}
