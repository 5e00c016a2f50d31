/*
 * Fixes how JsonUtil maps JSON text to DataMap and ObjectList. Numbers keep the narrowest type
 * that fits, nulls inside objects are dropped while nulls in arrays are kept, and a top-level
 * scalar is rejected with IOException. toJson writes sets as arrays, map entry sets as objects and
 * JSON nulls as null. asInt and asText convert loosely and fall back to the given default.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void parsesObjectsAndArraysKeepingValueTypes() throws IOException {
        DataMap map = JsonUtil.parse("{\"s\":\"x\",\"i\":7,\"l\":3000000000,\"d\":1.5,\"b\":true,\"n\":null,"
                + "\"o\":{\"a\":[1,null,\"2\",[]]}}", null);
        assertEquals("x", map.get("s"));
        assertEquals(7, map.get("i"));
        // 3000000000 is above the int maximum of 2147483647, so it stays a Long, while 7 becomes
        // an Integer.
        assertEquals(3000000000L, map.get("l"));
        assertEquals(1.5, map.get("d"));
        assertEquals(true, map.get("b"));
        // A member whose value is null is left out of the map entirely, unlike the null inside the
        // array below.
        assertFalse(map.containsKey("n"));
        // The nested empty array compares equal to a new, empty ObjectList.
        assertEquals(Arrays.asList(1, null, "2", new ObjectList()), map.getMap("o").getList("a").items);
        ObjectList list = JsonUtil.parse("[{\"k\":1}]", null);
        assertEquals(1, JsonUtil.getInt(list.getMapAt(0), "k", 0));
        // a bare value is no answer
        assertThrows(IOException.class, () -> JsonUtil.parse("42", null));
    }

    @Test
    public void setsAndJsonNullsAreWrittenAsArraysAndNull() throws Exception {
        assertEquals("[\"a\",\"b\"]", JsonUtil.toJson(new TreeSet<>(Arrays.asList("a", "b"))));
        assertEquals("{\"k\":1}", JsonUtil.toJson(new TreeMap<>(Collections.singletonMap("k", 1)).entrySet()));
        assertEquals("[1,null,{\"n\":null}]", JsonUtil.toJson(new JSONArray("[1,null,{\"n\":null}]")));
    }

    @Test
    public void numbersAndTextsReadEitherWay() {
        // The text "12.9" is cut to 12, a Long becomes an int, and text that is not a number or
        // null gives the default.
        assertEquals(12, JsonUtil.asInt("12.9", 0));
        assertEquals(7, JsonUtil.asInt(7L, 0));
        assertEquals(-1, JsonUtil.asInt("seven", -1));
        assertEquals(-1, JsonUtil.asInt(null, -1));
        assertEquals("7", JsonUtil.asText(7, ""));
        assertEquals("x", JsonUtil.asText("x", ""));
        assertEquals("d", JsonUtil.asText(null, "d"));
    }
}
