/*
 * Base for fragments that host a content WebView, handling storage variables and file attachments.
 * Storage broadcasts with message "set" or "add" and a "vars" extra reach storageUpdate, which
 * groups the values by target. Values for "content" go to the page through neg.storageupdate when
 * the fragment is visible, and are otherwise merged into storageUpdateFridge until
 * emptyStorageUpdateFridge sends them. Values for "more" go to the more menu. Attachment requests
 * are handled by one lazily created Formattach, which also receives activity results; answers go
 * back through neg.formattachreply.
 */
package de.lanvivo.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import net.zalsarix.util.AppWebView;
import net.zalsarix.util.Formattach;
import net.zalsarix.util.FrgBase;
import net.zalsarix.util.HJSONfunctions;
import net.zalsarix.util.Helper;
import net.zalsarix.util.IntFrgContent;
import net.zalsarix.util.Log;
import net.zalsarix.util.Storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for Fragments with a content WebView
 */
@SuppressWarnings("unchecked")
public abstract class FrgContentBase extends FrgBase implements IntFrgContent {
    private static final String TAG = "FrgContentBase";

    /**
     * Set by the subclass when its view is created.
     */
    protected AppWebView webContent;

    // Class handle the file upload
    protected Formattach formattach = null;

    /**
     * Storage variable definitions, replaced as a whole by storageVar and used for placeholder
     * parsing and grouping by target.
     */
    protected HashMap<String, Object> storageVars = new HashMap<String, Object>();
    /**
     * Updates held for the content while the fragment is hidden; null when nothing is held.
     */
    protected HashMap<String, Object> storageUpdateFridge = null;

    protected final BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive:" + intent.getExtras());

            // Only "set" and "add" messages that carry "vars" are applied.
            if (!intent.getStringExtra("message").equals("set")
                    && !intent.getStringExtra("message").equals("add")) {
                return;
            }
            if (!intent.hasExtra("vars")) {
                return;
            }

            storageUpdate((HashMap<String, Object>) intent.getExtras().get("vars"));
        }
    };

    @Override
    public void onPause() {
        Log.v(TAG, "onPause " + title);
        super.onPause();

        // Pauses the WebView by reflection, and exceptions are printed and ignored.
        if (webContent != null) {
            // Disable Js on pause
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause",
                        (Class[])null).invoke(webContent, (Object[])null);

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    // create and refresh rightMenu
    public void moreMenuRefresh() {
        Activity activity = this.getActivity();
        // Returns when detached. When no "more" is stored, null is passed to the menu.
        if (activity == null) {
            return;
        }

        String more = null;
        if (data.containsKey("more")) {
            more = Storage.storageParse(this.storageVars, "more", (String)data.get("more"));
        }

        nap.run("moreMenuRefresh", more, "content");
    }

    // implements IntFrgContent
    @Override
    public void runJs (HashMap<String, Object> params) {
        String js = Helper.prepareRunJsUri(params);

        // Nothing runs when no script can be built from the params.
        if (js != null) {
            webContent.js(js);
        }
    }

    // implements IntFrgContent
    @Override
    public void formattach (HashMap<String, Object> params) {
        // Start input file dialog
        if (formattach == null) {
            // One instance is created and reused, so onActivityResult reaches the Formattach that
            // opened the picker.
            formattach = new Formattach(this);
        }

        Object reply = null;
        try {
            Object result = formattach.formattach(params);

            // Formattach brauch keine response to the webpage
            if (result instanceof String && result.equals("no-reply")) {
                Log.v(TAG, "formattach - no-reply");
                return;
            } else {
                reply = HJSONfunctions.toJSON(result);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException");
            e.printStackTrace();
        }

        formattachReply(reply);
    }

    // implements IntFrgContent
    @Override
    public void formattachReply (Object reply) {
        Log.v(TAG, "formattachReply: " + reply);

        // Reply webpage with selected stuff
        webContent.js("neg.formattachreply(" + reply + ");");
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult, requestCode: " + requestCode
                + ", resultCode: " + resultCode
                + ", data: " + data);

        // redirect result to the formattach instance
        if (formattach != null) {
            // Activity results are ignored until a Formattach exists.
            formattach.onActivityResult(requestCode, resultCode, data);
        }
    }

    // implements IntFrgContent
    @Override
    public void storageVar(HashMap<String, Object> vars) {
        Log.v(TAG, "storageVar: var" + vars);

        // An empty map is ignored and the previous variables are kept.
        if (vars.size() == 0) {
            return;
        }
        this.storageVars = vars;
    }

    // implements IntFrgContent
    @Override
    public void storageUpdate(HashMap<String, Object> vars) {
        Log.v(TAG, "storageUpdate: " + vars);
        // Splits the changed vars into maps keyed by target, such as "content" and "more".
        HashMap<String, Object> targets = Storage.storageGroupVarsByTarget(this.storageVars, vars);

        // send the updated vars to the content, or keep them until it is visible
        if (data.containsKey("content") && targets.containsKey("content")) {
            HashMap<String, Object> storageVarsUpdated
                    = (HashMap<String, Object>)targets.get("content");
            if (storageVarsUpdated != null) {
                // Nulls become "" so that the JSON holds strings. Replacing the value of an
                // existing key during keySet iteration is not a structural change, so the loop is
                // not interrupted.
                for (String key : storageVarsUpdated.keySet()) {
                    // replace null values by empty strings
                    if (storageVarsUpdated.get(key) == null) {
                        storageVarsUpdated.put(key, "");
                    }
                }
            }

            // When visible, the update is sent on the main thread, directly when already on it and
            // otherwise posted to the UI thread.
            if (this.isVisible()) {
                try {
                    final JSONObject json = (JSONObject)HJSONfunctions.toJSON(storageVarsUpdated);
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        webContent.js("neg.storageupdate(" + json + ")");
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webContent.js("neg.storageupdate(" + json + ")");
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // When hidden, updates are merged and later values win: held {a:1} plus {a:2,b:3}
                // becomes {a:2,b:3}.
                if (storageUpdateFridge == null) {
                    storageUpdateFridge = new HashMap<String, Object>();
                }

                if (storageVarsUpdated != null) {
                    for (String key : storageVarsUpdated.keySet()) {
                        storageUpdateFridge.put(key, storageVarsUpdated.get(key));
                    }
                }
            }
        }

        // Updates for the more menu are passed on without holding.
        if (data.containsKey("more") && targets.containsKey("more")) {
            HashMap<String, Object> storageVarsUpdated
                    = (HashMap<String, Object>)targets.get("more");
            nap.run("moreMenuStorageUpdate", storageVarsUpdated, "content");
        }
    }

    // implements IntFrgContent
    public void sendCloudMsgToContent(final Map<String, Object> data) {}

    protected void emptyStorageUpdateFridge() {
        // Does nothing when no updates are held.
        if (storageUpdateFridge == null) {
            return;
        }

        try {
            JSONObject json = (JSONObject)HJSONfunctions.toJSON(storageUpdateFridge);
            webContent.js("neg.storageupdate(" + json + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The held updates are cleared even if the JSON conversion failed, so they are never sent
        // twice.
        storageUpdateFridge = null;
    }
}
