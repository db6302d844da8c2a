/*
 * Collects string key/value pairs into one JSONObject through chained put calls; build returns
 * that same object, so later puts still change it.
 */
package com.ralvilin.doctor.task.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyBuilder {
    private JSONObject properties;

    public PropertyBuilder() {
        properties = new JSONObject();
    }

    public PropertyBuilder put(String key, String value) {
        try {
            properties.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public JSONObject build() {
        return properties;
    }
}
