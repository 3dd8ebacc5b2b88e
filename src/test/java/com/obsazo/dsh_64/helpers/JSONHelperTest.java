package com.obsazo.dsh_64.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The game configuration is read through these: a banner entry as a string map (whose
 * "behavior" BannerFragment parses as an int), the home order as a list in its order.
 */
public class JSONHelperTest {

    @Test
    public void mapKeepsEveryValueAsText() throws Exception {
        // Nested values come back as their JSON text, and JSON null as a Java null whose key still
        // counts in the size.
        Map<String, String> _map = JSONHelper.toMap(new JSONObject(
                "{\"banner-id\":\"banner-shop\",\"behavior\":3,\"more\":{\"a\":[1,2]},\"none\":null}"));
        assertEquals(4, _map.size());
        assertEquals("banner-shop", _map.get("banner-id"));
        assertEquals(3, Integer.parseInt(_map.get("behavior")));
        assertEquals(2, new JSONObject(_map.get("more")).getJSONArray("a").getInt(1));
        assertNull(_map.get("none"));
    }

    @Test
    public void listKeepsTheOrder() throws Exception {
        List<String> _list = JSONHelper.toList(new JSONArray("[\"banners\",\"my-books\",7,[\"x\"]]"));
        // Items that are not strings become their text in place, so positions match the array's.
        assertEquals(Arrays.asList("banners", "my-books", "7", "[\"x\"]"), _list);
    }
}
