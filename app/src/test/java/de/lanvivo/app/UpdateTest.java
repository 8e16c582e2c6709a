/*
 * Covers the update offer in the start answer: its dialog, the download behind Ja, the Link
 * button, and forgetting the offer. setUp discards the intent that AppDriver.started() returns
 * right after the start, so later calls return intents that the test caused. A download is handed
 * out as the content URI of cache/update.apk with read permission, and the tests compare its bytes
 * with the update file in the backend site. One test calls HUpdate.check directly, with an offer
 * map that points at its own HTTP server.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import net.zalsarix.util.HUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The update offer of the start answer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start(new Intent(Intent.ACTION_MAIN));
        AppDriver.started();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void yesDownloadsTheFileAndOpensItThroughTheFileProvider() throws Exception {
        assertTrue(AppDriver.dialog().startsWith("Update | Ein Update ist verfügbar."));
        app.tapDialog("Ja");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        byte[] file = Files.readAllBytes(Paths.get("../stubs/backend/site/files/update.apk"));
        // The maximum and the progress both equal the file's byte count, so the download ran to
        // its end.
        assertEquals(file.length, progress.getMax());
        assertEquals(file.length, progress.getProgress());

        Intent install = AppDriver.started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://de.lanvivo.app/cache/update.apk"), install.getData());
        // The read-permission flag is required because the receiving app opens a URI of this app's
        // provider.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver checks that the provider serves the downloaded
        // bytes, not only that the URI is well formed.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(file, in.readAllBytes());
        }
    }

    @Test
    public void aFileSentWithoutItsLengthIsOpenedToo() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("../stubs/backend/site/files/update.apk"));
        // a file server that sends the file in chunks, with no length
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            // With a length of 0, HttpServer uses chunked transfer encoding, so the response
            // carries no Content-Length.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(file);
            }
        });
        files.start();
        try {
            HashMap<String, String> offer = new HashMap<>();
            offer.put("title", "Lanvivo 1.1.0");
            offer.put("version", "1.1.0");
            // Port 0 at create time picked a free port, and getAddress reports which one it was.
            offer.put("url", "http://127.0.0.1:" + files.getAddress().getPort() + "/update.apk");
            HUpdate.check((ActMain) app.activity, offer);
            app.tapDialog("Ja");
            assertEquals(Uri.parse("content://de.lanvivo.app/cache/update.apk"), AppDriver.started().getData());
        } finally {
            // stop(0) shuts the server down without waiting, and the finally block runs it even
            // when an assertion failed.
            files.stop(0);
        }
    }

    @Test
    public void linkOpensTheUrlAndAForgottenOfferIsNotShownAgain() {
        app.tapDialog("Link");
        // Link opens the offer's URL, the update file under the base URL, as a view intent.
        assertEquals(Uri.parse(App.getBaseUrl() + "/files/update.apk"), AppDriver.started().getData());

        // offered again on the next start; "Nein" then "Nein" keeps it
        app.start(new Intent(Intent.ACTION_MAIN));
        app.tapDialog("Nein");
        // The first Nein does not close the matter. It asks whether to forget the update, and Nein
        // to that question keeps the offer.
        assertEquals("Vergessen Sie dieses Update? | Nein | Ja", AppDriver.dialog());
        app.tapDialog("Nein");
        app.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(AppDriver.dialog().startsWith("Update"));

        // "Nein" then "Ja" forgets it
        app.tapDialog("Nein");
        app.tapDialog("Ja");
        app.start(new Intent(Intent.ACTION_MAIN));
        // After Ja to the forget question, the next start shows no dialog, so dialog() returns
        // null.
        assertNull(AppDriver.dialog());
    }
}
