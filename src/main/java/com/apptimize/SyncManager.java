/*
 * Turns server commands into SDK actions and sends SDK data to the server through one EventQueue.
 * processCommand reads an operation name from each incoming command and routes it to the
 * experiment config, the session restarter, the optional CommandHandler or this class's own send
 * methods; an unmatched name resets the queue. The queue runs only while the manager is unpaused,
 * enabled and not shut down, and every state change goes through onStart or onStop to keep that
 * rule. Events passed to queueEvent wait in a small buffer until a suspend command flushes it and
 * later ones go straight out.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {

	static final String TAG = SyncManager.class.getSimpleName();
    
    public static boolean flagBreak;

    private static final String[] strings;

    static {
        // The table is indexed by position everywhere below, so entries must keep their order;
        // they are decoded once when the class loads.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // Decodes an entry of the XOR-obfuscated string table.
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys chosen by its index mod 5, so index 7 uses the
        // third key and index 10 the first again; an empty entry gives an empty string.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical pooled instance, so equal table entries share one
        // object.
        return new String(chars).intern();
    }

	final EventQueue eventQueue;
	private boolean disabled;
    CommandHandler commandHandler;

    private final ExperimentManager config;
    final String appKey;
    SdkContext userData;
    final String appVersion;
    final String deviceId;

    private final SessionRestarter sessionStore;
    /**
     * Holds events from queueEvent until flushPending drains them; the capacity is 10.
     */
    private final BoundedQueue<JSONObject> pendingEvents = new BoundedQueue<JSONObject>(10);
    private boolean suspended = false;
    /**
     * Starts true, so the queue stays stopped until setPaused(false) is called.
     */
    private boolean paused = true;
    private boolean shutdownRequested = false;

    /**
     * The event queue and the config change listener both get a reference to this manager, so
     * queue and config callbacks reach it from then on.
     */
    public SyncManager(String appKey, String deviceId, String appVersion, String persistenceRoot, ConnectionSettings connectionSettings, ExperimentManager config, SessionRestarter sessionStore, SdkContext userData, boolean disabled) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.appVersion = appVersion;

        this.eventQueue = new EventQueue(persistenceRoot, connectionSettings, new EventQueueListener(this), userData);
        this.config = config;
        this.sessionStore = sessionStore;
        this.userData = userData;
        this.disabled = disabled;

        config.addChangeListener(new ConfigListener(this));
    }

    public synchronized void resume() {
        // Same three guards as onStart: the queue starts only when not shut down, not disabled and
        // not paused.
        if(shutdownRequested)
            return;
        if(disabled)
            return;
        if(paused)
            return;
        eventQueue.start();
    }

    private synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    private synchronized boolean isSuspended() {
        return suspended;
    }

    public void registerLifecycle(LifecycleObserver observable) {
        observable.addListener(new LifecycleCallback(this));
    }

    public void setCommandHandler(CommandHandler handler) {
        this.commandHandler = handler;
    }

    /**
     * Unlike setDisabled this does not skip an unchanged value, so setPaused(true) twice stops the
     * queue twice.
     */
    synchronized void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            onStop();
        } else {
            onStart();
        }
    }

    /**
     * Sets the disabled state. Disabling stops the event queue.
     *
     * @param disabled
     *            SDK disabled state
     */
    public synchronized void setDisabled(boolean disabled) {
        // Returns early on an unchanged value, so a repeat call neither stops nor restarts the
        // queue.
        if (this.disabled == disabled) {
            return;
        }

        this.disabled = disabled;
        if (disabled) {
            onStop();
        } else {
            onStart();
        }
    }

    public synchronized void shutdown() {
        // The flag is never cleared, so once it is set resume and onStart return early and the
        // queue stays stopped.
        shutdownRequested = true;
        onStop();
    }

    /**
     * Not synchronized itself; every caller shown holds this manager's lock.
     */
    private void onStop() {
        eventQueue.stop();
    }

    private synchronized void onStart() {
        if(shutdownRequested)
            return;
        if(disabled)
            return;
        if (paused)
            return;
        eventQueue.start();
    }

    public void processCommand(JSONObject object, SdkContext userData) {
        // The operation name picks the branch below; entries are compared in order and the first
        // match wins.
        final String op = object.optString(strings[48]);
        if (op == null) {
            Log2.error(TAG, strings[23]);
            // A command without an operation resets the queue and is otherwise ignored.
            eventQueue.reset();
            return;
        }

        if (op.equals(strings[34])) {
            config.refreshExperimentsFromServer();
            if (commandHandler != null) {
                commandHandler.onUpdated();
            }
        } else if (op.equals(strings[29])) {
            logMessage(object);
        }
        else if (op.equals(strings[40])) {
            rejectCommand(object);
        }
        else if (op.equals(strings[45])) {
            refreshConfig();
        }
        else if (op.equals(strings[33]))
        {
            // nothing to do for this command.
        }
        else if (op.equals(strings[22])) {
            sessionStore.restart();
        }
        else if (op.equals(strings[30])) {
            // Handler-backed commands log a warning and are dropped when no CommandHandler has
            // been set.
            if(commandHandler == null) {
                Log2.warning(TAG, strings[46]);
            } else {
                commandHandler.fetch(object);
            }
        }
        else if (op.equals(strings[37])) {
            if(commandHandler == null) {
                Log2.warning(TAG, strings[27]);
            } else {
                commandHandler.load(object);
            }
        }
        else if (op.equals(strings[26])) {
            if (commandHandler == null) {
                Log2.warning(TAG, strings[51]);
            } else {
                commandHandler.apply(object);
            }
        }
        else if (op.equals(strings[18])) {
            if(commandHandler == null) {
                Log2.warning(TAG, strings[50]);
            } else {
                commandHandler.update(object);
            }

        }
        else if (op.equals(strings[25])) {
            if(commandHandler == null) {
                Log2.warning(TAG, strings[47]);
            } else {
                commandHandler.sync(object);
                // After a sync the handler is also told that data changed, as with the experiment
                // refresh above.
                commandHandler.onUpdated();
            }
        }
        else if (op.equals(strings[32])) {
            // Suspending first makes later queueEvent calls send at once; the result buffer and
            // then the pending events are flushed.
            setSuspended(true);
            ResultBuffer.flush();
            flushPending();
        }
        else if (op.equals(strings[24]))
        {
            if(commandHandler == null) {
                Log2.warning(TAG, strings[35]);
            } else {
                commandHandler.activate(object);
            }
        } else if(op.equals(strings[20])) {
            try {
                // getJSONObject throws JSONException when the nested object is missing, which is
                // logged below and nothing is recorded or sent.
                Experiment experimentInfo = Experiment.fromJson(object.getJSONObject(strings[42]), userData);
                config.recordConversion(experimentInfo);
                sendResults(experimentInfo.collectOverrides(), new ConfigSnapshot2(config.getDataStore(), config.getAttributes(), config.getUserData(), config.getFeatureFlags(), config.getSessionHistory(), config.getTestTags(), SdkConstants.DEFAULT_SOURCE, -1));
            } catch (ConditionException e) {
                Log2.warning(TAG, strings[41], e);
            } catch (JSONException e) {
                Log2.warning(TAG, strings[28], e);
            }
        } else if (op.equals(strings[19])) {
            sendTags();
        } else if (op.equals(strings[36])) {
            // optInt yields 0 for a missing field, so only a code of exactly 8 shuts down; any
            // other code is logged and the queue reset.
            if (object.optInt(strings[39]) == 8) {
                shutdown();

                String userId="";
                // The identifier is appended to the log message only when it differs from the
                // table entry.
                if (!strings[49].equals(eventQueue.getIdentifier())) {
                    userId = strings[44] + eventQueue.getIdentifier();
                }

                Log2.info(TAG, strings[43] + userId + strings[31]);
                return;
            } else {
                Log2.warning(TAG, strings[38] + object);
                eventQueue.reset();
                return;
            }
        } else {
            Log2.warning(TAG, strings[21] + object);
            eventQueue.reset();
        }
    }

    public boolean isQueueIdle() {
        return eventQueue.isIdle();
    }

    /**
     * Wraps the given object in a request and sends it to the event queue.
     * @param object command message JSONObject
     */
    public void sendEvent(JSONObject object) {
        // Each event is wrapped in an envelope with a fixed type field and the payload under a
        // second key; on JSONException it is logged and dropped.
        final JSONObject request = new JSONObject();
        try {
            request.put(strings[58], strings[57]);
            request.put(strings[60], object);
            eventQueue.send(request);
        } catch (JSONException e) {
            Log2.error(TAG, strings[59], e);
        }
    }

    public void queueEvent(JSONObject object) {
        // While suspended events go straight out; otherwise they wait in pendingEvents for the
        // next flush.
        if(isSuspended()) {
            sendEvent(object);
        } else {
            pendingEvents.add(object);
        }
    }

    private void flushPending() {
        // drain empties the buffer, so each pending event is sent once.
        for (JSONObject o : pendingEvents.drain()) {
            sendEvent(o);
        }
    }

    public void logMessage(JSONObject object) {
        try {
            // getString throws when the field is absent, so a message without it only logs an
            // error.
            String message = object.getString(strings[15]);
            Log2.info(TAG, strings[16] + message);
        } catch (JSONException jse) {
            Log2.error(TAG, strings[17], jse);
        }
    }

    private void rejectCommand(JSONObject object) {
        // The exception is not caught in processCommand and reaches its caller.
        throw new UnsupportedOperationException(strings[14]);
    }

    private void refreshConfig() {
        config.refreshExperimentsFromServer();
    }

    /**
     * Convert apptimize variant to json and send it
     */
    public void sendVariant(String variantName, VariantType variantType, Map<String, Object> variables) {
        try {
            // inside function create json object to serialize
            JSONObject object = new JSONObject();
            object.put(strings[6], strings[4]);
            object.put(strings[9], variantName);
            // The variant type goes out as its key, not as the enum itself.
            object.put(strings[5], variantType.getKey());

            // make json map of variables
            JSONObject variablesObject = new JSONObject(variables);
            object.put(strings[7], variablesObject);

            // add to event queue
            sendEvent(object);
        } catch (JSONException e) {
            Log2.error(TAG, strings[8]);
        }
    }

    public void sendUserId(String userID) {
        try {
            // inside function create json object to serialize
            JSONObject object = new JSONObject();
            object.put(strings[64], strings[62]);
            object.put(strings[63], userID);

            // Goes through queueEvent, so the user id waits in the buffer unless the manager is
            // suspended.
            queueEvent(object);
        } catch (JSONException e) {
            Log2.error(TAG, strings[61]);
        }
    }

    public void sendCurrentTime(long millis) {
        try {
            JSONObject object = new JSONObject();
            object.put(strings[55], strings[54]);
            object.put(strings[56], millis);

            queueEvent(object);

            // Written only after queueing succeeded; a JSONException skips it.
            LogWriter.logMessage(strings[52]);
        } catch (JSONException e) {
            Log2.error(TAG, strings[53]);
        }
    }

    public void sendResults(List<Reportable> activeResults, ConfigSnapshot2 configSnapshot) {
        try {
            // inside function create json object to serialize
            JSONObject object = new JSONObject();
            object.put(strings[11], strings[13]);

            JSONArray results = new JSONArray();
            for (Reportable reportable : activeResults) {
                // skip results without an id
                Long resultId = reportable.getResultId();
                // With three reportables, one without an id, the array holds two entries; a list
                // with no ids still sends an empty array.
                if (resultId == null) {
                    continue;
                }
                
                // Each entry gets this manager and the shared snapshot, so all results in one
                // event use the same config state.
                VariantJson json = new VariantJson(this, resultId, reportable, configSnapshot);
                results.put(json);
            }
            object.put(strings[10], results);

            sendEvent(object);

        } catch (JSONException je) {
            Log2.error(TAG, strings[12]);
        }
    }

    public void sendTags() {
        try {
            // inside function create json object to serialize
            JSONObject object = new JSONObject();
            object.put(strings[66], strings[68]);

            JSONArray tags = new JSONArray();
            // Only the tag names are sent; their map values are ignored.
            for(String tag : config.getTestTags().keySet()){
                tags.put(tag);
            }
            object.put(strings[67], tags);

            // add to event queue
            eventQueue.send(object);
        } catch (JSONException je) {
            Log2.error(TAG, strings[65]);
        }
    }

    public void sendVariables() {
        try {
            // inside function create json object to serialize
            JSONObject object = new JSONObject();
            object.put(strings[3], strings[0]);

            // add list of variables
            JSONArray variableArray = new JSONArray();

            // Each registry value is a list of variables, which the loop flattens into one array.
            Iterator it = VariableRegistry.getAll().values().iterator();
            while (it.hasNext()) {
                List<ApptimizeVar> variableList = (List<ApptimizeVar>) it.next();
                
                for (ApptimizeVar variable : variableList) {
                    // Type and default value are read through VariableAccessor and passed with the
                    // variable and this manager into each JSON entry.
                    String type = VariableAccessor.getType(variable);
                    Object defaultValue = VariableAccessor.getDefaultValue(variable);
                    VariableJson json = new VariableJson(this, variable, type, defaultValue);
                    variableArray.put(json);
                }
            }
            object.put(strings[2], variableArray);

            // add to event queue
            eventQueue.send(object);
        } catch (JSONException je) {
            Log2.error(TAG, strings[1]);
        }
    }

}
