/*
 * Tests how the SDK's two processes talk to each other. It checks four things: both the app and
 * service pids bind the service's messenger; a registered client learns that the SDK stopped even
 * after its remote died; the service's store replays an app-side call to the same checksum; and a
 * resync whose checksums disagree is reported as an event. It also checks that runExclusive runs
 * one task at a time. Each test gets a fresh TestSdk from start and stops it in stop, so the
 * bindings and Apptimize.c state belong to that test alone. Effects that arrive later are polled
 * through within5s.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The SDK's processes: the service's binding, mirrored stores, checksums, the lock and the stop. */
@RunWith(RobolectricTestRunner.class)
public class CrossProcessTest {
    /**
     * Robolectric's application; its shadow records bound service connections and can bind a
     * component to a given binder.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSdk sdk;

    @Before
    public void start() throws Exception {
        sdk = TestSdk.start();
    }

    @After
    public void stop() throws Exception {
        sdk.stop();
    }

    /**
     * Checks up to 100 times with 50 ms sleeps, about 5 s in all, then evaluates once more so a
     * condition that turns true during the last sleep still counts. It returns false on timeout
     * rather than throwing, so callers wrap it in assertTrue.
     */
    private static boolean within5s(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void eachProcessBindsTheServiceOfTheServiceProcess() {
        Set<Integer> pids = new HashSet<Integer>();
        // Every bound connection is cast to MessengerConnection, so any other type fails with
        // ClassCastException. Each must reach the service's own binder, and the pid set must be
        // exactly both pids: two clients with the same pid collapse in the set and fail the
        // equality.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            ServiceMessenger2 client = ((MessengerConnection) connection).owner;
            assertSame(sdk.service.getConfig().getMessenger().getBinder(), client.remote.getBinder());
            pids.add(client.getPid());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(TestSdk.APP_PID, TestSdk.SERVICE_PID)), pids);
    }

    @Test
    public void serviceRegistersAClientAndTellsItThatTheSdkStopped() throws Exception {
        // The service's side and a client as ApptimizeManager joins them before initialize (with its in-process
        // lock): the start can't join ServiceMessenger here, as the process name can't be read.
        ErrorReporter reporter = Apptimize.c.getErrorReporter();
        ServiceMessenger service = new ServiceMessenger(new ApptimizeManager(reporter), app, reporter);
        // Binds the ApptimizeService component to this service's messenger binder, so
        // client.connect below reaches it in the same test process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                service.getMessenger().getBinder());
        ServiceMessenger2 client = new ServiceMessenger2(new ApptimizeManager(reporter), app, reporter);
        client.connect();
        TestSdk.idle();
        assertTrue(Apptimize.c.getSettings().isEnabled());

        // The service's process died since the bind: the client binds again and the message still arrives.
        client.remote = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message message) throws RemoteException {
                throw new DeadObjectException();
            }
        });
        client.close();
        // Polled because the stop notice travels through posted work; idle runs each round so that
        // work can progress.
        assertTrue(within5s(() -> {
            TestSdk.idle();
            return !Apptimize.c.getSettings().isEnabled();
        }));
    }

    @Test
    public void serviceStoreReplaysAnAppSideCallToTheSameChecksum() throws Exception {
        // Both sides look up the handler by EventTracker's class name, so the app's tracker and
        // the service's Publisher are the two copies of one store.
        String name = EventTracker.class.getName();
        EventTracker tracker = (EventTracker) Apptimize.c.getConfig().getHandler(name).getTarget();
        Publisher service = sdk.service.getConfig().getHandler(name);
        assertEquals(tracker.checksum(), service.getTarget().checksum());
        // checkRange(5, 6) must return true and change only the app-side checksum, which shows the
        // service has not yet applied the call.
        assertTrue(tracker.checkRange(5, 6));
        assertNotEquals(tracker.checksum(), service.getTarget().checksum());
        // The call that checkRange published (its op and arguments), replayed by the service's registered method.
        Field ops = EventTracker.class.getDeclaredField("keys");
        ops.setAccessible(true);
        String op = ((String[]) ops.get(null))[3];
        assertEquals(tracker.checksum(), service.invoke(op, new Object[] {5L, 6L, System.currentTimeMillis()}));
    }

    @Test
    public void disagreeingChecksumIsReported() throws Exception {
        // A one-element array lets the anonymous observer write the flag; |= keeps it true once
        // any event carries CHECKSUM_MISMATCH's name under ErrorReporter.CODE.
        final boolean[] reported = {false};
        sdk.experiments().addEventObserver(new EventObserver() {
            @Override
            public void onVariableAccessed(long variantId) {
            }

            @Override
            public void onEvent(String name, EventType type, Map<String, Object> data) {
                reported[0] |= ErrorCode.CHECKSUM_MISMATCH.name().equals(data.get(ErrorReporter.CODE));
            }
        });
        String name = EventTracker.class.getName();
        long checksum = Apptimize.c.getConfig().getHandler(name).getTarget().checksum();
        ServiceMessenger2 client = new ServiceMessenger2(Apptimize.c.getConfig(), app, Apptimize.c.getErrorReporter());
        // Runs synchronously with one checksum one above the real one, for example 43 against 42,
        // so the two disagree; the report arrives later, hence the polling.
        new ResyncTask(client, name, checksum + 1, checksum).run();
        assertTrue(within5s(() -> reported[0]));
    }

    @Test
    public void runExclusiveHoldsTheLockWhileItsTaskRuns() throws Exception {
        final ApptimizeManager manager = new ApptimizeManager(Apptimize.c.getErrorReporter());
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final Thread[] other = new Thread[1];
        // While holding the lock, the outer task starts a thread whose runExclusive must wait,
        // joins it for up to 200 ms, then adds "first". If the lock were not held, "second" would
        // be added within those 200 ms and the order would be reversed.
        manager.runExclusive(new Counter() {
            @Override
            public void run() {
                other[0] = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        manager.runExclusive(new Counter() {
                            @Override
                            public void run() {
                                order.add("second");
                            }
                        });
                    }
                });
                other[0].start();
                try {
                    other[0].join(200);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                order.add("first");
            }
        });
        // Gives the second thread up to 5 s to take the lock after the outer task released it;
        // isAlive false shows it finished. The list is synchronized because both threads append to
        // it.
        other[0].join(5000);
        assertFalse(other[0].isAlive());
        assertEquals(Arrays.asList("first", "second"), order);
    }
}
