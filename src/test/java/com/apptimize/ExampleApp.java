/*
 * Drives the SDK end to end as an app would and prints each result to stdout. It runs a code-block
 * test, reads a variable, tracks an event, sets a custom attribute and a user id, and lists the
 * tests the user is in. It asserts nothing, so it passes unless a call throws.
 */
package com.apptimize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The example: an app that sets the SDK up (against the server stand-in on 127.0.0.1), runs a
 * code-block test, reads a variable, tracks an event, sets an attribute and a user id, and prints
 * what came back. Run it with: mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * baseline and variation1 each set shown, so the printed text reveals which branch
     * runNamedTest ran.
     */
    public static class Greeting extends ApptimizeTest {
        String shown;

        @Override
        public void baseline() {
            shown = "baseline greeting";
        }

        public void variation1() {
            shown = "variant greeting";
        }
    }

    @Test
    public void run() throws Exception {
        TestSdk sdk = TestSdk.start();
        ApptimizeManager2 manager = sdk.manager;

        Greeting greeting = new Greeting();
        manager.runNamedTest("greeting", greeting);
        System.out.println("code-block test ran: " + greeting.shown);

        ApptimizeVar<String> color = ApptimizeVar.createString("buttonColor", "blue");
        System.out.println("variable buttonColor: " + manager.getVariable(color));

        // A NAMED event "checkout" carrying one property, items = 3.
        manager.trackEvent("checkout", EventType.NAMED, Collections.<String, Object>singletonMap("items", 3));
        manager.setAttribute(Attribute.CUSTOM, "plan", "gold");
        System.out.println("attributes: " + manager.getAttributes(Attribute.CUSTOM));

        manager.setUserId("example-user");
        System.out.println("user id: " + manager.getUserId() + ", device id: " + manager.getDeviceId());
        System.out.println("tests the user is in: " + manager.getTestInfos().keySet());
        sdk.stop();
    }
}
