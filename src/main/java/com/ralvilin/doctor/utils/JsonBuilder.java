/*
 * Chains string puts into one JSONObject and hands back that same object from getJson. A
 * JSONException is printed and its pair is left out.
 */
package com.ralvilin.doctor.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder {

    private JSONObject json;

    public JsonBuilder() {
        json = new JSONObject();
    }

    public JsonBuilder put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONObject getJson() {
        return this.json;
    }
}
