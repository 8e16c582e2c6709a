/*
 * Shows an update prompt built from a map with title, changes, url, version and date entries, then
 * carries out the user's choice. "Link" opens the url in the browser. "Ja" downloads it to
 * update.apk through UpdateDownloader behind a cancellable progress dialog and then starts the
 * package installer, with the browser as the last fallback. "Nein" asks whether to forget the
 * update. Forgotten urls are stored as one JSON array string under a single settings key:
 * isUrlDisabled reads it before any prompt and addUrlToDisabled appends to it, so a forgotten url
 * is not offered again. check needs a live activity, because every dialog and intent is started
 * from it.
 */
package net.zalsarix.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Check json for version, try download, install and open, if not possible, link to browser
 */

public class HUpdate {

    /**
     * Settings key for the JSON array of forgotten url strings; when the key is absent, both
     * readers fall back to "[]", an empty list.
     */
    private static final String PREF_DISABLED_URLS = "HUpdate_disabled_urls";

    private static final String TAG = "HUpdate";

    /**
     * init check
     */
    public static void check(final AppCompatActivity ctx, HashMap<String, String> map) {

        Log.v(TAG, "check, map: " + map);

        // A null map means there is no update information, so the method returns before any dialog
        // is built.
        if (map == null) {
            Log.v(TAG, "check, map is null, cancel");
            return;
        }

        String title = map.get("title");
        String changes = map.get("changes");
        final String sUrl = map.get("url");
        String version = map.get("version");
        String date = map.get("date");

        // Title, url and version are required; date and changes are optional and only add text to
        // the message when non-empty.
        if (title == null || sUrl == null || version == null) {
            Log.v(TAG, "check, missing title or url or version, cancel");
            return;
        }

        // The url alone identifies an update here, so a new version published under a different
        // url is offered even if an older one was forgotten.
        if (isUrlDisabled(sUrl)) {
            Log.v(TAG, "check, url is disabled, cancel");
            return;
        }

        // For example, title "App" and version "2.1" give the lines "App" and "Version: 2.1",
        // followed by " (date)" and a changes block only when those values are non-empty.
        String message = "Ein Update ist verfügbar. Herunterladen?\n\n"
                + title + "\n"
                + "Version: " + version
                ;
        if (date != null && !"".equals(date)) {
            message += " (" + date + ")";
        }
        if (changes != null && !"".equals(changes)) {
            message += "\n\nÄnderungen:\n" + changes;
        }

        new AlertDialog.Builder(ctx)
                .setTitle("Update")
                .setMessage(message)
                .setNeutralButton("Link", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
                        ctx.startActivity(browserIntent);
                    }
                })
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The prompt is closed before the progress dialog opens, so only one
                        // dialog is on screen during the download.
                        dialog.dismiss();

                        final ProgressDialog progress = new ProgressDialog(ctx);
                        progress.setTitle("Update");
                        progress.setMessage("Wird heruntergeladen...");
                        // Cancelable means the back key fires the cancel listener set below, which
                        // stops the download task.
                        progress.setCancelable(true);
                        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        // An empty number format hides the numeric count, so only the bar and the
                        // percentage remain.
                        progress.setProgressNumberFormat("");

                        // The callback receives the saved file path, or null when no file was
                        // produced.
                        final UpdateDownloader downloadTask = new UpdateDownloader(sUrl, "update.apk", new UpdateDownloader.OnUpdateDownloaderChange() {

                            @Override
                            public void onPostExecute(final String mediaFile) {

                                Log.v(TAG, "onPostExecute, file: " + mediaFile);

                                if(progress!=null){
                                    progress.dismiss();
                                    if (mediaFile != null) {
                                        // The install intent is posted to the main thread and runs
                                        // 300 ms after the progress dialog is dismissed.
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The path is turned into a content uri through
                                                // FileProvider; the authority string must match a
                                                // provider declared in the manifest, or this call
                                                // throws.
                                                Uri uriForFile = FileProvider.getUriForFile(AppBase.getAppContext(),
                                                    "de.lanvivo.app",
                                                    new File(mediaFile));
                                                Log.v(TAG, "install uri: " + uriForFile);

                                                Intent intent = new Intent(Intent.ACTION_VIEW, uriForFile);
                                                // The read grant lets the installer open the content
                                                // uri, and NEW_TASK starts it in its own task.
                                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE,true);
                                                // First the content uri is tried without a MIME
                                                // type; if that throws, the intent is retried with a
                                                // file uri and the package archive type; if that
                                                // also throws, the download url is opened in the
                                                // browser.
                                                try {
                                                    ctx.startActivity(intent);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "install failed, add specific type and try again, exception: " + e.getMessage());
                                                    try {
                                                        intent.setDataAndType(Uri.fromFile(new File(mediaFile)),
                                                            "application/vnd.android.package-archive");
                                                        ctx.startActivity(intent);
                                                    } catch (Exception ee) {
                                                        // install failed, open web instead
                                                        Log.e(TAG, "install failed, open browser, exception: " + ee.getMessage());
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
                                                        ctx.startActivity(browserIntent);
                                                    }
                                                }
                                           }
                                        }, 300);
                                    } else {
                                        // A null path shows a failure toast and starts no install.
                                        Toast.makeText(ctx, "Download fehlgeschlagen", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onProgressUpdate(final Long[] values) {
                                if(progress!=null){
                                    // values[0] is used as the current amount and values[1] as the
                                    // maximum of the bar.
                                    progress.setMax(values[1].intValue());
                                    progress.setProgress(values[0].intValue());
                                }
                            }
                        });

                        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Log.v(TAG, "onCancel");
                                // cancel(true) also interrupts the worker thread if the download
                                // is running.
                                downloadTask.cancel(true);
                            }
                        });

                        // The dialog is shown before the task starts, so the first progress
                        // callbacks already have a visible bar.
                        progress.show();

                        // The thread pool executor lets the download run alongside other
                        // AsyncTasks instead of queuing on the default serial executor.
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

                    }
                })
                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // A second confirmation follows; only its "Ja" stores the url, and its
                        // "Nein" leaves the update to be offered on the next check.
                        new AlertDialog.Builder(ctx)
                            .setMessage("Vergessen Sie dieses Update?")
                            .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    addUrlToDisabled(sUrl);
                                }
                            })
                            .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .create().show();
                    }
                })
                .create().show()
        ;
    }

    /**
     * check if an url is disabled
     */
    @SuppressWarnings("unchecked")
    private static boolean isUrlDisabled(String url) {
        Log.v(TAG, "isUrlDisabled: " + url);
        ArrayList<String> list = null;
        try {
            // Any read or parse failure is logged and leaves the list null, which counts as not
            // disabled, so the update is still offered.
            String str_old = HSettings.getString(PREF_DISABLED_URLS, "[]");
            list = (ArrayList<String>) HJSONfunctions.fromJsonString(str_old);
        } catch (Exception e) {
            Log.e(TAG, "isUrlDisabled, Exception in read!");
            e.printStackTrace();
        }
        if (list == null) {
            return false;
        }
        // The match is an exact, case-sensitive string comparison against the stored urls.
        return list.contains(url);
    }

    /**
     * Add url to disabled
     */
    @SuppressWarnings("unchecked")
    private static void addUrlToDisabled(String url) {
        Log.v(TAG, "addUrlToDisabled: " + url);
        ArrayList<String> list = null;
        try {
            String str_old = HSettings.getString(PREF_DISABLED_URLS, "[]");
            list = (ArrayList<String>) HJSONfunctions.fromJsonString(str_old);
        } catch (Exception e) {
            Log.e(TAG, "addUrlToDisabled, Exception in read!");
            e.printStackTrace();
        }
        // When the read failed, a fresh list is started, so the stored value then holds only this
        // url.
        if (list == null) {
            list = new ArrayList<>();
        } else {
            // A url already in the list is not added again, so each url appears at most once.
            if (list.contains(url)) {
                // nothing to do
                return;
            }
        }
        list.add(url);
        try {
            // The list is written back as a JSON string; if serialisation fails, the url is not
            // saved and the update will be offered again.
            HSettings.put(PREF_DISABLED_URLS, HJSONfunctions.toJSON(list).toString());
        } catch (JSONException e) {
            Log.e(TAG, "addUrlToDisabled, JSONException in write!");
            e.printStackTrace();
        }
    }
}
