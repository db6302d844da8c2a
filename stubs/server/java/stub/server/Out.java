/*
 * Holds one response built by the static factories; the status stays 200 unless changed, as
 * notFound does with 404, and header calls chain.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One response: status, content type, body and extra headers. */
final class Out {
    int status = 200;
    String contentType = "application/json; charset=utf-8";
    byte[] body = new byte[0];
    final Map<String, String> headers = new LinkedHashMap<>();

    static Out json(JsonElement json) {
        Out o = new Out();
        o.body = json.toString().getBytes(StandardCharsets.UTF_8);
        return o;
    }

    /** The app's envelope {code, msg, data}. */
    static Out envelope(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) {
            o.add("data", data);
        }
        return json(o);
    }

    static Out ok(JsonElement data) {
        return envelope(0, "success", data == null ? new JsonObject() : data);
    }

    static Out error(int code, String msg) {
        return envelope(code, msg, null);
    }

    static Out bytes(String contentType, byte[] data) {
        Out o = new Out();
        o.contentType = contentType;
        o.body = data;
        return o;
    }

    static Out html(String html) {
        return bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Out notFound(String path) {
        Out o = bytes("text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        o.status = 404;
        return o;
    }

    Out header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
