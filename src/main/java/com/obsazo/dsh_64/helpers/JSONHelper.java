package com.obsazo.dsh_64.helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Flattens JSON values into plain string collections, as read from the game configuration.
 */
public class JSONHelper {

    /**
     * One entry per key of the object. A nested object or array is kept as its JSON text, and a
     * number or boolean as its string form, so {"behavior": 3} gives "behavior" -> "3".
     */
    public static Map<String, String> toMap(JSONObject i_Object) throws JSONException {
        Map<String, String> _map = new HashMap<String, String>();
        // The map keeps no order of the keys.
        Iterator<String> _keys = i_Object.keys();
        while (_keys.hasNext()) {
            String _key = _keys.next();
            // The key comes from keys(), so get finds a value; a JSON null comes back as
            // JSONObject.NULL.
            _map.put(_key, toText(i_Object.get(_key)));
        }
        return _map;
    }

    /**
     * One entry per element, in array order, converted as in toMap.
     */
    public static List<String> toList(JSONArray i_Array) throws JSONException {
        List<String> _list = new ArrayList<String>();
        for (int i = 0; i < i_Array.length(); i++) {
            // A JSON null element becomes a null entry, so the list can hold nulls.
            _list.add(toText(i_Array.get(i)));
        }
        return _list;
    }

    /**
     * JSON null becomes a Java null rather than the text "null".
     */
    private static String toText(Object i_Value) {
        if (i_Value == null || i_Value == JSONObject.NULL) {
            return null;
        }
        // Strings come back as they are, and a nested value as compact JSON: [1,"a"] gives
        // "[1,\"a\"]".
        return i_Value.toString();
    }
}
