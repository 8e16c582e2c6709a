/*
 * Holds a static in-memory key/value store, mirrored to the "storage" SharedPreferences as one
 * JSON string per key. Every change is announced through a local broadcast. storageLoad fills the
 * map and adds a read-only "appv" version entry. storageSet wraps values in maps with a "val"
 * field, storageAdd appends to lists, and storageGet unwraps either kind. Each change method saves
 * the whole map and then broadcasts what changed. storageParse and storageGroupVarsByTarget use
 * variable descriptors, which give placeholders, targets and defaults, to insert stored values
 * into text.
 */
package net.zalsarix.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;

public class Storage {

    public static final String PREFS_NAME_STORAGE = "storage";
    public static final String STORAGE_ACTION = "storage.action";

    private static final String TAG = "Storage";

    /**
     * Each value is either a wrapper map (holding "val" and possibly "readonly") or an ArrayList
     * built by storageAdd. The map itself is not synchronized.
     */
    private static HashMap<String, Object> storage = new HashMap<>();


    /**
     * Writes each value into its key's wrapper "val", creating the wrapper if needed, and skips
     * any key marked readonly.
     */
    public static void storageSet(HashMap<String, Object> itemsToSet) {
        Log.v(TAG, "storageSet. itemsToSet: " + itemsToSet);

        if (itemsToSet == null) return;

        Set<String> keySet = itemsToSet.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String var = iterator.next();

            if (Storage.storage.containsKey(var)) {
                HashMap<String, Object> v;
                if (Storage.storage.get(var) instanceof HashMap) {
                    v = (HashMap<String, Object>) Storage.storage.get(var);

                    // This skips read-only entries such as the "appv" entry from storageLoad.
                    // Skipped keys are still listed in the broadcast, because it sends the whole
                    // itemsToSet.
                    if (v.containsKey("readonly") && (v.get("readonly").equals(true))) {
                        continue;
                    }
                } else {
                    // An existing non-map value, such as a list from storageAdd, is replaced by a
                    // fresh wrapper.
                    v = new HashMap<>();
                }

                // An existing wrapper is updated in place, so fields other than "val" are kept.
                v.put("val", itemsToSet.get(var));

                Storage.storage.put(var, v);
            } else {
                HashMap<String, Object> s = new HashMap<>();
                s.put("val", itemsToSet.get(var));
                Storage.storage.put(var, s);
            }
        }

        // The save happens first. sendBroadcastSync then runs local receivers before this method
        // returns.
        Storage.storageSave();

        Intent i = new Intent(Storage.STORAGE_ACTION);
        i.putExtra("message", "set");
        i.putExtra("vars", itemsToSet);
        storageBroadcast(i);
    }

    /**
     * For each key whose value is an ArrayList, appends its elements to the stored list. For
     * example, stored [1,2] plus [3] gives [1,2,3]. Values that are not lists are ignored.
     */
    public static void storageAdd(HashMap<String, Object> itemsToAdd) {
        Log.v(TAG, "storageAdd. itemsToAdd: " + itemsToAdd);

        if (itemsToAdd == null) return;

        Set<String> keySet = itemsToAdd.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String var = iterator.next();

            ArrayList<Object> list = null;
            // If the existing entry is not a list, such as a storageSet wrapper, it is discarded,
            // and the key ends up holding only the added items.
            if (Storage.storage.containsKey(var) && (Storage.storage.get(var) instanceof ArrayList)) {
                list = (ArrayList<Object>) Storage.storage.get(var);
            }
            if (list == null) {
                list = new ArrayList<>();
            }

            if (itemsToAdd.get(var) instanceof ArrayList) {
                ArrayList<Object> value = (ArrayList<Object>) itemsToAdd.get(var);

                for (int i = 0; i < value.size(); i++) {
                    list.add(value.get(i));
                }

                Storage.storage.put(var, list);
            }
        }

        Storage.storageSave();

        Intent i = new Intent(Storage.STORAGE_ACTION);
        i.putExtra("message", "add");
        i.putExtra("vars", itemsToAdd);
        storageBroadcast(i);
    }

    private static void storageBroadcast(Intent i) {
        Log.v(TAG, "storageBroadcast: " + i.getExtras());
        LocalBroadcastManager.getInstance(AppBase.getAppContext()).sendBroadcastSync(i);
    }

    /**
     * Returns a wrapper's "val", or null if the wrapper has none. Lists come back as stored and
     * missing keys as null. The object returned is the one held in the map.
     */
    public static Object storageGet(String key) {
        Object value = null;

        if (Storage.storage.containsKey(key)) {
            value = Storage.storage.get(key);
            if (value instanceof HashMap) {
                if (((HashMap<String, Object>) value).containsKey("val")) {
                    value = ((HashMap<String, Object>) value).get("val");
                } else {
                    value = null;
                }
            }
        }
        Log.v(TAG, "storageGet. " + key + ": " + value);

        return value;
    }

    /**
     * Rewrites every current key as JSON. A null value removes its key from the preferences.
     * apply() writes asynchronously.
     */
    private synchronized static void storageSave() {
        Log.v(TAG, "storageSave");
        SharedPreferences.Editor editor = AppBase.getAppContext().getSharedPreferences(Storage.PREFS_NAME_STORAGE, Context.MODE_PRIVATE).edit();

        Set<String> keySet = Storage.storage.keySet();
        for (String var : keySet) {
            Object data = Storage.storage.get(var);

            if (data == null) {
                editor.remove(var);
            } else if ((data instanceof HashMap) && (((HashMap<String, Object>) data).containsKey("readonly")) && (((HashMap<String, Object>) data).get("readonly").equals(true))) {
                continue;
            } else {
                try {
                    editor.putString(var, HJSONfunctions.toJSON(data).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }

        editor.apply();
    }

    /**
     * Each descriptor in vars may give a "target" list (default ["content"]), a "default" value,
     * and placeholder strings under "var", "varh" and "varraw". Descriptors whose targets do not
     * include target are skipped, and a missing stored value falls back to "default".
     */
    public static String storageParse(HashMap<String, Object> vars, String target, String data) {
        Log.v(TAG, "storageParse: " + vars + " target: " + target);

        if ((vars == null) || (data == null)) return data;

        Object value;

        Set<String> keySet = vars.keySet();
        for (String key : keySet) {
            HashMap<String, Object> var = (HashMap<String, Object>) vars.get(key);

            ArrayList<String> varTarget = (ArrayList) var.get("target");
            if (varTarget == null) {
                varTarget = new ArrayList<>();
                varTarget.add("content");
            }

            if (!varTarget.contains(target)) continue;

            value = Storage.storageGet(key);
            if ((value == null) && (var.containsKey("default"))) {
                value = var.get("default");
            }

            // For "var", a string becomes an escaped, quoted JS literal (abc gives "abc"), other
            // non-null values become JSON text, and null becomes the word null.
            String v = "";
            try {
                if (var.containsKey("var")) {
                    if (value instanceof String) {
                        v = "\"" + Helper.javaScriptEscapeString((String) value) + "\"";
                    } else if (value != null) {
                        v = HJSONfunctions.toJSON(value).toString();
                    } else {
                        v = "null";
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }

            String svar = (String) var.get("var");
            // A descriptor without "var" substitutes nothing, even if it has "varh" or "varraw".
            if (svar == null) continue;

            data = data.replace(svar, v);

            // "varh" gets a quoted string, or null for anything else, then HTML-encodes it. For
            // example, abc becomes &quot;abc&quot;, for use inside an HTML attribute.
            if (var.containsKey("varh")) {
                String varh = "";
                if (var.containsKey("varh")) {
                    if (value instanceof String)
                        varh = "\"" + Helper.javaScriptEscapeString((String) value) + "\"";
                    else
                        varh = "null";
                }
                data = data.replace((String) var.get("varh"), TextUtils.htmlEncode(varh));
            }

            // "varraw" inserts a string value unquoted and unescaped, and inserts an empty string
            // for anything else.
            if (var.containsKey("varraw")) {
                String varraw = "";
                if (var.containsKey("varraw")) {
                    if (value instanceof String)
                        varraw = (String) value;
                }
                data = data.replace((String) var.get("varraw"), varraw);
            }
        }

        return data;
    }

    /**
     * Regroups assignments by target. A var targeting ["content","head"] with assignment 5 gives
     * {content:{u:5}, head:{u:5}}. Vars with no assignment are left out, and vars with no target
     * fall under "content".
     */
    public static HashMap<String, Object> storageGroupVarsByTarget(HashMap<String, Object> varsObjects, HashMap<String, Object> varsAssignments) {
        HashMap<String, Object> groupedVars = new HashMap<>();

        Set<String> keySet = varsObjects.keySet();
        for (String key : keySet) {
            if (!varsAssignments.containsKey(key)) continue;

            HashMap<String, ?> varsObject = (HashMap<String, ?>) varsObjects.get(key);
            ArrayList<String> target = (ArrayList<String>) varsObject.get("target");

            if (target == null) {
                target = new ArrayList<>();
                target.add("content");
            }

            for (int i = 0; i < target.size(); i++) {
                String t = target.get(i);
                HashMap<String, Object> forTarget;
                if (groupedVars.containsKey(t))
                    forTarget = (HashMap<String, Object>) groupedVars.get(t);
                else {
                    forTarget = new HashMap<>();
                    groupedVars.put(t, forTarget);
                }
                forTarget.put(key, varsAssignments.get(key));
            }
        }

        Log.v(TAG, "groupedVars: " + groupedVars);

        return groupedVars;
    }

    /**
     * Merges saved entries into the map without clearing it first. Each preference is expected to
     * be a JSON string, as storageSave writes. Entries that fail to parse, or parse to null, are
     * skipped.
     */
    public static void storageLoad() {
        SharedPreferences settingsPrefs = AppBase.getAppContext().getSharedPreferences(Storage.PREFS_NAME_STORAGE, Context.MODE_PRIVATE);

        HashMap<String, ?> store = (HashMap<String, ?>) settingsPrefs.getAll();
        if (store.size() > 0) {
            Set<String> keySet = store.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();

                String value = (String) store.get(key);

                Object data;
                try {
                    data = HJSONfunctions.fromJsonString(value);
                    if (data == null) continue;
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                Storage.storage.put(key, data);
            }
        }

        // The version entry is installed after loading, so it replaces any saved "appv" and is
        // marked readonly, which keeps storageSet and storageSave away from it.
        HashMap<String, Object> storageVersion = new HashMap<>();
        storageVersion.put("readonly", true);
        storageVersion.put("val", AppBase.APP_VERSION);

        Storage.storage.put("appv", storageVersion);
        Log.v(TAG, "loadStorage. storage: " + Storage.storage);
    }

}
