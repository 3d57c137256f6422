package com.apptimize;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Stand-in for the dashboard end of the SDK's live channel (the SDK's server can't be had). It listens
 * on 127.0.0.1, accepts the SDK's EventQueue connection (one at a time), records each message it
 * receives, and sends the commands it is given, holding them until a connection is open. Each message
 * is a frame: a 4-byte length, then its UTF-8 JSON text.
 */
public class DashboardStandIn implements Closeable {
    private final ServerSocket server;
    private final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
    private final List<JSONObject> commands = new ArrayList<JSONObject>();
    private DataOutputStream out;

    public DashboardStandIn() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, DashboardStandIn.class.getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The next message received, or null if none arrives in time. */
    public JSONObject next(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void send(JSONObject command) {
        commands.add(command);
        sendCommands();
    }

    private synchronized void sendCommands() {
        if (out == null) {
            return;
        }
        try {
            for (JSONObject command : commands) {
                byte[] text = command.toString().getBytes(StandardCharsets.UTF_8);
                out.writeInt(text.length);
                out.write(text);
            }
            out.flush();
            commands.clear();
        } catch (IOException e) {
            out = null;
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                synchronized (this) {
                    out = new DataOutputStream(socket.getOutputStream());
                    sendCommands();
                }
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    received.add(new JSONObject(new String(frame, StandardCharsets.UTF_8)));
                }
            } catch (Exception e) {
                synchronized (this) {
                    out = null;
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
