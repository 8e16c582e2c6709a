/*
 * Starts a BackendStandIn on a free port, serving the backend site directory, and sends requests
 * through Backend.call to see how each answer reaches the callback. The call helper turns the
 * asynchronous callback into a return value. It keeps the parsed map, the body string or the
 * failure message in a one-slot array and polls that array while idling the main looper, where the
 * callbacks are run.
 */
package net.zalsarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Paths;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;

/**
 * Backend's answers: the envelope, and each way an answer fails.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        // The relative path is resolved from the working directory, then made absolute and
        // normalised.
        backend = new BackendStandIn(Paths.get("../stubs/backend/site").toAbsolutePath().normalize());
        backend.start(0);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The map of an answer, or the failure's message. */
    private Object call(String path, boolean wantString) throws InterruptedException {
        // A one-element array lets the anonymous callback write a result that the enclosing method
        // can read.
        final Object[] result = new Object[1];
        Backend.call(backend.baseUrl() + path, "GET", null, null, new Backend.BackendCallback() {
            @Override
            public void onResponse(Call call, Response response, HashMap<String, Object> map, String body) {
                result[0] = wantString ? body : map;
            }

            @Override
            public void onFailure(Call call, Exception e) {
                result[0] = e.getMessage();
            }
        }, wantString);
        // The loop runs at most 250 rounds of 20 ms, about 5 seconds. A null result after that
        // means neither callback ran.
        for (int i = 0; i < 250 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void okEnvelopeGivesTheBodyWithTopLevelValuesAsStrings() throws Exception {
        HashMap<?, ?> body = (HashMap<?, ?>) call("/pivot", false);
        // Top-level numbers come back as strings, here 0 as "0", while the nested pivot list keeps
        // its type.
        assertEquals("0", body.get("pivotOffset"));
        assertEquals(4, ((java.util.List<?>) body.get("pivot")).size());
        // Asking for the string form gives the envelope's body text as it is.
        assertEquals("REGISTERED", call("/fcm/register?cmt=t&iit=1", true));
    }

    @Test
    public void errorStatusHttpErrorNonJsonAndWrongBodyTypeFail() throws Exception {
        assertTrue((String) call("/error", false), ((String) call("/error", false)).startsWith("Response in head status: error"));
        assertTrue(((String) call("/missing", false)).startsWith("Unexpected code"));
        // A page that is not JSON fails, so the helper returns a message string instead of a map.
        assertTrue(call("/web/page.html", false) instanceof String);
        // Asking for a map when the body is a string fails, and asking for a string when the body
        // is a map fails too.
        assertEquals("Response body map is null", call("/fcm/register?cmt=t", false));
        assertEquals("Response body string is null", call("/start", true));
        // The two-argument form returns null for a null URL.
        assertNull(Backend.call(null, null));
    }
}
