package net.zalsarix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Converts between org.json values and Java maps and lists
 */
public class HJSONfunctions {

    /**
     * Map -> JSONObject, Collection -> JSONArray, recursively; null -> JSONObject.NULL. Strings,
     * numbers, booleans and JSON values are returned as they are.
     */
    public static Object toJSON(Object object) throws JSONException {
        if (object == null) {
            return JSONObject.NULL;
        }
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return json;
        }
        if (object instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object value : (Collection<?>) object) {
                json.put(toJSON(value));
            }
            return json;
        }
        return object;
    }

    /**
     * Parses any JSON text (object, array or plain value) and converts it with fromJson().
     */
    public static Object fromJsonString(String s) throws JSONException {
        return fromJson(new JSONTokener(s).nextValue());
    }

    /**
     * JSONObject -> HashMap, JSONArray -> ArrayList, recursively; JSONObject.NULL -> null.
     * Numbers and booleans keep their type.
     */
    public static Object fromJson(Object json) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            return objectToMap((JSONObject) json);
        }
        if (json instanceof JSONArray) {
            return arrayToList((JSONArray) json);
        }
        return json;
    }

    public static HashMap<String, Object> objectToMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.opt(key)));
        }
        return map;
    }

    /**
     * The element type is the caller's: a list of nap actions is a list of maps.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> arrayToList(JSONArray array) {
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add((T) fromJson(array.opt(i)));
        }
        return list;
    }

    /**
     * A map keyed by the indexes "0", "1", ...; an empty array gives an empty map.
     */
    public static HashMap<String, Object> arrayToMap(JSONArray array) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            map.put(String.valueOf(i), fromJson(array.opt(i)));
        }
        return map;
    }
}
