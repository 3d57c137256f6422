package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class manages a group of process state machines and notifies
 * them about other processes' actions via Android IPC.
 */
class ServiceMessenger extends MessageBridge {

    static final String TAG = ServiceMessenger.class.getSimpleName();
    private LooperThread handlerThread;
    private boolean stopped;

    /** Registered pids. Those whose process is no longer running are removed. */
    private Set<Integer> pids = new HashSet<>();
    /** The IPC Messenger for each pid. */
    private Map<Integer, Messenger> clients = new HashMap<>();
    /** The latest broadcast data for each key, replayed to newly registered clients. */
    private Map<String, Bundle> pendingBundles = new HashMap<>();
    private final Context context;
    private Messenger messenger = null;
    final ErrorReporter reporter;
    private final TaskExecutor dispatcher = new TaskExecutor(BackgroundExecutors.WORKER);
    private final int myPid;
    final ApptimizeManager store;

    public ServiceMessenger(ApptimizeManager store, Context context, ErrorReporter reporter) {
        stopped = false;
        this.store = store;
        this.context = context;
        this.reporter = reporter;
        myPid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            handlerThread = LooperThread.create();
            messenger = new Messenger(new ClientMessageHandler(this, handlerThread.getLooper()));
        }
        return messenger;
    }

    private Map<String, Set<Integer>> pidsByKey = new HashMap<>();
    private int focusedPid = 0;

    /**
     * Returns the set of pids recorded for the given key, creating it if needed.
     */
    private Set<Integer> pidsFor(String handlerName) {
        if (!pidsByKey.containsKey(handlerName)) {
            pidsByKey.put(handlerName, new HashSet<Integer>());
        }
        return pidsByKey.get(handlerName);
    }

    /**
     * Log IPC failures but otherwise proceed. Retryable failures are tried up to three times.
     */
    private void sendSafely(Messenger client, Message message) {
        boolean retry = true;
        for (int i = 0; retry && i < 3; ++i) {
            retry = false;
            try {
                client.send(Message.obtain(message));
            } catch (RemoteException rEx) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                        && ExceptionTypes.retryable.isAssignableFrom(rEx.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        // Retry anyway.
                    }
                } else {
                    Log2.errorGated(TAG, keys[6], rEx);
                }
            }
        }
    }

    /**
     * Record a new client process.  Share all of this machine's stored changes with
     * the newcomer, or tell it that this service has stopped.
     */
    public void handleRegister(Message message) {
        int pid = message.getData().getInt(keys[7]);
        pids.add(pid);
        clients.put(pid, message.replyTo);
        Message reply = Message.obtain();
        reply.what = 4;
        sendSafely(message.replyTo, reply);

        if (stopped) {
            reply = Message.obtain();
            reply.what = 5;
            sendSafely(message.replyTo, reply);
            return;
        }

        for (Map.Entry<String, Bundle> o : pendingBundles.entrySet()) {
            reply = Message.obtain();
            reply.what = 2;
            reply.setData(o.getValue());
            sendSafely(message.replyTo, reply);
        }
    }

    /**
     * Record the sender of a sync message.  If it came from another process, apply it
     * and report a checksum mismatch when this is the first sender for the tag.
     */
    @Override
    public void handleSync(Message message) {
        Bundle o = message.getData();
        String tag = o.getString(keys[4]);
        String handlerName = o.getString(keys[3]);
        long checksum = o.getLong(keys[2]);
        Object[] args = (Object[]) o.getSerializable(keys[5]);
        Publisher handler = store.getHandler(tag);
        int pid = o.getInt(keys[1]);
        pidsFor(tag).add(pid);
        if (pid == myPid) {
            // Only check if it was from elsewhere
        } else {
            long calculatedChecksum = handler.invoke(handlerName, args);
            if (pidsFor(tag).size() == 1 && checksum != calculatedChecksum) {
                pidsFor(tag).add(myPid);
                Log2.warning(TAG, String.format(
                        keys[0],
                        handlerName, tag, Arrays.toString(args),
                        checksum, calculatedChecksum));
                dispatcher.execute(
                        new ChecksumMismatchTask(reporter, tag, handlerName, args, checksum, calculatedChecksum));
            }
        }
        handler.getTarget().stop();
        handler.getTarget().flush();
    }

    /**
     * Broadcast the notification to all clients, and save it in case some other
     * client comes alive later.
     */
    @Override
    public void broadcast(Message message) {
        Message copy = Message.obtain(message);
        copy.what = 2;
        pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> messenger : clients.entrySet()) {
            sendSafely(messenger.getValue(), copy);
        }
        Bundle o = message.getData();
        String logName = o.getString(keys[12]);
        String tag = o.getString(keys[13]);
        String key = tag + "" + logName;
        pendingBundles.put(key, o);
    }

    /**
     * Record the fact that another client is focused.
     */
    final void handleFocus(Message message) {
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;
        if (focusedPid == message.arg1 ||
                focusedPid == 0) {
            focusedPid = message.arg1;
            reply.arg1 = 1;
        }

        sendSafely(message.replyTo, reply);
    }

    /**
     * Remove a client from the focus.  This will allow another client, possibly this
     * one, to take the focus the next time it asks.
     */
    final void handleUnfocus(Message message) {
        if (focusedPid == message.arg1) {
            focusedPid = 0;
        }
    }

    /**
     * Tell all of the clients, once, that this service has stopped.
     */
    final void notifyStopped() {
        if (!stopped) {
            stopped = true;
            Message message = Message.obtain();
            message.what = 5;
            for (Map.Entry<Integer, Messenger> client : clients.entrySet()) {
                sendSafely(client.getValue(), message);
            }
        }
    }

    /**
     * Get the list of running app processes, or null (after logging a warning) if it
     * is unavailable.
     */
    private List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
        ActivityManager activityManager
                = (ActivityManager) context.getSystemService(keys[10]);
        List<ActivityManager.RunningAppProcessInfo> procList
                = activityManager.getRunningAppProcesses();
        if (procList == null) {
            Log2.warning(TAG, keys[11]);
        }
        return procList;
    }

    /**
     * Find out which processes are still alive and then forget about any others.
     * Nothing is forgotten when the process list is unavailable.
     */
    private void pruneDeadProcesses() {
        List<ActivityManager.RunningAppProcessInfo> procList = getRunningProcesses();
        if (procList == null) {
            return;
        }

        Set<Integer> okPids = new HashSet<>();
        for (ActivityManager.RunningAppProcessInfo running : procList) {
            okPids.add(running.pid);
        }
        for (Iterator<Integer> it = pids.iterator(); it.hasNext(); ) {
            Integer pid = it.next();
            if (!okPids.contains(pid)) {
                it.remove();
                clients.remove(pid);
            }
        }
    }

    /**
     * Whether the given pid is the only one recorded for the tag.
     */
    private boolean isOnlySender(int pid, String tag) {
        return pidsFor(tag).size() == 1 && pidsFor(tag).contains(pid);
    }

    /**
     * Notify every other client of a change, skipping this process and a client that is
     * the only recorded sender for the tag, then forget the recorded senders.
     */
    @Override
    public void notifyChanged(String tag, long checksum) {
        pruneDeadProcesses();
        Bundle bundle = new Bundle();
        bundle.putString(keys[9], tag);
        bundle.putLong(keys[8], checksum);
        Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);
        for (Map.Entry<Integer, Messenger> client : clients.entrySet()) {
            if (client.getKey().equals(myPid) || isOnlySender(client.getKey(), tag)) {
                continue;
            }
            sendSafely(client.getValue(), message);
        }
        pidsFor(tag).clear();
    }

    private static final String keys[] = new String[] {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
    };
}
