/*
 * Coordinates a storage object, a message channel, an event connection and a table of action
 * handlers. The constructor installs in-memory storage and default channel and connection objects,
 * and initialize(Context) replaces all three with file-backed and service-backed ones once an
 * Application context is supplied. Event, message and timing calls are forwarded to whichever
 * connection or channel is current at the time, so calls made before initialize reach the
 * defaults. Whether this process is the service process is computed once and cached in static
 * fields shared by every instance.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ApptimizeManager {

    private ErrorReporter errorReporter;
    private Map<String, Publisher> handlers;
    private BaseRecorder connection;
    private MessageBridge messenger;
    private Storage storage;
    private Context context;

    private boolean initialized = false;
    private boolean started = false;

    /**
     * Static, so the process check runs at most once per process; serviceChecked guards
     * serviceInstalled.
     */
    private static boolean serviceInstalled = false;
    private static boolean serviceChecked = false;

    public static int activeCount = 0;

    public ApptimizeManager(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
        storage = new MemoryStorage();
        handlers = new HashMap<>();
        connection = new EventRecorder2(this);
        messenger = new MessengerChannel();

    }

    /**
     * HashMap.put overwrites, so a second registration for the same action replaces the first
     * handler.
     */
    public void registerHandler(String action, Publisher handler) {
        handlers.put(action, handler);
    }

    public void initialize(Context context) {
        // Any other Context type throws before any field is changed.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException(lookupStrings[2]);
        }

        this.context = context;

        storage = new FileStorage(new File(context.getFilesDir(), lookupStrings[3]));

        // Must be set before the service check below: isServiceInstalled returns true without
        // checking while initialized is false, so moving this line later would always pick
        // ServiceMessenger.
        initialized = true;

        messenger = isServiceInstalled()
                ? new ServiceMessenger(this, context, errorReporter)
                : new MessengerChannel();
        // The connection is replaced whether or not the service check passed, and connect() is
        // called on the new object right away.
        connection = new ServiceMessenger2(this, context, errorReporter);
        connection.connect();
    }

    public Messenger getMessenger() {
        if (initialized) {
            return messenger.getMessenger();
        } else {
            return null;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isServiceInstalled() {
        // Before initialize there is no context to query, so the service is assumed to be
        // installed.
        if (!initialized) {
            return true;
        }

        if (!serviceChecked) {
            String serviceProcessName = UserIdentity.getServiceProcessName(context, ApptimizeService.class.getName());
            String currentProcessName = UserIdentity.getCurrentProcessName(context);

            // Installed means the process declared for the service class has the same name as the
            // running process. If either lookup throws, serviceChecked stays false and the check
            // is retried on the next call.
            serviceInstalled = serviceProcessName.equals(currentProcessName);

            serviceChecked = true;
        }

        return serviceInstalled;
    }

    public void requireServiceInstalled() {
        // A mismatch is logged and reported but not thrown, so the caller carries on.
        if (!isServiceInstalled()) {
            Log2.error(logTag, lookupStrings[0], new Exception());
            errorReporter.report(ErrorCode.SERVICE_PROCESS_MISMATCH, new Exception());
        }
    }

    public void runExclusive(Counter task) {
        try {
            // release runs in finally, so storage is released even if the task throws. An
            // IOException from acquiring, running or releasing is logged and reported, not
            // rethrown; if acquire itself fails, release is not called.
            storage.acquire();
            try {
                task.run();
            } finally {
                storage.release();
            }
        } catch (IOException e) {
            Log2.error(logTag, lookupStrings[1], e);
            errorReporter.report(ErrorCode.STORAGE_LOCK_FAILED, e);
        }
    }

    public void recordTimedEvent(String name, String method, long checksum, Object[] args) {
        // Goes to the connection's trackError, while recordEvent below uses trackEvent.
        connection.trackError(name, method, checksum, args);
    }

    public void recordEvent(String name, String method, long checksum, Object[] args) {
        connection.trackEvent(name, method, checksum, args);
    }

    void handleServiceMessage(Message message) {
        // Service-side messages go to handleSync; handleMessage below broadcasts through the same
        // channel instead.
        messenger.handleSync(message);
    }

    public void handleMessage(Message message) {
        messenger.broadcast(message);
    }

    public void recordElapsed(String actionName, long elapsed) {
        // Dropped without notice before initialize.
        if (initialized) {
            messenger.notifyChanged(actionName, elapsed);
        }
    }

    public void sendRequest(final Callback callback) {
        connection.setListener(callback);
    }

    public void pauseService() {
        connection.flush();
    }

    public void resumeService() {
        connection.requestFlush();
    }

    public int getState() {
        return connection.getPid();
    }

    private static final String logTag = ApptimizeManager.class.getSimpleName();

    Publisher getHandler(String action) {
        return handlers.get(action);
    }

    public void start() {
        // The started flag makes close() on the connection run at most once per manager, however
        // often start is called.
        if (!started) {
            started = true;
            connection.close();
        }
    }

    // Reverses the XOR obfuscation applied to string constants
    private static String decode(String value) {
        // Each character is XORed with a key picked by its index modulo 5, so index 7 uses the
        // third key, 12. Running the function twice returns the input, and the result is interned.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Built once at class load; these entries supply the log messages, the exception message and
     * the storage file name used above.
     */
    private static final String lookupStrings[] = new String[]{decode(""), decode(""), decode(""), decode("")};
}
