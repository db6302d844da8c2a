/*
 * Answers the heart-disease /api paths from JSON the store holds, routing by path in handle. The
 * two login paths issue a fresh token that s.hdTokens maps to the user. Every other path, unknown
 * ones included, first needs a known x-auth-token header and otherwise gets code 101. Patient and
 * reply lists are cut into pages of up to 20 from the given index. Message posts, evaluations and
 * checkup results change the store's data in place, and evaluations and checkup results set a
 * reply's status to 1, which summary counts as disposed.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stub.server.Store.arr;
import static stub.server.Store.lng;
import static stub.server.Store.str;

/**
 * The heart-disease module's /api/... paths (flat JSON with a top-level "code"; the session is the
 * x-auth-token header handed out by /api/shared/loginInfo or /api/login). The caller holds the
 * store's lock.
 */
final class HdApi {

    private final Store s;

    HdApi(Store store) {
        this.s = store;
    }

    Out handle(Req req, String path) {
        switch (path) {
            case "/api/shared/loginInfo":
                return sharedLogin(req);
            case "/api/login":
                return login(req);
            default:
                break;
        }
        String who = s.hdTokens.get(req.header("x-auth-token"));
        if (who == null) {
            return code(101);
        }
        switch (path) {
            case "/api/shared/education/grouplist":
            case "/api/education/grouplist":
                return groups();
            case "/api/shared/education/message":
                return messages(req);
            case "/api/shared/education/dispose":
                return dispose(req);
            case "/api/disease/type":
                return diseaseTypes();
            case "/api/followup/pending":
                return patientsWith("FOLLOWUP", 0, req.param("index"));
            case "/api/checkup/list":
                return patientsWith("CHECKUP", 0, req.param("index"));
            case "/api/patient/query":
                return queryPatients(req);
            case "/api/followup/list":
                return followupList(req);
            case "/api/followup/undisposed":
                return replyDetail(req, false);
            case "/api/followup/disposed":
                return replyDetail(req, true);
            case "/api/followup/evaluation":
                return evaluate(req, who);
            case "/api/checkup/detail":
                return replyDetail(req, false);
            case "/api/checkup/result":
                return checkupResult(req, who);
            case "/api/home/suggest":
                return suggest(req, who);
            case "/api/statistics/summary":
                return summary();
            default:
                return Out.notFound(path);
        }
    }

    private static Out code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return Out.json(o);
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        return o;
    }

    /** Signs in with the main app's session id (the text of its SESSION cookie). */
    private Out sharedLogin(Req req) {
        String user = s.sessions.get(req.param("token", ""));
        if (user == null) {
            return code(101);
        }
        String token = s.token();
        s.hdTokens.put(token, user);
        JsonObject d = s.doctors.get(user);
        JsonObject o = ok();
        o.addProperty("name", str(d, "name", ""));
        o.addProperty("hospitalName", str(s.hospitalRef(str(d, "hospitalId", "")), "name", ""));
        o.addProperty("unionMode", req.boolParam("unionMode"));
        return Out.json(o).header("x-auth-token", token);
    }

    private Out login(Req req) {
        String phone = req.param("telephone", "");
        for (JsonElement e : arr(s.heartDisease, "users")) {
            JsonObject u = e.getAsJsonObject();
            if (phone.equals(str(u, "telephone", "")) && req.param("password", "").equals(str(u, "password", null))) {
                String token = s.token();
                s.hdTokens.put(token, "hd:" + phone);
                JsonObject o = ok();
                for (String k : new String[]{"name", "hospitalName", "title", "gender", "telephone"}) {
                    o.addProperty(k, str(u, k, ""));
                }
                if (u.has("headImg")) {
                    o.addProperty("headImg", str(u, "headImg", ""));
                }
                o.addProperty("role", u.has("role") ? u.get("role").getAsInt() : 0);
                o.add("diseases", arr(s.heartDisease, "diseases"));
                o.add("phases", arr(s.heartDisease, "phases"));
                o.add("impressions", arr(s.heartDisease, "impressions"));
                return Out.json(o).header("x-auth-token", token);
            }
        }
        return code(100);
    }

    private Out groups() {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(s.heartDisease, "groups")) {
            JsonObject g = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            for (String k : new String[]{"logId", "name", "labels", "article", "status"}) {
                if (g.has(k)) {
                    o.add(k, g.get(k));
                }
            }
            List<JsonObject> msgs = s.hdMessages.get(str(g, "logId", ""));
            o.addProperty("num", msgs == null ? 0 : msgs.size());
            JsonArray latest = new JsonArray();
            if (msgs != null) {
                for (JsonObject m : msgs.subList(Math.max(0, msgs.size() - 20), msgs.size())) {
                    latest.add(m);
                }
            }
            o.add("message", latest);
            list.add(o);
        }
        JsonObject o = ok();
        o.addProperty("subject", str(s.heartDisease, "subject", ""));
        o.add("groups", list);
        return Out.json(o);
    }

    private Out messages(Req req) {
        List<JsonObject> all = s.hdMessages.get(req.param("logId", ""));
        if (all == null) {
            return code(1);
        }
        long last = req.longParam("lastMsgId", 0);
        List<JsonObject> older = new ArrayList<>();
        for (JsonObject m : all) {
            if (last <= 0 || lng(m, "messageId") < last) {
                older.add(m);
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject m : older.subList(Math.max(0, older.size() - 20), older.size())) {
            list.add(m);
        }
        JsonObject o = ok();
        o.add("messages", list);
        return Out.json(o);
    }

    private Out dispose(Req req) {
        List<JsonObject> all = s.hdMessages.get(req.param("logId", ""));
        if (all == null) {
            return code(1);
        }
        int type = (int) req.longParam("type", 1);
        String content = req.param("content", "");
        Req.Part file = req.file("file");
        if (type == 2) {
            if (file == null) {
                return code(1);
            }
            content = s.storeFile("hd-voice", file.fileName, file.contentType, file.data);
        } else if (content.trim().isEmpty()) {
            return code(1);
        }
        long id = 1;
        for (List<JsonObject> l : s.hdMessages.values()) {
            for (JsonObject m : l) {
                id = Math.max(id, lng(m, "messageId") + 1);
            }
        }
        JsonObject m = new JsonObject();
        m.addProperty("messageId", id);
        m.addProperty("type", type);
        m.addProperty("content", content);
        m.addProperty("duration", (int) req.longParam("duration", 0));
        m.addProperty("time", Store.formatTime(System.currentTimeMillis()));
        m.addProperty("state", 0);
        all.add(m);
        JsonObject o = ok();
        o.addProperty("messageId", id);
        o.addProperty("time", str(m, "time", ""));
        o.addProperty("duration", m.get("duration").getAsInt());
        o.addProperty("content", content);
        return Out.json(o);
    }

    private Out diseaseTypes() {
        JsonObject o = ok();
        o.add("diseases", arr(s.heartDisease, "diseases"));
        o.add("phases", arr(s.heartDisease, "phases"));
        return Out.json(o);
    }

    private JsonObject patient(String id) {
        for (JsonElement e : arr(s.heartDisease, "patients")) {
            if (id.equals(str(e.getAsJsonObject(), "patientId", ""))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject reply(String id) {
        for (JsonElement e : arr(s.heartDisease, "replies")) {
            if (id.equals(str(e.getAsJsonObject(), "replyId", ""))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject patientView(JsonObject p, JsonObject r) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"patientId", "name", "gender", "birthDate", "diagnoseDate", "operationTime", "phase",
                "diseaseNames", "labelIds", "labelNames"}) {
            o.add(k, p.has(k) ? p.get(k) : new com.google.gson.JsonPrimitive(""));
        }
        if (r != null) {
            o.add("replyId", r.get("replyId"));
            o.addProperty("finishTime", str(r, "finishTime", ""));
            o.addProperty("phase", str(r, "phase", str(p, "phase", "")));
        }
        return o;
    }

    private Out patientsWith(String kind, int status, String index) {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(s.heartDisease, "replies")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject p = patient(str(r, "patientId", ""));
            if (p != null && kind.equals(str(r, "kind", "")) && (int) lng(r, "status") == status) {
                list.add(patientView(p, r));
            }
        }
        int from = 0;
        try {
            from = index == null ? 0 : Integer.parseInt(index);
        } catch (NumberFormatException ignored) {
            // A bad index pages from the start.
        }
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, from); i < list.size() && page.size() < 20; i++) {
            page.add(list.get(i));
        }
        JsonObject o = ok();
        o.add("patients", page);
        return Out.json(o);
    }

    private Out queryPatients(Req req) {
        String name = req.param("key", req.param("name", "")).toLowerCase();
        String disease = req.param("diseaseId", "");
        String phase = req.param("phaseId", "");
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(s.heartDisease, "patients")) {
            JsonObject p = e.getAsJsonObject();
            boolean hasDisease = false;
            for (JsonElement d : arr(p, "diseaseIds")) {
                hasDisease |= disease.equals(d.getAsString());
            }
            if ((name.isEmpty() || str(p, "name", "").toLowerCase().contains(name))
                    && (disease.isEmpty() || hasDisease)
                    && (phase.isEmpty() || phase.equals(str(p, "phaseId", "")))) {
                list.add(patientView(p, null));
            }
        }
        int from = (int) Math.max(0, req.longParam("index", 0));
        JsonArray page = new JsonArray();
        for (int i = from; i < list.size() && page.size() < 20; i++) {
            page.add(list.get(i));
        }
        JsonObject o = ok();
        o.add("patients", page);
        return Out.json(o);
    }

    private Out followupList(Req req) {
        JsonObject p = patient(req.param("patientId", ""));
        if (p == null) {
            return code(1);
        }
        JsonObject o = patientView(p, null);
        o.addProperty("code", 0);
        JsonArray records = new JsonArray();
        for (JsonElement e : arr(s.heartDisease, "replies")) {
            JsonObject r = e.getAsJsonObject();
            if (str(p, "patientId", "").equals(str(r, "patientId", "")) && "FOLLOWUP".equals(str(r, "kind", ""))) {
                JsonObject rec = new JsonObject();
                rec.add("replyId", r.get("replyId"));
                rec.addProperty("phase", str(r, "phase", ""));
                rec.addProperty("status", lng(r, "status"));
                rec.addProperty("evaluation", str(r, "evaluation", ""));
                rec.addProperty("suggestion", str(r, "suggestion", ""));
                records.add(rec);
            }
        }
        o.add("records", records);
        return Out.json(o);
    }

    private Out replyDetail(Req req, boolean disposed) {
        JsonObject r = reply(req.param("replyId", ""));
        JsonObject p = r == null ? null : patient(str(r, "patientId", ""));
        if (p == null) {
            return code(1);
        }
        JsonObject o = patientView(p, r);
        o.addProperty("code", 0);
        o.addProperty("weight", r.has("weight") ? r.get("weight").getAsFloat() : 0f);
        o.addProperty("height", r.has("height") ? r.get("height").getAsFloat() : 0f);
        o.add("issues", arr(r, "issues"));
        o.add("categorys", arr(r, "categorys"));
        if (disposed) {
            o.add("questions", arr(r, "answers"));
            o.addProperty("evaluation", str(r, "evaluation", ""));
            o.addProperty("doctorName", str(r, "doctorName", ""));
            if (r.has("suggestion")) {
                o.addProperty("suggestion", str(r, "suggestion", ""));
            }
            if (r.has("path")) {
                o.addProperty("path", str(r, "path", ""));
            }
        }
        return Out.json(o);
    }

    private String doctorName(String who) {
        if (who.startsWith("hd:")) {
            for (JsonElement e : arr(s.heartDisease, "users")) {
                if (who.substring(3).equals(str(e.getAsJsonObject(), "telephone", ""))) {
                    return str(e.getAsJsonObject(), "name", "");
                }
            }
            return "";
        }
        return str(s.doctors.get(who), "name", "");
    }

    private Out evaluate(Req req, String who) {
        JsonObject r = reply(req.param("replyId", ""));
        if (r == null || !"FOLLOWUP".equals(str(r, "kind", ""))) {
            return code(1);
        }
        JsonArray posted;
        try {
            posted = JsonParser.parseString(req.param("answer", "")).getAsJsonArray();
        } catch (RuntimeException notAList) {
            return code(1);
        }
        r.addProperty("status", 1);
        r.addProperty("evaluation", req.param("evaluation", ""));
        r.addProperty("suggestion", req.param("suggestion", ""));
        r.addProperty("labelIds", req.param("labelIds", ""));
        r.addProperty("answer", req.param("answer", ""));
        r.add("answers", answers(r, posted));
        r.addProperty("doctorName", doctorName(who));
        r.addProperty("finishTime", Store.formatTime(System.currentTimeMillis()));
        label(patient(str(r, "patientId", "")), req.param("labelIds", ""));
        return Out.json(ok());
    }

    /**
     * The posted answers ({questionId, itemIds, content}) as the disposed follow-up shows them: each question of
     * the reply's form with the chosen item's text and the written text, completed when answered.
     */
    private static JsonArray answers(JsonObject r, JsonArray posted) {
        Map<String, JsonObject> byQuestion = new HashMap<>();
        for (JsonElement e : posted) {
            byQuestion.put(str(e.getAsJsonObject(), "questionId", ""), e.getAsJsonObject());
        }
        JsonArray list = new JsonArray();
        for (JsonElement c : arr(r, "categorys")) {
            for (JsonElement qe : arr(c.getAsJsonObject(), "questions")) {
                JsonObject q = qe.getAsJsonObject();
                JsonObject a = byQuestion.get(str(q, "questionId", ""));
                String content = "";
                if (a != null) {
                    for (JsonElement item : arr(q, "items")) {
                        if (str(a, "itemIds", "").trim().equals(str(item.getAsJsonObject(), "itemId", ""))) {
                            content = str(item.getAsJsonObject(), "content", "");
                        }
                    }
                    content = (content + " " + str(a, "content", "")).trim();
                }
                JsonObject o = new JsonObject();
                o.addProperty("orderNumber", lng(q, "orderNumber"));
                o.addProperty("description", str(q, "description", ""));
                o.addProperty("content", content);
                o.addProperty("completed", a == null ? 0 : 1);
                list.add(o);
            }
        }
        return list;
    }

    /** Gives the patient the impression labels of the evaluation (ids such as ",1,3"), with their names. */
    private void label(JsonObject p, String labelIds) {
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String id : labelIds.split(",")) {
            for (JsonElement group : arr(s.heartDisease, "impressions")) {
                for (JsonElement l : arr(group.getAsJsonObject(), "labels")) {
                    if (!id.trim().isEmpty() && id.trim().equals(str(l.getAsJsonObject(), "labelId", ""))) {
                        ids.add(id.trim());
                        names.add(str(l.getAsJsonObject(), "name", ""));
                    }
                }
            }
        }
        p.addProperty("labelIds", String.join(",", ids));
        p.addProperty("labelNames", String.join(",", names));
    }

    private Out checkupResult(Req req, String who) {
        JsonObject r = reply(req.param("replyId", ""));
        if (r == null || !"CHECKUP".equals(str(r, "kind", ""))) {
            return code(1);
        }
        r.addProperty("status", 1);
        r.addProperty("approval", req.param("approval", ""));
        r.addProperty("defectIds", req.param("defectIds", ""));
        r.addProperty("doctorName", doctorName(who));
        r.addProperty("finishTime", Store.formatTime(System.currentTimeMillis()));
        return Out.json(ok());
    }

    private Out suggest(Req req, String who) {
        String content = req.param("content", "");
        if (content.trim().isEmpty()) {
            return code(1);
        }
        JsonObject f = new JsonObject();
        f.addProperty("id", s.nextId());
        f.addProperty("doctor", who);
        f.addProperty("content", content);
        f.addProperty("time", System.currentTimeMillis());
        s.feedbacks.add(f);
        return Out.json(ok());
    }

    private Out summary() {
        int total = 0;
        int nativeInput = 0;
        int nativeRetain = 0;
        int nativeDisposal = 0;
        Map<String, Integer> outerInput = new LinkedHashMap<>();
        Map<String, Integer> outerDisposal = new LinkedHashMap<>();
        Map<String, Integer> nativeDetail = new LinkedHashMap<>();
        for (JsonElement e : arr(s.heartDisease, "patients")) {
            JsonObject p = e.getAsJsonObject();
            total++;
            boolean own = Store.bool(p, "native");
            boolean disposed = false;
            for (JsonElement re : arr(s.heartDisease, "replies")) {
                JsonObject r = re.getAsJsonObject();
                if (str(p, "patientId", "").equals(str(r, "patientId", "")) && lng(r, "status") == 1) {
                    disposed = true;
                }
            }
            String hospital = str(p, "hospitalName", "");
            if (own) {
                nativeInput++;
                if (!Store.bool(p, "lost")) {
                    nativeRetain++;
                }
                if (disposed) {
                    nativeDisposal++;
                    nativeDetail.put(str(p, "phase", ""), nativeDetail.containsKey(str(p, "phase", ""))
                            ? nativeDetail.get(str(p, "phase", "")) + 1 : 1);
                }
            } else {
                outerInput.put(hospital, outerInput.containsKey(hospital) ? outerInput.get(hospital) + 1 : 1);
                if (disposed) {
                    outerDisposal.put(hospital, outerDisposal.containsKey(hospital) ? outerDisposal.get(hospital) + 1 : 1);
                }
            }
        }
        JsonObject o = ok();
        o.addProperty("total", total);
        o.add("outerInput", numbers(outerInput));
        o.add("outerDisposal", numbers(outerDisposal));
        o.addProperty("nativeInput", nativeInput);
        o.addProperty("nativeRetain", nativeRetain);
        o.addProperty("nativeDisposal", nativeDisposal);
        o.addProperty("nativeRetainRate", nativeInput == 0 ? 0f : (float) nativeRetain / nativeInput);
        o.add("nativeDisposalDetail", numbers(nativeDetail));
        return Out.json(o);
    }

    private static JsonArray numbers(Map<String, Integer> map) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", e.getKey());
            o.addProperty("sum", e.getValue());
            list.add(o);
        }
        return list;
    }
}
