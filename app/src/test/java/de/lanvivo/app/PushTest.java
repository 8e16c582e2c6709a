/*
 * Checks push messages through FCM. This covers registering the token with the backend and the
 * notification built from a message. It also covers the JavaScript call a message triggers in each
 * WebView, the page opened from a notification, and replacement by collapse key. Sound channels
 * and messages without a type are tested too. setUp sets the instance token before AppDriver is
 * created and then settles, so registering tok-1 at startup is finished before a test reads the
 * backend.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import net.zalsarix.util.FCM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowGooglePlayServices.ShadowFirebaseInstanceId;

/**
 * Push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        ShadowFirebaseInstanceId.token = "tok-1";
        app = new AppDriver();
        app.settle();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Builds a message from alternating keys and values; an odd count would read past the array at
     * the last key.
     */
    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @Test
    public void registeredTokenAndMessageShownInNotificationAndPages() throws Exception {
        // The backend stored tok-1 with an empty value, and the app counts it as registered.
        assertEquals("", app.backend.registeredTokens.get("tok-1"));
        assertTrue(FCM.isRegisteredInBackend("tok-1"));
        app.start(new Intent(Intent.ACTION_MAIN));

        app.push(data("type", "info", "title", "Tor!", "message", "1:0", "count", "3",
                "thumb", App.getBaseUrl() + "/img/2.png", "gonext", "/content/page?mode=push"));
        // The count field becomes the notification number and the thumb URL its large icon.
        Notification n = AppDriver.notifications().get(0);
        assertEquals("Tor!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1:0", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.number);
        assertNotNull(n.getLargeIcon());
        // The message reaches all three WebViews as a cloudMsgReceived call carrying its JSON.
        for (String tag : new String[] {"actionBar", "leftMenu", "content"}) {
            assertTrue(tag, app.lastJs(tag).startsWith("neg.cloudMsgReceived({") && app.lastJs(tag).contains("\"title\":\"Tor!\""));
        }

        // Opening the notification follows its gonext path into the content page.
        app.openNotification();
        assertTrue(app.html(app.web("content")).contains("Seite (push)"));

        // a link message opens its link
        app.push(data("type", "link", "title", "Bericht", "link", "example.org/bericht"));
        Notification link = AppDriver.notifications().stream()
                .filter(m -> "Bericht".equals(m.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // The link without a scheme gets http added in the content intent's data.
        assertEquals("http://example.org/bericht", shadowOf(link.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void registrationStateFollowsTheAnswer() throws Exception {
        // registered: not sent again on the next start
        app.backend.registeredTokens.clear();
        // Running init again with the same token finds it registered and sends nothing, so the
        // emptied backend stays empty.
        FCM.init(App.getAppContext(), App.fcmRegisterUrlPattern(), App.ENV);
        app.settle();
        assertTrue(app.backend.registeredTokens.isEmpty());

        // another answer
        FCM.sendRegistrationIdToBackend("");
        app.settle();
        assertFalse(FCM.isRegisteredInBackend("tok-1"));

        FCM.sendRegistrationIdToBackend("tok-2");
        app.settle();
        assertTrue(FCM.isRegisteredInBackend("tok-2"));

        // a failed call
        app.stop();
        // With the backend stopped the call fails, and tok-2 is recorded as not registered.
        FCM.sendRegistrationIdToBackend("tok-2");
        app.settle();
        assertFalse(FCM.isRegisteredInBackend("tok-2"));
    }

    @Test
    public void notificationIdsChannelsAndMessagesWithoutType() throws Exception {
        app.push(data("type", "info", "title", "a", "collapse_key", "spiel"));
        app.push(data("type", "pm", "title", "b", "collapse_key", "spiel"));
        // Two messages with the same collapse key share one notification, and the later one,
        // titled b, replaces the first although their types differ.
        assertEquals(1, AppDriver.notifications().size());
        assertEquals("b", AppDriver.notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        app.push(data("type", "pm", "title", "c", "sound", "pfiff.mp3"));
        app.push(data("type", "info", "title", "d", "sound", "fehlt.mp3"));
        app.push(data("type", "info", "title", "e"));
        // Five messages leave three notifications; the second is on the default_pfiff channel from
        // c's sound, and the third is e on the default channel.
        assertEquals(3, AppDriver.notifications().size());
        assertEquals("default_pfiff", AppDriver.notifications().get(1).getChannelId());
        assertEquals("default", AppDriver.notifications().get(2).getChannelId());
        assertEquals("e", AppDriver.notifications().get(2).extras.getString(Notification.EXTRA_TITLE));

        app.push(data("title", "ohne Typ"));
        // A message without a type adds no notification.
        assertEquals(3, AppDriver.notifications().size());
    }
}
