package com.ralvilin.doctor.utils.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson helper: beans to JSON text and back.
 */
public class JsonUtils2 {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * For generic types, such as new TypeToken&lt;List&lt;DoctorInfoBean&gt;&gt;() {}.getType().
     */
    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static <T> T parseJson(String json, Type type) {
        return fromJson(json, type);
    }
}
