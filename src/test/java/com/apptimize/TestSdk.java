package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Properties;

/** Starts the SDK as an app does, against the server stand-in on 127.0.0.1, and stops both. */
final class TestSdk {
    final ServerStandIn server;
    final ApptimizeOptions options = new ApptimizeOptions();
    ApptimizeManager2 manager;

    TestSdk() throws Exception {
        server = new ServerStandIn();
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
        // The host's part: the OS would bind ApptimizeService in its own process; here its binder is the
        // service side's Messenger.
        ErrorReporter reporter = new ErrorReporter(new EventReporter());
        ServiceMessenger service = new ServiceMessenger(new ApptimizeManager(reporter), app, reporter);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                service.getMessenger().getBinder());
        manager = Apptimize.setup(app, "test-app-key", options, new Properties());
        idle();
        return manager;
    }

    ExperimentManager experiments() {
        return manager.getDataStore();
    }

    /** Runs what the SDK posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void stop() throws Exception {
        Apptimize.disable();
        server.stop();
    }
}
