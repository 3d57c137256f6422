/*
 * Tests the utilities the SDK rests on. It covers log level filtering and forwarding to a DebugLog
 * listener, KeyValueStorage round trips with a stable stored user id, StatusLine parsing,
 * Base64OutputStream encoding and decoding, and ProxyCache identity. tearDown resets the static
 * listener and level so later tests start from VERBOSE with no listener.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.ProtocolException;
import java.util.Base64;

/** Logging, preferences and the local utilities that the SDK's parts rest on. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Both are static and shared across tests, so each must be reset here.
        DebugLog.listener = null;
        Log2.setLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    /**
     * Searches Robolectric's captured log for a message containing the text.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void logLevelFromOptionsFiltersAndGatedLinesAreForwarded() throws Exception {
        TestSdk sdk = new TestSdk();
        // The level is set before setup so the SDK starts with WARNING.
        sdk.options.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        sdk.setup();
        StringWriter forwarded = new StringWriter();
        DebugLog.listener = new DebugLog(forwarded);
        Log2.info("T", "ungated-line");
        Log2.infoGated("T", "below-level");
        Log2.warningGated("T", "at-level");
        Log2.warningGatedLocal("T", "local-line");
        sdk.stop();

        // At WARNING, ungated info is neither logged nor forwarded, and gated info below the level
        // is forwarded only. Gated warning at the level is both logged and forwarded, while the
        // local variant is logged but not forwarded.
        assertFalse(logged("ungated-line") || forwarded.toString().contains("ungated-line"));
        assertFalse(logged("below-level"));
        assertTrue(forwarded.toString().contains("below-level"));
        assertTrue(logged("at-level") && forwarded.toString().contains("at-level"));
        assertTrue(logged("local-line"));
        assertFalse(forwarded.toString().contains("local-line"));
    }

    @Test
    public void preferencesRoundTripAndStoredIdStays() {
        KeyValueStorage storage = KeyValueStorage.getInstance();
        storage.initialize(app);
        storage.putString(app, "text", "hello");
        storage.putBoolean(app, "flag", true);
        // A value beyond the int range checks that longs are stored whole.
        storage.putLong(app, "count", 1234567890123L);
        assertEquals("hello", storage.getString(app, "text", null));
        assertTrue(storage.getBoolean(app, "flag", false));
        assertEquals(1234567890123L, storage.getLong(app, "count", 0L));
        // a key that holds another type reads as the default
        assertFalse(storage.getBoolean(app, "text", false));

        // Called twice with null, it must return the same non-null id, so the first call stores a
        // value that the second reads back.
        String id = UserIdentity.getStoredValue(app, null);
        assertNotNull(id);
        assertEquals(id, UserIdentity.getStoredValue(app, null));
    }

    @Test
    public void statusLineParsesAndRefusesMalformedLines() {
        StatusLine line = StatusLine.parse("HTTP/1.1 404 Not Found");
        assertEquals(404, line.statusCode);
        assertEquals("Not Found", line.reasonPhrase);
        // With no reason phrase, parse yields an empty string, not null.
        assertEquals("", StatusLine.parse("HTTP/1.0 204").reasonPhrase);
        // A missing code, a non-digit code, no space after the code, and a wrong separator must
        // each throw; any exception other than ProtocolException fails with the line as message.
        for (String bad : new String[] {"HTTP/1.1", "HTTP/1.1 2x0 OK", "HTTP/1.1 200OK", "HTTP/1.1-200 OK"}) {
            try {
                StatusLine.parse(bad);
                fail(bad);
            } catch (Exception e) {
                assertTrue(bad, e instanceof ProtocolException);
            }
        }
    }

    @Test
    public void base64RoundTripsAtSeveralLengths() throws Exception {
        // Lengths 0 to 5 cover empty input and every remainder modulo 3, which decides the
        // padding; 100 exceeds 57 to exercise line breaks.
        for (int length : new int[] {0, 1, 2, 3, 4, 5, 100}) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                // A repeatable, varied byte pattern; values above 127 wrap through the byte cast.
                data[i] = (byte) (i * 37 + 11);
            }
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            Base64OutputStream encoder = new Base64OutputStream(encoded, 1 | 8);
            encoder.write(data, 0, data.length);
            encoder.close();
            String text = encoded.toString("US-ASCII");
            // With newlines removed, the output must equal java.util.Base64's standard encoding,
            // and a newline must appear only when the input exceeds 57 bytes.
            assertEquals(Base64.getEncoder().encodeToString(data), text.replace("\n", ""));
            assertEquals(length > 57, text.contains("\n"));

            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            // A second stream with flags 0 is fed the encoded bytes, newlines included, and must
            // give back the original data.
            Base64OutputStream decoder = new Base64OutputStream(decoded, 0);
            decoder.write(encoded.toByteArray(), 0, encoded.size());
            decoder.close();
            assertArrayEquals(data, decoded.toByteArray());
        }
    }

    @Test
    public void proxyCacheKeepsOneSetPerKey() {
        AttributeSet first = ProxyCache.getOrCreate("Screen", View.class, ViewGroup.class, 1);
        // The same key returns the same instance, a different last argument gives a different set,
        // and a null name throws IllegalStateException.
        assertSame(first, ProxyCache.getOrCreate("Screen", View.class, ViewGroup.class, 1));
        AttributeSet other = ProxyCache.getOrCreate("Screen", View.class, ViewGroup.class, 2);
        assertNotEquals(first, other);
        try {
            ProxyCache.getOrCreate(null, View.class, ViewGroup.class, 1);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
