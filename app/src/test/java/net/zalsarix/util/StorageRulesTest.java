/*
 * Checks the Storage rules directly, without a page. storageParse fills placeholders from stored
 * values, storageGroupVarsByTarget sorts values under the targets their variables name, and
 * storageLoad reads the preferences file back. var() builds a map from alternating keys and
 * values. Stored values live in Storage's static state, so what storageSet writes in one step is
 * what storageParse reads in the next.
 */
package net.zalsarix.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The storage rules that the storage job rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    private static HashMap<String, Object> var(String... keysAndValues) {
        HashMap<String, Object> m = new HashMap<>();
        // Arguments are taken in pairs, key at i and value at i + 1. With no arguments the map is
        // empty.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @Test
    public void parseFillsVarVarhVarrawAndDefaultsPerTarget() {
        HashMap<String, Object> set = new HashMap<>();
        set.put("name", "Ä \"B\"");
        Storage.storageSet(set);

        HashMap<String, Object> vars = new HashMap<>();
        vars.put("name", var("var", "$js", "varh", "$h", "varraw", "$raw"));
        HashMap<String, Object> missing = var("var", "$m", "default", "x");
        missing.put("target", new ArrayList<>(Arrays.asList("menu")));
        vars.put("missing", missing);

        // var gives the value as a JSON string literal, varh gives the same with quotes
        // HTML-escaped, and varraw gives the bare value. missing targets menu only, so for content
        // $m stays as written.
        assertEquals("\"Ä \\\"B\\\"\" &quot;Ä \\&quot;B\\&quot;&quot; Ä \"B\" $m",
                Storage.storageParse(vars, "content", "$js $h $raw $m"));
        // For menu, the absent value falls back to its default, written as the JSON string "x".
        assertEquals("\"x\"", Storage.storageParse(vars, "menu", "$m"));
    }

    @Test
    public void groupByTargetListsEachAssignedKeyUnderEachOfItsTargets() {
        HashMap<String, Object> vars = new HashMap<>();
        HashMap<String, Object> a = var();
        a.put("target", new ArrayList<>(Arrays.asList("navbar", "menu")));
        vars.put("a", a);
        vars.put("b", var());
        // c has no entry in vars and is dropped. b names no target and goes under content, and a
        // goes under both of its targets.
        HashMap<String, Object> grouped = Storage.storageGroupVarsByTarget(vars, var("a", "1", "b", "2", "c", "3"));
        assertEquals(var("a", "1"), grouped.get("navbar"));
        assertEquals(var("a", "1"), grouped.get("menu"));
        assertEquals(var("b", "2"), grouped.get("content"));
        assertEquals(3, grouped.size());
    }

    @Test
    public void loadReadsWhatAnEarlierRunSavedAndKeepsAppvReadOnly() {
        // The preferences are written as an earlier run would leave them: values wrapped in val,
        // except list, which is stored as a bare array.
        RuntimeEnvironment.getApplication().getSharedPreferences(Storage.PREFS_NAME_STORAGE, Context.MODE_PRIVATE).edit()
                .putString("team", "{\"val\":\"Nord\"}").putString("list", "[1,2]").putString("appv", "{\"val\":\"0.1\"}").commit();
        Storage.storageLoad();
        assertEquals("Nord", Storage.storageGet("team"));
        assertEquals(Arrays.asList(1, 2), Storage.storageGet("list"));
        // appv reads as AppBase.APP_VERSION, not the stored 0.1, and the storageSet below cannot
        // change it.
        assertEquals(AppBase.APP_VERSION, Storage.storageGet("appv"));

        Storage.storageSet(var("appv", "9"));
        assertEquals(AppBase.APP_VERSION, Storage.storageGet("appv"));
    }
}
