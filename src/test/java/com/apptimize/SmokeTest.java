package com.apptimize;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void setupRuns() throws Exception {
        ServerStandIn server = new ServerStandIn();
        ApptimizeOptions options = new ApptimizeOptions();
        options.setServerUrls(Collections.singletonList(server.url()));
        options.setDashboard("127.0.0.1", server.dashboard.getPort());
        Application app = RuntimeEnvironment.getApplication();
        ApptimizeManager2 m = Apptimize.setup(app, "key", options, new Properties());
        System.out.println("MANAGER " + m);
        System.out.println("VAR " + m.getVariable(ApptimizeVar.createString("v", "d")));
        m.trackEvent("e", EventType.NAMED, Collections.<String, Object>emptyMap());
        m.setUserId("alice");
        System.out.println("USER " + m.getUserId() + " DEVICE " + m.getDeviceId());
        server.stop();
    }
}
