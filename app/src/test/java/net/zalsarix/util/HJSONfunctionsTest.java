package net.zalsarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import de.lanvivo.app.Nap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The conversions that Backend, NapController and Storage rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HJSONfunctionsTest {

    @Test
    public void fromJsonKeepsTypesAndNull() throws Exception {
        HashMap<?, ?> map = (HashMap<?, ?>) HJSONfunctions.fromJsonString(
                "{\"n\":3,\"d\":1.5,\"b\":true,\"s\":\"x\",\"z\":null,\"l\":[{\"a\":[]}]}");
        // Whole numbers stay Integer and decimals stay Double, so they compare equal to 3 and 1.5
        // directly.
        assertEquals(3, map.get("n"));
        assertEquals(1.5, map.get("d"));
        assertEquals(Boolean.TRUE, map.get("b"));
        assertEquals("x", map.get("s"));
        // A JSON null keeps its key, with null as the value, rather than being dropped.
        assertTrue(map.containsKey("z"));
        assertNull(map.get("z"));
        ArrayList<?> list = (ArrayList<?>) map.get("l");
        // An empty array nested inside an object inside a list still becomes an empty ArrayList.
        assertEquals(new ArrayList<>(), ((HashMap<?, ?>) list.get(0)).get("a"));
        // a plain JSON value is parsed too (Storage keeps values as JSON text)
        assertEquals("v", HJSONfunctions.fromJsonString("\"v\""));
    }

    @Test
    public void toJsonConvertsNestedMapsListsAndNull() throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        map.put("list", Arrays.asList("a", 2, null));
        map.put("none", null);
        JSONObject json = (JSONObject) HJSONfunctions.toJSON(map);
        // Java null becomes JSONObject.NULL, both as a map value and inside a list, so the key
        // survives serialisation.
        assertSame(JSONObject.NULL, json.get("none"));
        JSONArray list = json.getJSONArray("list");
        assertEquals(2, list.get(1));
        assertSame(JSONObject.NULL, list.get(2));
        // Going to JSON text and back gives a map equal to the original, with nulls included.
        assertEquals(map, HJSONfunctions.fromJson(new JSONObject(json.toString())));
    }

    @Test
    public void arrayToMapIsKeyedByIndexAndEmptyForEmptyArray() throws Exception {
        // An empty array gives an empty map.
        assertTrue(HJSONfunctions.arrayToMap(new JSONArray()).isEmpty());
        Map<String, Object> map = HJSONfunctions.arrayToMap(new JSONArray("[\"a\",{\"b\":1}]"));
        // The keys are the indexes as strings: "0" and "1".
        assertEquals("a", map.get("0"));
        assertEquals(1, ((HashMap<?, ?>) map.get("1")).get("b"));
    }

    @Test
    public void napLinkDecodesToListOfActionMaps() {
        String json = "[{\"action\":\"go\",\"param\":{\"uri\":\"/x\",\"stack\":\"push\"}},{\"action\":\"toast\"}]";
        // NO_WRAP keeps the Base64 text free of line breaks, so the link stays one token.
        String link = "nap://neg/" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
        ArrayList<HashMap<String, Object>> actions = new Nap(null).decode(link);
        assertEquals(2, actions.size());
        assertEquals("go", actions.get(0).get("action"));
        assertEquals("/x", ((HashMap<?, ?>) actions.get(0).get("param")).get("uri"));
        // A link whose JSON is an object rather than an array decodes to an empty list.
        assertTrue(new Nap(null).decode("nap://neg/" + Base64.encodeToString("{}".getBytes(), Base64.NO_WRAP)).isEmpty());
    }
}
