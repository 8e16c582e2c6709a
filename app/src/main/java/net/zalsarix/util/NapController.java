package net.zalsarix.util;

import android.app.Activity;
import android.util.Base64;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class NapController {

    private static final String TAG = "NapController";

    protected IntNapActivity activity;


    public NapController(IntNapActivity act) {
        this.activity = act;
    }

    /**
     * The cast assumes the IntNapActivity given to the constructor is an Activity. A finishing
     * activity counts as invalid.
     */
    public boolean isValidActivity() {
        if (activity == null) return false;
        return !((Activity) activity).isFinishing();
    }

    /**
     * A null s throws at replace. A failed UTF-8 conversion or JSON parse returns the empty list
     * instead of throwing.
     */
    public ArrayList<HashMap<String, Object>> decode(String s) {
        ArrayList<HashMap<String,Object>> data = new ArrayList<>();

        // replace drops every occurrence of the prefix, not just one at the start.
        byte[] tmp = Base64.decode(s.replace("nap://neg/", ""), Base64.DEFAULT);
        String sData = null;
        try {
            sData = new String(tmp, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "decode, sData: " + sData);

        if (sData != null) {
            try {
                JSONArray array = new JSONArray(new String(tmp, "UTF-8"));

                data = HJSONfunctions.arrayToList(array);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Makes one run(action, null, null) call per entry. Unlike the action, param is not carried
     * over: an entry without "param" gets an empty map.
     */
    public void processNap(ArrayList<HashMap<String, Object>> data) {
        Log.v(TAG, "processNap data: " + data);

        if (data == null) return;

        // the last seen action is kept for entries without their own "action" key
        String actionName = "";
        // Entries are dispatched in list order, so run sees them in the same order as the JSON
        // array.
        for (int i = 0, j = data.size(); i < j; i++) {
            HashMap<String, Object> action = new HashMap<>();
            HashMap<String, Object> param = new HashMap<>();

            Set<String> keySet = data.get(i).keySet();
            Iterator<String> iterator = keySet.iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                if ("action".equals(key)) {
                    // A non-String "action" value throws ClassCastException. For example,
                    // [{action:"a"}, {param:{x:1}}] calls run twice with action "a", and the
                    // second call gets param {x:1}.
                    actionName = (String) data.get(i).get(key);
                }

                if ("param".equals(key)) {
                    // The param map is passed to run as parsed, not copied.
                    param = (HashMap<String, Object>) data.get(i).get(key);
                }
            }

            action.put("action", actionName);
            action.put("param", param);

            Log.v(TAG, "processNap: " + action.toString());
            this.run(action, null, null);
        }
    }

    public IntNapActivity getActivity() {
        return activity;
    }


    public abstract void run(String action, Object param, String origin);

    public abstract void run(HashMap<String, Object> action, View view, String origin);

}
