/*
 * Runs a framed JSON channel over a plain TCP socket. start launches a ChannelReadTask on the
 * shared background executor, and that task's body is read: it connects, publishes the socket,
 * tells the listener, then reads frames until an error. Sends go through a single-thread executor,
 * so frames are written one at a time and in order. The reader field names the one task that owns
 * the current connection. stop and reset clear or replace it, and a task that finds itself
 * replaced closes its own socket without reporting.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncManager's live channel to the SDK's dashboard: a socket that carries JSON messages both ways,
 * each in a frame of a 4-byte length and its UTF-8 text. start() connects on a background thread and
 * hands each message received to the listener; stop() closes the socket.
 */
class EventQueue {
    static final String TAG = EventQueue.class.getSimpleName();
    final Object lock = new Object();
    final EventQueueListener listener;
    volatile Socket socket;
    private final String root;
    private final ConnectionSettings settings;
    private final SdkContext context;
    /**
     * There is at most one write thread, and the unbounded queue keeps every send in the order it
     * was submitted.
     */
    private final ThreadPoolExecutor writes =
            new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private ChannelReadTask reader;

    EventQueue(String root, ConnectionSettings settings, EventQueueListener listener, SdkContext context) {
        this.root = root;
        this.settings = settings;
        this.listener = listener;
        this.context = context;
        // Lets the single write thread exit after one idle second, so an unused queue holds no
        // thread.
        writes.allowCoreThreadTimeOut(true);
    }

    synchronized void start() {
        // Only one reader runs at a time; calling start while one is running does nothing.
        if (reader == null) {
            reader = new ChannelReadTask(this);
            BackgroundExecutors.executor.execute(reader);
        }
    }

    synchronized void stop() {
        // Clearing reader before the close marks the running task as replaced. When its blocking
        // read then fails, it neither reports the error nor tears down a second time.
        reader = null;
        new SocketCloseTask(this).run();
    }

    void reset() {
        // reset is not synchronized as a whole, so another thread's start or stop can run between
        // these two calls.
        stop();
        start();
    }

    void send(JSONObject message) {
        byte[] text = message.toString().getBytes(StandardCharsets.UTF_8);
        // Each frame is a 4-byte big-endian byte count followed by the UTF-8 bytes. For example,
        // {} is 2 bytes, sent as 00 00 00 02 and then the two braces.
        writes.execute(new FrameWriteTask(this, ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text).array()));
    }

    boolean isIdle() {
        // True when no frame waits in the queue and none is being written. getActiveCount is only
        // approximate.
        return writes.getQueue().isEmpty() && writes.getActiveCount() == 0;
    }

    String getIdentifier() {
        return root;
    }

    /** The body of a read task: connects, then reads frames until the socket closes. */
    void read(ChannelReadTask task) {
        Socket connection = null;
        try {
            connection = new Socket(settings.host, settings.port);
            // The check and the publish happen under the same lock as start and stop. A stop that
            // came during the slow connect is seen here, and the new socket is closed instead of
            // published.
            synchronized (this) {
                if (reader != task) {
                    connection.close();
                    return;
                }
                socket = connection;
            }
            listener.onOpen();
            DataInputStream in = new DataInputStream(connection.getInputStream());
            while (true) {
                // readInt and readFully block until their bytes arrive. They throw EOFException,
                // an IOException, when the peer closes, which ends the loop.
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                listener.onMessage(new JSONObject(new String(frame, StandardCharsets.UTF_8)), context);
            }
        } catch (IOException | JSONException e) {
            // An error in a task that was replaced is expected from the close and is not reported.
            if (reader == task) {
                listener.onError(e);
            }
        } finally {
            synchronized (this) {
                // Only the owning task tears down, so a replaced task never clears or closes its
                // successor's connection.
                if (reader == task) {
                    reader = null;
                    new SocketCloseTask(this).run();
                }
            }
        }
    }
}
