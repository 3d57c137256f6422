/*
 * Brings the SDK up twice in one JVM to model a device: first as the service's process, then as
 * the app's, switching Robolectric's pid between the two setups. Tests call start, or build an
 * instance, adjust server and options, and call setup themselves. setup returns the app's manager,
 * experiments reads that manager's data store, and stop disables the SDK and shuts the server.
 * Everything posted to Robolectric's main looper runs only when idle drains it.
 */
package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;
import java.util.Properties;

/** Starts the SDK as an app does, against the server stand-in on 127.0.0.1, and stops both. */
final class TestSdk {
    final ServerStandIn server;
    final ApptimizeOptions options = new ApptimizeOptions();
    ApptimizeManager2 manager;
    /** The SDK of ApptimizeService's process. */
    SdkContext service;
    static final int APP_PID = 1001;
    static final int SERVICE_PID = 1002;
    static final String APP_KEY = "test-app-key";

    TestSdk() throws Exception {
        server = new ServerStandIn();
        // Both the config URL and the dashboard's host and port point at the local server, so no
        // request leaves the machine.
        options.setServerUrls(Collections.singletonList(server.url()));
        options.setDashboard("127.0.0.1", server.dashboard.getPort());
    }

    static TestSdk start() throws Exception {
        TestSdk sdk = new TestSdk();
        sdk.setup();
        return sdk;
    }

    ApptimizeManager2 setup() {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part. On a device the OS starts ApptimizeService's process, whose Application runs the
        // SDK's start too, creates the service there and hands every binding process its onBind binder. Here
        // that process starts first, with a pid and an Application of its own (the app's files, no activities)
        // and no servers, and Robolectric creates and binds the real service; then the app's process starts.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowProcess.setPid(SERVICE_PID);
        // The service process gets fresh default options, not this object's, so settings a test
        // makes on options reach only the app's process.
        Apptimize.setup(new ServiceProcess(app), APP_KEY, new ApptimizeOptions(), new Properties());
        service = Apptimize.c;
        // Draining the main looper after each setup runs the work that start posted before the
        // next step begins.
        idle();
        ShadowProcess.setPid(APP_PID);
        manager = Apptimize.setup(app, APP_KEY, options, new Properties());
        idle();
        return manager;
    }

    /** The Application of ApptimizeService's process. */
    static final class ServiceProcess extends Application {
        ServiceProcess(Application app) {
            attachBaseContext(app.getBaseContext());
        }

        @Override
        public Context getApplicationContext() {
            // Returning itself means code that asks for the application context gets this object,
            // not the app's Application.
            return this;
        }
    }

    ExperimentManager experiments() {
        return manager.getDataStore();
    }

    /** Runs what the SDK posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void stop() throws Exception {
        // Apptimize.disable runs before the server stops.
        Apptimize.disable();
        server.stop();
    }
}
