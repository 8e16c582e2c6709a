/*
 * Drives ActMain's debug tools under Robolectric. These are the info dialog, opened from the debug
 * button or by quick repeated clicks, and the log view with its highlighted error lines. The tests
 * also cover sending and clearing the log and switching the base URL. Each test launches ActMain
 * through AppDriver in setUp and stops it in tearDown. Dialog texts are read through
 * AppDriver.dialog() or from the message view of Robolectric's latest dialog.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import net.zalsarix.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Debug tools.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    private AppDriver app;
    private ActMain act;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        act = app.start(new Intent(Intent.ACTION_MAIN));
        // The start recorded at launch is read and dropped here, so later AppDriver.started()
        // calls in a test meet the starts that test causes, such as the chooser after Send.
        AppDriver.started();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Reads the android.R.id.message view of the newest dialog; for the log dialog the text is a
     * Spanned, which the log check casts to read its highlight spans.
     */
    private static CharSequence message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
    }

    @Test
    public void debugButtonOpensInfoLogSendAndClear() {
        // Tapping the page's error element first puts an ERROR line in the log, which the LAST
        // ERROR section and the span count below need.
        app.tap("content", "error");
        act.findViewById(R.id.ibDebug).performClick();
        assertTrue(AppDriver.dialog(), AppDriver.dialog().startsWith("App info | Package: de.lanvivo.app\nENV: dev"));
        assertTrue(AppDriver.dialog().contains("LAST ERROR"));

        app.tapDialog("Log");
        Spanned log = (Spanned) message();
        assertTrue(log.toString().contains("| ActMain | Thread: "));
        // error lines are marked
        BackgroundColorSpan[] marked = log.getSpans(0, log.length(), BackgroundColorSpan.class);
        // split with limit -1 keeps trailing empty parts, so parts minus one is the number of
        // error markers; two markers give three parts and must match two highlight spans.
        assertEquals(log.toString().split(" \\| ERROR \\| ", -1).length - 1, marked.length);
        // Each highlight must cover text that holds the error marker, so a span placed on any
        // other line fails.
        for (BackgroundColorSpan span : marked) {
            assertTrue(log.subSequence(log.getSpanStart(span), log.getSpanEnd(span)).toString().contains(" | ERROR | "));
        }

        app.tapDialog("Send");
        // Send starts a chooser; the real send intent, with subject and log text, is its
        // EXTRA_INTENT.
        Intent chooser = AppDriver.started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[de.lanvivo.app] App debug info", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Package: de.lanvivo.app"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(" | ERROR | "));

        // Clear is a button of the log dialog, so the log is shown before tapping it; the second
        // showDialogLog must then report the empty log.
        Log.showDialogLog(act);
        app.tapDialog("Clear");
        Log.showDialogLog(act);
        assertEquals("Log is empty.", message().toString());
        // After clearing, the debug dialog no longer lists a FAILURE section.
        Log.showDialogDebug(act);
        assertFalse(AppDriver.dialog().contains("FAILURE"));
    }

    @Test
    public void baseUrlPickedGoesToTheNextCall() {
        // Kept to check that the request made after switching no longer uses the previous base
        // URL.
        String local = App.getBaseUrl();
        Log.showDialogDebug(act);
        app.tapDialog("Base URL");
        app.tapDialog(act.getString(R.string.base_url_public));
        assertEquals("Base URL: " + act.getString(R.string.base_url_public), ShadowToast.getTextOfLatestToast());

        // Clearing first leaves only the refresh request in the log for the checks below.
        Log.showDialogLog(act);
        app.tapDialog("Clear");
        app.tap("actionBar", "refresh");
        String log = Log.getLogStringBuilder().toString();
        // The start request must go to the picked public URL, so the choice takes effect on the
        // next call without a restart.
        assertTrue(log, log.contains("url=" + act.getString(R.string.base_url_public) + "/start?"));
        assertFalse(log.contains(local));
    }

    @Test
    public void sixthQuickClickOpensTheInfo() throws InterruptedException {
        // The dialog left from launch is dismissed, so AppDriver.dialog() stays null until the
        // click counter opens the info.
        ShadowDialog.getLatestDialog().dismiss();
        for (int i = 0; i < 5; i++) {
            Log.processDebugClicks(act);
        }
        assertNull(AppDriver.dialog());
        // a pause over 3 s (the app's clock is the real one) starts the count again
        Thread.sleep(3100);
        // After the pause the count starts from zero; without the reset, the first of these clicks
        // would be the sixth and open the dialog early.
        for (int i = 0; i < 5; i++) {
            Log.processDebugClicks(act);
        }
        assertNull(AppDriver.dialog());
        // The sixth click within the window opens the info dialog.
        Log.processDebugClicks(act);
        assertTrue(AppDriver.dialog().startsWith("App info"));
    }
}
