// Stand-in for com.codec.map.MapSerializer (origin unknown, served by no registry): serializes a
// string map to a JSON object text, the form the push-payload readers parse.
package com.codec.map;

import org.json.JSONObject;

import java.util.Map;

public class MapSerializer {

    private MapSerializer() {
    }

    /** {"k1":"v1",...}; a null map gives "{}". */
    public static String serialize(Map<String, String> map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                try {
                    json.put(e.getKey(), e.getValue());
                } catch (org.json.JSONException ignored) {
                    // only a null key can fail; such an entry has no JSON form
                }
            }
        }
        return json.toString();
    }
}
