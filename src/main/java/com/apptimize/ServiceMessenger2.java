/*
 * Sends tracking, flush and shutdown messages from this process to ApptimizeService over an
 * Android Messenger, binding lazily through connect, and handles version checks and mismatches
 * that arrive on replyTo. Sends queue task objects on a single-thread executor, so they run one at
 * a time, in order, off the caller's thread. The ready latch gates sends until sendPing delivers a
 * ping. After a dead binder, reset clears the remote and the bound flag so that the next send
 * rebinds. When the host reports the service installed, tracking messages go straight to the host
 * instead.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceMessenger2 extends BaseRecorder {
    final static String TAG = ServiceMessenger2.class.getSimpleName();
    final ErrorReporter reporter;
    /**
     * This process's id, cached at construction and put into pings and tracking bundles.
     */
    private final int pid;
    private final LooperThread handlerThread;
    final ApptimizeManager host;
    Callback listener = null;
    Messenger remote = null;
    /**
     * Set under the lock before bindService, so concurrent connect calls bind only once; reset
     * clears it.
     */
    private boolean bound = false;
    /**
     * Lets close queue the shutdown message only on its first call.
     */
    boolean stopped = false;
    /**
     * sendPing opens this latch once a ping is sent, and sendWithRetry waits on it; reset swaps in
     * a fresh, closed latch.
     */
    private CountDownLatch ready = new CountDownLatch(1);
    final Context context;
    /**
     * Its handler runs on handlerThread's looper, and it is attached to pings and flush requests
     * so that replies arrive there.
     */
    private Messenger replyTo;
    final TaskExecutor executor = new TaskExecutor(Executors.newSingleThreadExecutor());
    /**
     * Holds at most one scheduled ResyncTask per handler name, so a newer mismatch cancels the
     * older pending one.
     */
    private Map<String, Future> pendingChecks = new HashMap<String, Future>();
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes an obfuscated literal with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Runs after a DeadObjectException: the new latch makes later sends wait for a fresh ping, and
     * clearing bound lets connect bind again.
     */
    public void reset() {
        remote = null;
        ready = new CountDownLatch(1);
        synchronized (this) {
            bound = false;
        }
    }

    public ServiceMessenger2(ApptimizeManager host, Context context, ErrorReporter reporter) {
        this.host = host;
        this.context = context;
        this.reporter = reporter;
        pid = android.os.Process.myPid();
        handlerThread = LooperThread.create();
        replyTo = new Messenger(new ServiceMessageHandler(this, handlerThread.getLooper()));
    }

    @Override
    public int getPid() {
        return pid;
    }

    private ServiceConnection connection = new MessengerConnection(this);

    @Override
    public void connect() {
        synchronized (this) {
            if (bound) {
                return;
            }
            bound = true;
        }
        // BIND_AUTO_CREATE starts the service if it is not already running.
        context.bindService(new Intent(context, ApptimizeService.class), connection, Context.BIND_AUTO_CREATE);
    }

    private void awaitBound() throws InterruptedException {
        // connect returns at once when already bound, so repeat calls only wait on the latch; an
        // interrupt is thrown to the caller.
        connect();
        ready.await();
    }

    final void sendPing() {
        Bundle bundle = new Bundle();
        bundle.putInt(STRINGS[20], pid);

        Message message = Message.obtain();
        // The what codes used in this class are 1 event, 2 ping, 3 error, 4 flush request, 5 flush
        // and 6 close.
        message.what = 2;
        message.replyTo = replyTo;
        message.setData(bundle);

        boolean tryAgain = true;
        // Makes up to three attempts; only a retryable RemoteException on API 15+ leads to another
        // try after a 30 ms pause, and any other failure is logged and ends the loop.
        for (int i = 0; tryAgain && i < 3; ++i) {
            tryAgain = false;
            try {
                remote.send(message);
                // Counting down after a successful send releases every thread blocked in
                // awaitBound.
                ready.countDown();
            } catch (RemoteException ex) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (ExceptionTypes.retryable.isAssignableFrom(ex.getClass()))) {
                    tryAgain = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException iex) {
                        // an interrupt only shortens the pause before the next attempt
                    }
                } else {
                    Log2.errorGated(TAG, STRINGS[21], ex);
                }
            }
        }
    }

    final void onIdle() {}

    void sendWithRetry(Message message) {
        boolean tryAgain = true;
        // Uses the same three-attempt loop as sendPing, but a dead binder triggers reset, so the
        // next attempt rebinds and waits for a new ping; an interrupt while waiting is logged and
        // that attempt sends nothing.
        for (int i = 0; tryAgain && i < 3; ++i) {
            tryAgain = false;
            try {
                awaitBound();
                remote.send(message);
            } catch (DeadObjectException ex) {
                reset();
                tryAgain = true;
            } catch (RemoteException ex) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (ExceptionTypes.retryable.isAssignableFrom(ex.getClass()))) {
                    tryAgain = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException iex) {
                        // an interrupt only shortens the pause before the next attempt
                    }
                } else {
                    Log2.errorGated(TAG, STRINGS[12], ex);
                }
            } catch (InterruptedException ex) {
                Log2.errorGated(TAG, STRINGS[11], ex);
            }
        }
    }

    @Override
    public void trackEvent(String name, String userID, long timeStamp,
        Object[] customFields) {
        Serializables.assertSerializable(customFields);

        Bundle b = new Bundle();
        b.putString(STRINGS[2], name);
        b.putString(STRINGS[4], userID);
        b.putLong(STRINGS[3], timeStamp);
        b.putInt(STRINGS[1], pid);
        b.putSerializable(STRINGS[0], customFields);

        final Message message = Message.obtain();
        message.what = 1;
        message.setData(b);

        // When the host reports the service installed, the message goes straight to the host and
        // never reaches the executor.
        if (host.isServiceInstalled()) {
            host.handleServiceMessage(message);
            return;
        }
        // Otherwise it is queued on the single-thread executor, which keeps events in call order.
        executor.execute(new MessageForwardTask(this, message));
    }

    @Override
    public void trackError(String name, String userID, long timeStamp,
        Object[] customFields) {
        Serializables.assertSerializable(customFields);

        Bundle b = new Bundle();
        b.putString(STRINGS[13], name);
        b.putString(STRINGS[17], userID);
        b.putLong(STRINGS[16], timeStamp);
        b.putInt(STRINGS[15], pid);
        b.putSerializable(STRINGS[14], customFields);

        final Message message = Message.obtain();
        message.what = 3;
        message.setData(b);

        if (host.isServiceInstalled()) {
            host.handleMessage(message);
            return;
        }
        executor.execute(new MessageForwardTask(this, message));
    }

    @Override
    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public void requestFlush() {
        Message message = Message.obtain();
        message.what = 4;
        message.arg1 = android.os.Process.myPid();
        // replyTo lets the service answer this request through the local handler.
        message.replyTo = replyTo;

        executor.execute(new MessageForwardTask(this, message));
    }

    @Override
    public void flush() {
        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = android.os.Process.myPid();
        // Unlike requestFlush, this uses MessageReplayTask and sets no replyTo.
        executor.execute(new MessageReplayTask(this, message));
    }

    @Override
    public void close() {
        if (!stopped) {
            // Set before queuing, so a second close sends nothing.
            stopped = true;

            Message message = Message.obtain();
            message.what = 6;
            executor.execute(new MessageHandlerTask(this, message));
        }
    }

    final void handleScheduledCheck(Message msg) {
        Bundle data = msg.getData();
        String uniqueName = data.getString(STRINGS[19]);
        long approximateVersionNumber = data.getLong(STRINGS[18]);
        Lifecycle handler = host.getHandler(uniqueName).getTarget();
        // Locking the handler keeps start, the checksum read and this name's pendingChecks update
        // together against other checks on the same handler.
        synchronized (handler) {
            handler.start();
            long currentVersionNumber = handler.checksum();
            if (approximateVersionNumber != currentVersionNumber) {
                // versions differ: replace any pending check with one that runs in 2 seconds
                Future future = pendingChecks.get(uniqueName);

                if (future != null) {
                    // cancel(false) lets a task that has already started run to completion.
                    future.cancel(false);
                }

                pendingChecks.put(uniqueName, BackgroundExecutors.scheduler.schedule(new ResyncTask(this, uniqueName, approximateVersionNumber, currentVersionNumber), 2000L, TimeUnit.MILLISECONDS));
            } else {
                // The versions agree; for example, remote 7 and local 7 cancel a resync left by an
                // earlier 5-versus-7 mismatch and drop its entry.
                Future future = pendingChecks.get(uniqueName);

                if (future != null) {
                    future.cancel(false);
                    pendingChecks.remove(uniqueName);
                }
            }
        }
    }

    final void handleMismatch(Message msg) {
        Bundle data = msg.getData();
        String fullName = data.getString(STRINGS[7]);
        String methodName = data.getString(STRINGS[10]);
        long receivedVersionNumber = data.getLong(STRINGS[6]);
        Object[] receivedArgs = (Object[])data.getSerializable(STRINGS[5]);
        // Replays the named method with the received arguments on the local handler and takes the
        // version number it returns.
        long newVersionNumber = host.getHandler(fullName).invoke(methodName, receivedArgs);
        // A different result means local and remote state diverged; calls to the method named by
        // STRINGS[9] are exempt from this check.
        if ((receivedVersionNumber != newVersionNumber) && !methodName.equals(STRINGS[9])) {
            Log2.warning(TAG, String.format(STRINGS[8], methodName, fullName, Arrays.toString(receivedArgs), receivedVersionNumber, newVersionNumber));
            // The report runs on the executor rather than on the calling thread.
            executor.execute(new ChecksumMismatchTask(reporter, fullName, methodName, receivedArgs, receivedVersionNumber, newVersionNumber));
        }
    }
}
