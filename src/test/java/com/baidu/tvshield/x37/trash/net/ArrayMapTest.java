/*
 * Checks ArrayMap against a HashMap given the same operations. These are 40 puts that force
 * growth, a null key, and an overwrite that must return the old value 7. Every third key is then
 * removed, along with one missing key, before equality and values are compared. Finally, removals
 * through the values and keySet views must change the map itself.
 */
package com.baidu.tvshield.x37.trash.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class ArrayMapTest {

    @Test
    public void keepsEntriesThroughGrowthRemovalAndViews() {
        ArrayMap<String, Integer> map = new ArrayMap<>();
        HashMap<String, Integer> expected = new HashMap<>();
        for (int i = 0; i < 40; i++) {
            map.put("k" + i, i);
            expected.put("k" + i, i);
        }
        map.put(null, -1);
        expected.put(null, -1);
        assertEquals(Integer.valueOf(7), map.put("k7", 70));
        expected.put("k7", 70);
        for (int i = 0; i < 40; i += 3) {
            assertEquals(expected.remove("k" + i), map.remove("k" + i));
        }
        assertNull(map.remove("missing"));
        assertEquals(expected, map);
        assertEquals(Integer.valueOf(-1), map.get(null));

        List<Integer> values = new ArrayList<>(map.values());
        List<Integer> expectedValues = new ArrayList<>(expected.values());
        // Both value lists are sorted because the two maps need not iterate in the same order; a -
        // b cannot overflow for these small values.
        Collections.sort(values, (a, b) -> a - b);
        Collections.sort(expectedValues, (a, b) -> a - b);
        assertEquals(expectedValues, values);

        // Removing the value 70 through the view must also drop its key k7.
        map.values().remove(70);
        assertFalse(map.containsKey("k7"));
        map.keySet().retainAll(Collections.singleton("k1"));
        assertEquals(1, map.size());
        assertTrue(map.entrySet().iterator().next().getKey().equals("k1"));
    }
}
