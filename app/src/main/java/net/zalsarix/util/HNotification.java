/*
 * Turns a push-message payload map into a posted system notification. processMessage reads string
 * fields from the map, fills defaults, picks a tap intent by message type and, for link, info and
 * pm types, builds and posts the notification. Sound handling runs through two helpers in order:
 * getRawSoundUri maps the sound name to a raw resource URI, and checkChannels takes that result to
 * find or create a notification channel on SDK 26+, one per distinct sound. Messages of any other
 * type post nothing.
 */
package net.zalsarix.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import de.lanvivo.app.ActMain;
import de.lanvivo.app.R;

import java.util.HashMap;

public class HNotification {
    private static final String TAG = "HNotification";

    /**
     * Channel for notifications without a custom sound, and also the prefix of every per-sound
     * channel ID.
     */
    private static final String CHANNEL_ID_DEFAULT = "default";

    /**
     * Each value read is cast to String, so a non-String under one of these keys throws
     * ClassCastException.
     */
    public static void processMessage(HashMap<String, Object> extras) {
        Log.v(TAG, "processMessage, extras: " + extras);
        String collapseKey = (String)extras.get("collapse_key");
        String type = (String)extras.get("type");
        String message = (String)extras.get("message");
        String thumb = (String)extras.get("thumb");
        String gonext = (String)extras.get("gonext");
        String title = (String)extras.get("title");
        String contentFree = (String)extras.get("content");
        String count = (String)extras.get("count");
        // Type is the only required key; every other field falls back to a default below.
        if (type == null || "".equals(type)) {
            Log.v(TAG, "missing type key in bundle");
            return;
        }
        if (message == null) message = "";
        if (thumb == null) thumb = "";
        if (gonext == null) gonext = "";
        // A missing or empty title becomes the app name, and empty content falls back to the
        // message text.
        if (title == null || title.equals("")) title = AppBase.getAppContext().getString(R.string.app_name);
        if (contentFree == null) contentFree = "";
        if (contentFree.equals("")) contentFree = message;
        if (count == null) count = "";
        int notificationId;
        // A later message with the same collapse_key, or without one but with the same type,
        // hashes to the same ID and replaces the earlier notification instead of stacking.
        if (collapseKey != null) {
            notificationId = collapseKey.hashCode();
        }
        else {
            notificationId = type.hashCode();
        }
        Intent notificationIntent = null;
        if (type.equals("link")) {
            String link = (String) extras.get("link");
            if (link == null) link = "";
            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                link = "http://" + link;
            }
            notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else if (type.equals("info") || type.equals("pm")) {
            notificationIntent = new Intent(AppBase.getAppContext(), ActMain.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("source", "cloudMsg");
            notificationIntent.putExtra("type", type);
            notificationIntent.putExtra("gonext", gonext);
        }
        // link, info and pm messages are shown alike, each opening its own intent
        if (notificationIntent != null) {
            Uri soundUri = getRawSoundUri((String) extras.get("sound"));
            Log.v(TAG, "processMessage, soundUri: " + soundUri);
            String channelId = checkChannels((String) extras.get("sound"), soundUri);
            // Using the current time as request code keeps each PendingIntent distinct, so a newer
            // notification's extras do not replace those of one still shown.
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(AppBase.getAppContext(), (int) System.currentTimeMillis(), notificationIntent, 0);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AppBase.getAppContext(), channelId);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(contentFree));
            mBuilder.setColor(ContextCompat.getColor(AppBase.getAppContext(), R.color.colorAccent));
            mBuilder.setContentTitle(title);
            mBuilder.setTicker(message);
            mBuilder.setContentText(contentFree);
            mBuilder.setSmallIcon(R.drawable.ic_notification);
            mBuilder.setContentIntent(notificationPendingIntent);
            mBuilder.setAutoCancel(true);
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            // A numeric count sets the notification's number; a non-numeric value is logged and
            // ignored.
            if (!count.equals("")) {
                try {
                    mBuilder.setNumber(Integer.parseInt(count));
                } catch (Exception e) {
                    Log.e(TAG, "count parse error!");
                }
            }
            // The thumb URI is loaded scaled to the system's large-icon size; if no bitmap
            // results, the notification simply has no large icon.
            if (!thumb.equals("")) {
                int largeIconWidth = AppBase.getAppContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                int largeIconHeight = AppBase.getAppContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                Bitmap bitmap = HImage.getResizedBitmapFromUri(AppBase.getAppContext(), Uri.parse(thumb), largeIconWidth, largeIconHeight, HImage.ScalingLogic.FIT, false);
                if (bitmap != null) {
                    mBuilder.setLargeIcon(bitmap);
                }
            }

            // The sound is set on the builder and again on the built notification; on SDK 26+ the
            // channel's sound is the one that plays.
            if (soundUri != null) {
                mBuilder.setSound(soundUri);
            }
            Notification notification = mBuilder.build();
            if (soundUri != null) {
                notification.sound = soundUri;
            }
            Log.v(TAG, "processMessage, notification: " + notification);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(AppBase.getAppContext());
            notificationManager.notify(notificationId, notification);
        }
    }

    public static NotificationManager getManager() {
        return (NotificationManager) AppBase.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the channel ID to post on; below SDK 26 no channels exist, so the default ID is
     * returned and nothing is created.
     */
    private static String checkChannels(String name, Uri sound) {
        String channelId;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return CHANNEL_ID_DEFAULT;
        }
        NotificationChannel channel;
        if (sound != null) {
            String st;
            // The extension is stripped, e.g. ping.mp3 gives channel default_ping and a.b.mp3
            // gives default_a.b; a name starting with a dot has index 0 and is kept whole.
            if (name.indexOf(".") > 0) {
                st = name.substring(0, name.lastIndexOf("."));
            }
            else {
                st = name;
            }
            channelId = CHANNEL_ID_DEFAULT + "_" + st;
            channel = getManager().getNotificationChannel(channelId);
            // A channel's sound is fixed once created, so each sound gets its own channel, created
            // on first use and looked up on later calls.
            if (channel == null) {
                channel = new NotificationChannel(channelId, AppBase.getAppContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.enableVibration(false);
                channel.setLightColor(ContextCompat.getColor(AppBase.getAppContext(), R.color.colorAccent));
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setShowBadge(true);
                AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                channel.setSound(sound, attributes);
                getManager().createNotificationChannel(channel);
            }
            Log.v(TAG, "checkChannels, channel custom sound: " + channel);
        }
        else {
            // Without a resolvable sound the shared default channel is used, which keeps the
            // system's default notification sound.
            channelId = CHANNEL_ID_DEFAULT;
            channel = getManager().getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, AppBase.getAppContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.enableVibration(false);
                channel.setLightColor(ContextCompat.getColor(AppBase.getAppContext(), R.color.colorAccent));
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setShowBadge(true);
                getManager().createNotificationChannel(channel);
            }
            Log.v(TAG, "checkChannels, channel default: " + channel);
        }
        return channelId;
    }

    /**
     * Returns null for a null name or when no raw resource matches, since getIdentifier returns 0
     * then; the extension is stripped the same way checkChannels strips it.
     */
    private static Uri getRawSoundUri(String name) {
        if (name == null) {
            return null;
        }
        String st;
        if (name.indexOf(".") > 0) {
            st = name.substring(0, name.lastIndexOf("."));
        }
        else {
            st = name;
        }
        Context ctx = AppBase.getAppContext();
        String package_name = ctx.getPackageName();
        int id = ctx.getResources().getIdentifier(st, "raw", package_name);
        if (id != 0) {
            return Uri.parse("android.resource://" + ctx.getResources().getResourcePackageName(id) + "/" + ctx.getResources().getResourceTypeName(id) + "/" + ctx.getResources().getResourceEntryName(id));
        }
        return null;
    }
}
