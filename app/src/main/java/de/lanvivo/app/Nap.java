/*
 * Turns named actions into app behaviour for a page or the hosting activity. The string form of
 * run forwards an action straight to the activity; the map form reads "action" and an optional
 * "param" map, handles alerts, toasts, loading state, key-value storage, sharing, a debug dialog
 * and analytics screens itself, and forwards any other name to the activity. Work that touches
 * views is posted with runOnUiThread, and the activity is cast to Activity or AppCompatActivity,
 * so it must be one.
 */
package de.lanvivo.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.AppWebView;
import net.zalsarix.util.FA;
import net.zalsarix.util.HDialog;
import net.zalsarix.util.HJSONfunctions;
import net.zalsarix.util.IntNapActivity;
import net.zalsarix.util.Log;
import net.zalsarix.util.NapController;
import net.zalsarix.util.Storage;

import org.json.JSONException;
import org.json.JSONObject;

public class Nap extends NapController {

    public final String TAG = "Nap";

    public Nap (IntNapActivity activity) {
        super(activity);
    }

    public void run (String action, Object param, String origin) {
        // Does nothing unless the base class reports a valid activity.
        if (isValidActivity()) activity.napActivityAction(action, param, origin);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run (HashMap<String, Object> action, View view, String origin) {

        if (!isValidActivity()) return;

        if (action.containsKey("action")) {
            Log.v(TAG, "run, action: " + action.get("action") + ", param: " + action.get("param") + ", origin: " + origin);

            String a = (String) action.get("action");
            // The empty default lets p.get run when "param" is absent; an explicit null "param"
            // leaves p null, the case analyticsscreen tests.
            HashMap p = new HashMap();
            if (action.containsKey("param")) {
                p = (HashMap) action.get("param");
            }

            switch (a) {
                case "alert":
                    // Values are read here and captured as finals; the dialog itself is built on
                    // the UI thread.
                    final String title = (String) p.get("title"),
                                 text = (String) p.get("text"),
                                 button = (String) p.get("button");
                    ((AppCompatActivity) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            HDialog.alert((AppCompatActivity) activity, title, text, button);
                        }
                    });
                    break;
                case "toast":
                    final String toastText = (String) p.get("text");
                    // Null or empty text shows no toast.
                    if (toastText == null || "".equals(toastText)) break;
                    ((Activity) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText((Activity) activity, toastText, Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                case "loading":
                    // Only a visible view may switch the indicator: "1" sends "enableLoading", any
                    // other value "disableLoading", both through the activity with the same param
                    // map.
                    if (view.isShown()) {
                        if (p.get("loading").equals("1")) run("enableLoading", p, origin);
                        else run("disableLoading", p, origin);
                    }
                    break;
                case "storageset":
                    Storage.storageSet(p);
                    break;
                case "storageget":
                    // "key" is a list of storage keys; each stored value is collected and sent
                    // back to the page as one JSON object, so keys a and b give
                    // neg.storagegetreturn({"a":…,"b":…}). The view must be an AppWebView; a JSON
                    // failure is printed and nothing is sent.
                    if (!p.containsKey("key")) break;

                    HashMap results = new HashMap();
                    ArrayList params = (ArrayList) p.get("key");
                    for (int i = 0; i < params.size(); i++) {
                        String key = (String) params.get(i);
                        results.put(key, Storage.storageGet(key));
                    }
                    try {
                        JSONObject response = (JSONObject) HJSONfunctions.toJSON(results);
                        ((AppWebView)view).js("neg.storagegetreturn(" + response + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case "storageadd":
                    Storage.storageAdd(p);
                    break;
                case "share":
                    // Shares "uri" as plain text with "title" as subject through a chooser; when
                    // no app accepts the intent, a toast reports the action as unsupported on this
                    // device.
                    final String shareUri = (String) p.get("uri"),
                                shareTitle = (String) p.get("title");
                    ((AppCompatActivity) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent shareIntent =
                                ShareCompat.IntentBuilder.from((AppCompatActivity)activity)
                                    .setType("text/plain")
                                    .setText(shareUri)
                                    .setSubject(shareTitle)
                                    .getIntent();

                            if (shareIntent.resolveActivity(((AppCompatActivity)activity).getPackageManager()) != null) {
                                ((AppCompatActivity)activity).startActivity(
                                    Intent.createChooser(shareIntent,
                                        ((AppCompatActivity)activity).getString(R.string.head_share)
                                    )
                                );
                            } else {
                                Toast.makeText((AppCompatActivity)activity,
                                    ((AppCompatActivity)activity).getString(R.string.common_device_unsupported_action),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                case "debug":
                    Log.showDialogDebug((Activity) activity);
                    break;
                case "analyticsscreen":
                    if (p == null) break;
                    // A screen is recorded only with a non-empty "name"; "class" is passed as
                    // given and may be null.
                    if (!p.containsKey("name")) {
                        Log.v(TAG, "analyticsscreen: missing name key, ignore");
                        break;
                    }
                    if (p.get("name") == null || "".equals(p.get("name"))) {
                        Log.v(TAG, "analyticsscreen: name is empty, ignore");
                        break;
                    }
                    FA.analyticsScreen((Activity) activity,
                                        (String) p.get("name"),
                                        (String) p.get("class"));
                    break;
                default:
                    // Any other action goes to the activity with its param map and origin.
                    activity.napActivityAction(a, p, origin);
            }
        } else {
            // A map without "action" is only logged.
            Log.e(TAG, "run: missing action");
        }
    }
}
