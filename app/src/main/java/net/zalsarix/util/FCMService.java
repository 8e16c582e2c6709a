package net.zalsarix.util;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/**
 * Receives the cloud messages: a message's data, with its collapse key as "collapse_key", goes to
 * the system notification and to the listener registered through FCM.
 */
public class FCMService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        HashMap<String, Object> extras = new HashMap<String, Object>(remoteMessage.getData());
        if (remoteMessage.getCollapseKey() != null) {
            extras.put("collapse_key", remoteMessage.getCollapseKey());
        }
        Log.v(TAG, "onMessageReceived: " + extras);

        HNotification.processMessage(extras);

        FCM.OnCloudMsgReceivedListener listener = FCM.getRegisteredOnCloudMsgReceivedListener();
        if (listener != null) {
            listener.OnCloudMsgReceive(extras);
        }
    }
}
