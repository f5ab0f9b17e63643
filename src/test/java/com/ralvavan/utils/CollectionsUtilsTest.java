/*
 * Checks the map readers, which convert a stored value to the asked type when they can and
 * otherwise return the given default.
 */
package com.ralvavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionsUtilsTest {

    @Test
    public void readsConvertWhatTheyCanAndFallBackToTheDefault() {
        Map<String, Object> map = new HashMap<>();
        map.put("count", "12");
        map.put("ratio", 3.0);
        map.put("flag", "TRUE");
        map.put("other", "yes");
        map.put("id", 7);
        map.put("nothing", null);
        map.put("tree", new TreeMap<String, Object>());
        List<Object> names = Arrays.<Object>asList("a", "b");
        map.put("names", names);

        assertEquals(12, CollectionsUtils.optIntFromMap(map, "count", -1));
        // A Double is not turned into an int, so the default comes back.
        assertEquals(-1, CollectionsUtils.optIntFromMap(map, "ratio", -1));
        assertEquals(3.0f, CollectionsUtils.optFloatFromMap(map, "ratio", 0), 0);
        assertEquals(12L, CollectionsUtils.optLongFromMap(map, "count", 0));
        assertTrue(CollectionsUtils.optBooleanFromMap(map, "flag", false));
        // "yes" reads as false, not as the default true.
        assertFalse(CollectionsUtils.optBooleanFromMap(map, "other", true));
        assertEquals("7", CollectionsUtils.optStringFromMap(map, "id", null));
        assertEquals("none", CollectionsUtils.optStringFromMap(map, "nothing", "none"));
        // A TreeMap is not a HashMap, so the default, null, comes back.
        assertNull(CollectionsUtils.optHashMapFromMap(map, "tree", null));
        // The same list instance is returned, not a copy.
        assertSame(names, CollectionsUtils.optStringListFromMap(map, "names", null));
        // A null map gives the default.
        assertEquals(5, CollectionsUtils.optIntFromMap(null, "count", 5));
    }
}
