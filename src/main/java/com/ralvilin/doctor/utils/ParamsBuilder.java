/*
 * Chains string pairs into a HashMap and returns that same map, raw-typed, from getParams. A
 * repeated key keeps the last value.
 */
package com.ralvilin.doctor.utils;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class ParamsBuilder {

    private Map<String, String> params;

    public ParamsBuilder() {
        params = new HashMap<>();
    }

    public ParamsBuilder put(String key, String value) {
        this.params.put(key, value);
        return this;
    }

    public Map getParams() {
        return this.params;
    }
}
