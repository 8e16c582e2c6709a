/*
 * Keeps a capped, in-memory list of timestamped log lines and optionally mirrors each one to
 * logcat, and also provides debug dialogs built from that list. Each i/d/v/w/e call formats its
 * entry through the synchronized addToQueue, which drops the oldest line once the cap is passed. e
 * also records the most recent error. Rapid taps passed to processDebugClicks open an info dialog
 * built by getBaseInfoString. From there the user can open the log dialog, which renders
 * getLogStringBuilder with error lines highlighted, or a picker for App's base URL. The queue is
 * shared state, read and changed only while holding the Log.class lock.
 */
package net.zalsarix.util;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import android.widget.Toast;

import de.lanvivo.app.App;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class Log {


    /**
     * Appends, trimming, reading and clearing happen under the class lock. Messages are kept
     * oldest first.
     */
    private static final Queue<String> queue = new LinkedList<>();
    /**
     * Cap on stored lines. Adding the 201st entry removes the head, so at most 200 lines are ever
     * kept.
     */
    private static final int QUEUE_MAX = 200;


    /**
     * Entries are always queued, whatever LOG_ENABLED says; that flag only controls the logcat
     * copy. d, v and w follow the same pattern.
     */
    public static void i(String tag, String msg) {
        addToQueue(tag, msg);
        if (AppBase.LOG_ENABLED)
            android.util.Log.i(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
    }

    /**
     * Text of the latest error, including tag and thread. getBaseInfoString appends it, and the
     * log dialog's Clear button resets it. It is written outside the class lock.
     */
    private static String lastError;
    public static void e(String tag, String msg) {
        // The "ERROR" type puts the " | ERROR | " marker into the line, and getLogStringBuilder
        // searches for that marker to colour the line.
        addToQueue(tag, msg, "ERROR");
        Log.lastError = tag + " | Thread: " + Thread.currentThread().getName() + "\n" + msg;
        if (AppBase.LOG_ENABLED)
            android.util.Log.e(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
    }

    public static void d(String tag, String msg) {
        addToQueue(tag, msg);
        if (AppBase.LOG_ENABLED)
            android.util.Log.d(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
    }

    public static void v(String tag, String msg) {
        addToQueue(tag, msg);
        if (AppBase.LOG_ENABLED)
            android.util.Log.v(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
    }

    public static void w(String tag, String msg) {
        addToQueue(tag, msg);
        if (AppBase.LOG_ENABLED)
            android.util.Log.w(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
    }

    /**
     * Unlike the other logging methods, nothing is queued here unless LOG_ENABLED is true. A
     * bundle yields one queue entry per key, and a null bundle yields a single "dumpBundle(null)"
     * entry.
     */
    public static void dumpBundle(String tag, Bundle bundle){
        if (AppBase.LOG_ENABLED) {
            if (bundle == null) {
                addToQueue(tag, "dumpBundle(null)");
                android.util.Log.d(tag, "| dumpBundle(null)");
                return;
            }

            for (String key: bundle.keySet())
            {
                Object val = bundle.get(key);
                // For example, key "id" holding Integer 5 gives "dumpBundle | key: id, val: 5
                // (java.lang.Integer)".
                String out = String.format("dumpBundle | key: %s, val: %s (%s)", key, (val != null) ? val.toString() : "[null]", (val != null) ? val.getClass().getName() : "[null]");
                addToQueue(tag, out);
                if (AppBase.LOG_ENABLED)
                    android.util.Log.d(tag, "| " + out);
            }
        }
    }


    private static void addToQueue(String tag, String msg) {
        addToQueue(tag, msg, null);
    }

    /**
     * Uses the same Log.class lock as getLogStringBuilder and the Clear handler, so no append can
     * interleave with iteration or clearing. Any exception is swallowed, so a logging call never
     * throws to its caller.
     */
    private static synchronized void addToQueue(String tag, String msg, String type) {
        try {
            // Produces, for example, "<time> | Net | ERROR | Thread: main | text". The type
            // segment is left out when type is null.
            String outStr = HTime.ms2YmdHisText() + " | " + tag +
                    ((type != null) ? " | " + type : "") +
                    " | Thread: " + Thread.currentThread().getName() +
                    " | " + msg;
            Log.queue.add(outStr);

            // The entry is added first and then trimmed. Size goes from 200 to 201, and poll
            // removes the head, which is the oldest line.
            if (Log.queue.size() > QUEUE_MAX)
                Log.queue.poll();
        } catch (Exception e) {
        }
    }

    /**
     * Taps counted in the current burst. It is reset when a gap exceeds 3 seconds and after the
     * dialog opens.
     */
    private static int debugClicks = 0;
    private static long debugClickLast = 0;
    public static void processDebugClicks(final Context ctx) {
        // The count continues only if the previous tap came within 3000 ms; otherwise it restarts
        // at 0. The first tap scores 0, so the sixth quick tap reaches 5 and, since 5 > 4, opens
        // the dialog.
        debugClicks = (Log.debugClickLast > (System.currentTimeMillis() - 3000)) ? debugClicks + 1 : 0;
        if (Log.debugClicks > 4) {
            Log.showDialogDebug(ctx);
            Log.debugClicks = 0;
        }
        // The timestamp is stored after the check, so each gap is measured from the previous tap,
        // not from the start of the burst.
        Log.debugClickLast = System.currentTimeMillis();
    }

    public static void showDialogDebug(final Context ctx) {
        String message = Log.getBaseInfoString(ctx);
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle("App info")
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Log", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.showDialogLog(ctx);
                    }
                })
                .setNeutralButton("Base URL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.showDialogBaseUrl(ctx);
                    }
                })
                .create();
        dialog.show();

        // The message TextView is looked up after show(), once the dialog has built its layout,
        // and is shrunk to 11sp to fit the long report.
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setTextSize(11);
    }


    public static void showDialogLog(final Context ctx) {
        // The message is a snapshot taken when the dialog is built, so lines logged while it is
        // open appear only after reopening it.
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle("Last " + QUEUE_MAX + " log messages")
                .setMessage(Log.getLogStringBuilder())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setNegativeButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "[" + ctx.getPackageName() + "] App debug info");
                        // Concatenation converts the builder with toString, so the shared text is
                        // plain and carries no error colouring.
                        intent.putExtra(Intent.EXTRA_TEXT, Log.getBaseInfoString(ctx) + "\n\n" + "---------------\n\n" + Log.getLogStringBuilder());
                        ctx.startActivity(Intent.createChooser(intent, null));
                    }
                })
                .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing takes the class lock so it cannot run alongside an append or a
                        // read of the queue.
                        synchronized (Log.class) {
                            Log.queue.clear();
                        }
                        Log.lastError = null;
                    }
                })
                .create();

        dialog.show();

        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setTextSize(10);
    }

    public static void showDialogBaseUrl(final Context ctx) {
        // If the list is null, no dialog is shown.
        final List<String> urls = App.getAllBaseUrls();
        if (urls == null) return;

        String[] names = new String[urls.size()];
        urls.toArray(names);

        // If the current base URL is not in the list, indexOf gives -1, and the dialog opens with
        // no item checked.
        int selectedIndex = urls.indexOf(App.getBaseUrl());
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle("Base URL")
                .setSingleChoiceItems(names, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ignores any index outside the list before reading it.
                        if (which < 0 || which > (urls.size() - 1)) return;

                        String url = urls.get(which);
                        // A choice takes effect as soon as it is tapped, and the dialog closes;
                        // the OK button adds nothing more.
                        App.setBaseUrl(url);
                        Toast.makeText(ctx, "Base URL: " + url, Toast.LENGTH_LONG).show();

                        dialog.dismiss();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create();
        dialog.show();
    }

    /**
     * Builds a plain multi-line report with app, install, signing, device, preference and
     * last-error sections, separated by dashed lines.
     */
    public static String getBaseInfoString(Context ctx) {
        String message = "";

        // app
        message += "Package: " + ctx.getPackageName() + "\n" +
                "ENV: " + AppBase.ENV + "\n" +
                "APP_VERSION: " + AppBase.APP_VERSION + "\n" +
                "APP_VERSION_INT: " + AppBase.APP_VERSION_INT + "\n" +
                "-------------------------------------------\n";
        PackageManager pm = ctx.getPackageManager();
        // If reading the package info or the APK file fails, only the installer, APK size and
        // targetSdkVersion lines are dropped; the rest of the report is still built.
        try {
            ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
            String installerPackageName = pm.getInstallerPackageName(ai.packageName);
            // Any installer other than the Play Store package, including a null one, is labelled
            // "NOT Play Store".
            message += "Installer: " + installerPackageName + " (" + ("com.android.vending".equals(installerPackageName) ? "Play Store" : "NOT Play Store") + ")\n" +
                    "APK size: " + HFileSystem.readableFileSize(new File(ai.publicSourceDir).length()) + "\n" +
                    "targetSdkVersion: " + ai.targetSdkVersion + "\n";
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        // getAppContext must return an Application for these casts to work. A failed fingerprint
        // comes back as null and prints as "null".
        message += "Signature MD5: " + SignedCertificates.getCertificate((Application) AppBase.getAppContext(), "MD5") + "\n" +
                "Signature SHA1: " + SignedCertificates.getCertificate((Application) AppBase.getAppContext(), "SHA1") + "\n" +
                "-------------------------------------------\n";

        // device
        message += "OS: " + AppBase.OS + "\n" +
                "Android: " + Build.VERSION.RELEASE + " (SDK_INT: " + Build.VERSION.SDK_INT + ")\n" +
                "Manufacturer: " + Build.MANUFACTURER + "\n" +
                "Model: " + Build.BRAND + ", " + Build.MODEL + "\n" +
                "Product: " + Build.PRODUCT + " (" + Build.DEVICE + ")\n" +
                "Screen: " + HDevice.getScreenSize(2) + " x " + HDevice.getScreenSize(3) + " x " + HDevice.getScreenDensity(AppBase.getAppContext()) + "\n";
        message += "-------------------------------------------\n";

        // preferences
        message += "Preferences: " + "\n";
        message += HSettings.getAll(false) + "\n";

        // last error
        if (Log.lastError != null) {
            message += "-------------------------------------------\n" +
                       "LAST ERROR: " + "\n";
            message += Log.lastError;
        }

        return message;
    }

    /**
     * Synchronized so the LinkedList is not changed by addToQueue or Clear while it is iterated.
     * The placeholder text stays only when the queue is empty.
     */
    public static synchronized SpannableStringBuilder getLogStringBuilder() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("Log is empty.");

        if (Log.queue.size() > 0) {
            builder.clear();

            for (String s : Log.queue) {
                // Highlighting is chosen by substring: any line containing " | ERROR | " gets
                // white text on a dark red background across the whole line.
                if (s.contains(" | ERROR | ")) {
                    SpannableString ss = new SpannableString(s);
                    ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
                    ss.setSpan(new BackgroundColorSpan(Color.rgb(160, 44, 44)), 0, s.length(), 0);

                    builder.append(ss);
                } else {
                    builder.append(s);
                }

                // Every line, including the last, ends with a newline.
                builder.append("\n");
            }
        }

        return builder;
    }

}
