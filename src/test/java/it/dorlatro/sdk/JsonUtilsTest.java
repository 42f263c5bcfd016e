/*
 * Checks JsonUtils: parsing {"a":1} gives 1 for key a and null for an absent key, and text that is
 * not JSON parses to null instead of throwing.
 */
package it.dorlatro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    @Test
    public void readsValuesAndAnswersNullOnBadInput() {
        JSONObject json = JsonUtils.parseJsonObject("{\"a\":1}");
        assertEquals(1, JsonUtils.getValue(json, "a"));
        assertNull(JsonUtils.getValue(json, "missing"));
        assertNull(JsonUtils.parseJsonObject("not json"));
    }
}
