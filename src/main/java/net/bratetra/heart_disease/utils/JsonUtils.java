/*
 * Shares one JsonParser and one Gson, built in the static block, to convert between JSON text,
 * Gson trees, objects and lists. Malformed text makes Gson throw at runtime, and toJsonObject or
 * toJsonArray also throw when the top-level value is of the other kind.
 */
package net.bratetra.heart_disease.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.List;

public class JsonUtils {
    private static JsonParser mJsonParser;
    private static Gson mGson;

    static {
        mJsonParser = new JsonParser();
        mGson = new Gson();
    }

    /**
     * 将字符串转换成JsonObject
     */
    public static JsonObject toJsonObject(String jsonStr) {
        return mJsonParser.parse(jsonStr).getAsJsonObject();
    }

    public static JsonArray toJsonArray(String jsonStr) {
        return mJsonParser.parse(jsonStr).getAsJsonArray();
    }

    public static JsonArray toJsonArray(List list) {
        return mGson.toJsonTree(list).getAsJsonArray();
    }

    /**
     * type must describe a List, such as one from a Gson TypeToken; the elements are not checked
     * against T.
     */
    public static <T> List<T> toList(String jsonStr, Type type) {
        return mGson.fromJson(mJsonParser.parse(jsonStr), type);
    }

    public static <T> List<T> toList(JsonArray jsonArray, Type type) {
        return mGson.fromJson(jsonArray, type);
    }

    public static <T> T toObject(String jsonStr, Class<T> cls) {
        return mGson.fromJson(jsonStr, cls);
    }


    public static <T> T toObject(JsonObject jsonObject, Class<T> cls) {
        return mGson.fromJson(jsonObject, cls);
    }

    public static String toJsonString(Object obj) {
        return mGson.toJson(obj);
    }
}
