package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The server's memory: everything is loaded from seed.json at start and changed only by the
 * requests. Doctors are keyed "<doctorId>_<hospitalId>", the form the app uses for IM accounts.
 * Callers synchronize on the store.
 */
final class Store {

    /**
     * The stand-in's answer period: a consultation is to be answered within 48 hours of its creation. Until it is
     * answered or returned, its handleTime holds that answer-by time; after, the time it was handled.
     */
    static final long ANSWER_PERIOD = 48L * 60 * 60 * 1000;

    static final class StoredFile {
        final String contentType;
        final byte[] data;
        final long time;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
            this.time = System.currentTimeMillis();
        }
    }

    final long startTime = System.currentTimeMillis();
    final String baseUrl;
    private final AtomicLong ids = new AtomicLong(10000);
    private final SecureRandom random = new SecureRandom();

    final Map<String, JsonObject> organizations = new LinkedHashMap<>();
    final Map<String, JsonObject> hospitals = new LinkedHashMap<>();
    /** deptId -> {deptId, deptName, deptType, hospitalId}. */
    final Map<String, JsonObject> depts = new LinkedHashMap<>();
    final Map<String, JsonObject> doctors = new LinkedHashMap<>();
    /** Session token -> doctor key. */
    final Map<String, String> sessions = new HashMap<>();
    /** Session token -> login time. */
    final Map<String, Long> sessionTimes = new HashMap<>();
    /** phone -> {code, time, purpose}. */
    final Map<String, JsonObject> authCodes = new HashMap<>();
    /** doctor key -> device ids that logged in by SMS code. */
    final Map<String, Set<String>> devices = new HashMap<>();
    final Set<String> friendPairs = new LinkedHashSet<>();
    /** {from, to, remark, status (NOT_AGREE / AGREED), time}. */
    final List<JsonObject> friendApplies = new ArrayList<>();
    final Map<String, List<String>> topContacts = new HashMap<>();
    final List<JsonObject> teams = new ArrayList<>();
    final Map<String, JsonObject> consultations = new LinkedHashMap<>();
    /** consultation id -> (doctor key -> deletion time) for consultations a doctor no longer sees. */
    final Map<String, Map<String, Long>> removedFor = new HashMap<>();
    final Map<String, List<JsonObject>> messages = new HashMap<>();
    final List<JsonObject> announcements = new ArrayList<>();
    final List<JsonObject> notices = new ArrayList<>();
    final Map<String, JsonObject> videos = new LinkedHashMap<>();
    final Set<String> videoSubscriptions = new LinkedHashSet<>();
    final Map<String, JsonObject> questions = new LinkedHashMap<>();
    /** consultation id -> {sharer, time}; the circle feed. */
    final Map<String, JsonObject> circle = new LinkedHashMap<>();
    final Map<String, JsonObject> settings = new HashMap<>();
    final Map<String, JsonObject> wechat = new HashMap<>();
    final Map<String, JsonObject> calls = new HashMap<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final List<JsonObject> appStatus = new ArrayList<>();
    final List<JsonObject> videoCallStats = new ArrayList<>();
    final List<JsonObject> consultationActions = new ArrayList<>();
    final List<JsonObject> feedbacks = new ArrayList<>();
    final List<JsonObject> analytics = new ArrayList<>();
    JsonObject indexImage;
    /** The home dashboard: banners {image, startTime, endTime, redirectUrl} and modules {name, image, redirectTo, redirectUrl, type}. */
    JsonObject home;
    JsonObject version;
    JsonObject heartDisease;
    /** HD token -> doctor key (or HD telephone for standalone logins). */
    final Map<String, String> hdTokens = new HashMap<>();
    final Map<String, List<JsonObject>> hdMessages = new HashMap<>();
    /** The Discovery tab's laboratory plugins: {id, name, iconUrl, url, description, createTime}. */
    final List<JsonObject> laboratories = new ArrayList<>();
    /** Ward patients by patientId, each with its doctors (keys), labels (names), remark and records. */
    final Map<String, JsonObject> wardPatients = new LinkedHashMap<>();
    /** Patient label name -> label id. */
    final Map<String, String> wardTags = new LinkedHashMap<>();
    /** doctor key -> {channelName, details[{ordeId, name, amount, status, date}]}. */
    final Map<String, JsonObject> wallets = new HashMap<>();

    Store(File seedFile) throws IOException {
        JsonObject seed;
        try (Reader r = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(r).getAsJsonObject();
        }
        baseUrl = str(seed, "baseUrl", "https://static.example");
        for (JsonElement e : arr(seed, "organizations")) {
            JsonObject o = e.getAsJsonObject();
            organizations.put(str(o, "organizationNo", ""), o);
        }
        for (JsonElement e : arr(seed, "images")) {
            JsonObject o = e.getAsJsonObject();
            BufferedImage img = Media.render(o.get("width").getAsInt(), o.get("height").getAsInt(), str(o, "color", null), str(o, "text", ""));
            String name = str(o, "name", "");
            files.put(name, new StoredFile(name.endsWith(".png") ? "image/png" : "image/jpeg",
                    Media.encode(img, name.endsWith(".png") ? "png" : "jpg")));
        }
        for (JsonElement e : arr(seed, "hospitals")) {
            JsonObject h = e.getAsJsonObject();
            hospitals.put(str(h, "id", ""), h);
            indexDepts(str(h, "id", ""), arr(h, "depts"));
        }
        for (JsonElement e : arr(seed, "doctors")) {
            JsonObject d = e.getAsJsonObject();
            String key = str(d, "id", "") + "_" + str(d, "hospitalId", "");
            d.addProperty("key", key);
            if (d.has("stopStartTime")) {
                d.addProperty("stopStartTime", time(d.get("stopStartTime").getAsLong()));
            }
            if (d.has("stopEndTime")) {
                d.addProperty("stopEndTime", time(d.get("stopEndTime").getAsLong()));
            }
            d.addProperty("imToken", token());
            d.addProperty("shortUrl", "https://card.doc-portal.example/af" + str(d, "id", "") + "h" + str(d, "hospitalId", ""));
            String avatar = "avatar-" + key + ".png";
            files.put(avatar, new StoredFile("image/png", Media.encode(Media.render(96, 96, str(d, "color", null),
                    str(d, "name", "").isEmpty() ? "" : str(d, "name", "").substring(0, 1)), "png")));
            d.addProperty("icon", fileUrl(avatar));
            d.addProperty("createTime", startTime - 400L * 86400000L);
            doctors.put(key, d);
            JsonObject s = new JsonObject();
            s.addProperty("newConsultation", true);
            s.addProperty("unprocessedConsultation", true);
            settings.put(key, s);
        }
        for (JsonElement e : arr(seed, "friends")) {
            JsonArray pair = e.getAsJsonArray();
            friendPairs.add(pair(pair.get(0).getAsString(), pair.get(1).getAsString()));
        }
        for (JsonElement e : arr(seed, "friendApplies")) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("status", "NOT_AGREE");
            a.addProperty("time", startTime);
            friendApplies.add(a);
        }
        if (seed.has("topContacts")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("topContacts").entrySet()) {
                List<String> list = new ArrayList<>();
                for (JsonElement k : e.getValue().getAsJsonArray()) {
                    list.add(k.getAsString());
                }
                topContacts.put(e.getKey(), list);
            }
        }
        for (JsonElement e : arr(seed, "teams")) {
            teams.add(e.getAsJsonObject());
        }
        for (JsonElement e : arr(seed, "consultations")) {
            loadConsultation(e.getAsJsonObject());
        }
        for (JsonElement e : arr(seed, "announcements")) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("fromTime", time(a.get("fromTime").getAsLong()));
            a.addProperty("toTime", time(a.get("toTime").getAsLong()));
            announcements.add(a);
        }
        for (JsonElement e : arr(seed, "notices")) {
            JsonObject n = e.getAsJsonObject();
            addNotice(str(n, "receiver", ""), str(n, "type", ""), str(n, "sendObject", ""), str(n, "itemTitle", ""),
                    str(n, "pushContent", ""), str(n, "consultationId", ""), time(n.get("time").getAsLong()))
                    .addProperty("aiUrl", str(n, "aiUrl", ""));
        }
        for (JsonElement e : arr(seed, "videos")) {
            JsonObject v = e.getAsJsonObject();
            v.addProperty("createTime", time(v.get("createTime").getAsLong()));
            String file = str(v, "file", "video-" + str(v, "id", "") + ".mp4");
            files.put(file, new StoredFile("video/mp4", Media.mp4Header()));
            v.addProperty("rsurl", fileUrl(file));
            v.addProperty("iconurl", fileUrl(str(v, "cover", "")));
            v.addProperty("shareUrl", baseUrl + "/pages/video/" + str(v, "id", "") + ".html");
            videos.put(str(v, "id", ""), v);
        }
        for (JsonElement e : arr(seed, "questions")) {
            JsonObject q = e.getAsJsonObject();
            q.addProperty("creationTime", time(q.get("creationTime").getAsLong()));
            q.addProperty("mediaType", str(q, "mediaType", "TEXT"));
            JsonArray answers = arr(q, "answers");
            for (JsonElement a : answers) {
                JsonObject ao = a.getAsJsonObject();
                ao.addProperty("creationTime", time(ao.get("creationTime").getAsLong()));
                ao.addProperty("mediaType", str(ao, "mediaType", "TEXT"));
                ao.addProperty("mediaUrl", str(ao, "mediaUrl", ""));
            }
            q.add("answers", answers);
            questions.put(str(q, "id", ""), q);
        }
        indexImage = seed.has("indexImage") ? seed.getAsJsonObject("indexImage") : new JsonObject();
        if (indexImage.has("fromTime")) {
            indexImage.addProperty("fromTime", time(indexImage.get("fromTime").getAsLong()));
            indexImage.addProperty("toTime", time(indexImage.get("toTime").getAsLong()));
        }
        home = seed.has("home") ? seed.getAsJsonObject("home") : new JsonObject();
        version = seed.has("version") ? seed.getAsJsonObject("version") : new JsonObject();
        String apk = str(version, "apk", "doctor-latest.apk");
        files.put(apk, new StoredFile("application/vnd.android.package-archive",
                ("PK\u0003\u0004 app package, version " + str(version, "latestVersion", "1")).getBytes(StandardCharsets.UTF_8)));
        heartDisease = seed.has("heartDisease") ? seed.getAsJsonObject("heartDisease") : new JsonObject();
        long msgId = 1;
        for (JsonElement e : arr(heartDisease, "groups")) {
            JsonObject g = e.getAsJsonObject();
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement m : arr(g, "messages")) {
                JsonObject mo = m.getAsJsonObject();
                mo.addProperty("messageId", msgId++);
                mo.addProperty("time", formatTime(time(mo.get("time").getAsLong())));
                mo.addProperty("duration", mo.has("duration") ? mo.get("duration").getAsInt() : 0);
                mo.addProperty("state", 0);
                list.add(mo);
            }
            hdMessages.put(str(g, "logId", ""), list);
        }
        for (JsonElement e : arr(seed, "laboratories")) {
            JsonObject l = e.getAsJsonObject();
            l.addProperty("createTime", time(lng(l, "createTime")));
            l.addProperty("iconUrl", fileUrl(str(l, "icon", "")));
            l.addProperty("url", str(l, "url", baseUrl + "/pages/lab/" + str(l, "id", "") + ".html"));
            laboratories.add(l);
        }
        for (JsonElement e : arr(seed, "wardPatients")) {
            JsonObject p = e.getAsJsonObject();
            String id = str(p, "patientId", "");
            p.addProperty("conversationId", "ward-" + id);
            for (String k : new String[]{"admissionDate", "dischargeDate", "bindDate"}) {
                p.addProperty(k, lng(p, k) == 0 ? 0 : time(lng(p, k)));
            }
            p.addProperty("remarkTime", startTime);
            for (JsonElement t : arr(p, "labels")) {
                tagId(t.getAsString());
            }
            for (JsonElement h : arr(p, "healthData")) {
                for (JsonElement r : arr(h.getAsJsonObject(), "records")) {
                    r.getAsJsonObject().addProperty("date", time(lng(r.getAsJsonObject(), "date")));
                }
            }
            for (JsonElement r : arr(p, "medicalRecords")) {
                r.getAsJsonObject().addProperty("date", time(lng(r.getAsJsonObject(), "date")));
            }
            String[][] times = {{"emrs", "recordTime"}, {"inspections", "recordTime"}, {"inspections", "checkingTime"},
                    {"medicalAdvices", "beginTime"}, {"dicoms", "checkingTime"}, {"vitals", "time"}};
            for (String[] t : times) {
                for (JsonElement r : arr(p, t[0])) {
                    r.getAsJsonObject().addProperty(t[1], time(lng(r.getAsJsonObject(), t[1])));
                }
            }
            wardPatients.put(id, p);
        }
        if (seed.has("wallets")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("wallets").entrySet()) {
                JsonObject w = e.getValue().getAsJsonObject();
                for (JsonElement r : arr(w, "details")) {
                    r.getAsJsonObject().addProperty("date", time(lng(r.getAsJsonObject(), "date")));
                }
                wallets.put(e.getKey(), w);
            }
        }
    }

    /** The id of a patient label, made the first time the name is used. */
    String tagId(String name) {
        String id = wardTags.get(name);
        if (id == null) {
            id = String.valueOf(wardTags.size() + 1);
            wardTags.put(name, id);
        }
        return id;
    }

    private void indexDepts(String hospitalId, JsonArray list) {
        for (JsonElement e : list) {
            JsonObject d = e.getAsJsonObject();
            JsonObject copy = new JsonObject();
            copy.addProperty("deptId", str(d, "deptId", ""));
            copy.addProperty("deptName", str(d, "deptName", ""));
            copy.addProperty("deptType", str(d, "deptType", "DEPT"));
            copy.addProperty("hospitalId", hospitalId);
            depts.put(str(d, "deptId", ""), copy);
            indexDepts(hospitalId, arr(d, "depts"));
        }
    }

    private void loadConsultation(JsonObject s) {
        String id = str(s, "id", nextId());
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("applied", str(s, "applied", ""));
        c.addProperty("invited", str(s, "invited", ""));
        c.addProperty("status", str(s, "status", "UNANSWERED"));
        c.addProperty("purpose", str(s, "purpose", ""));
        c.addProperty("consultationType", str(s, "consultationType", "CONSULTATION"));
        c.addProperty("consultationSource", str(s, "consultationSource", "APP"));
        c.addProperty("conversationId", str(s, "conversationId", "team-" + id));
        c.add("itemTitleList", arr(s, "itemTitleList"));
        c.addProperty("patientInfo", str(s, "patientInfo", ""));
        c.addProperty("rejectReason", "");
        long created = time(s.has("creationTime") ? s.get("creationTime").getAsLong() : 0);
        c.addProperty("creationTime", created);
        c.addProperty("updateTime", created);
        c.addProperty("handleTime", created + ANSWER_PERIOD);
        c.addProperty("uploadResult", "SUCCESS");
        JsonArray doctorsIn = new JsonArray();
        doctorsIn.add(str(s, "applied", ""));
        doctorsIn.add(str(s, "invited", ""));
        c.add("doctors", doctorsIn);
        c.add("events", new JsonArray());
        c.add("additionAdvices", new JsonArray());
        c.add("readBy", new JsonArray());
        JsonArray patients = new JsonArray();
        for (JsonElement e : arr(s, "patients")) {
            JsonObject p = e.getAsJsonObject();
            for (JsonElement em : arr(p, "emrs")) {
                JsonObject emr = em.getAsJsonObject();
                emr.addProperty("recordTime", time(emr.get("recordTime").getAsLong()));
                // The record's content is the address of its page (HTML, opened in a web view) or file.
                boolean html = "HTML".equals(str(emr, "type", ""));
                String name = "emr-" + id + "-" + str(emr, "id", "") + (html ? ".html" : ".txt");
                files.put(name, new StoredFile(html ? "text/html; charset=utf-8" : "text/plain; charset=utf-8",
                        str(emr, "content", "").getBytes(StandardCharsets.UTF_8)));
                emr.addProperty("content", fileUrl(name));
            }
            for (JsonElement in : arr(p, "inspections")) {
                JsonObject ins = in.getAsJsonObject();
                ins.addProperty("recordTime", time(ins.get("recordTime").getAsLong()));
                ins.addProperty("checkingTime", time(ins.get("checkingTime").getAsLong()));
                for (JsonElement item : arr(ins, "items")) {
                    item.getAsJsonObject().addProperty("checkingTime", time(lng(item.getAsJsonObject(), "checkingTime")));
                }
            }
            for (JsonElement ma : arr(p, "medicalAdvices")) {
                JsonObject adv = ma.getAsJsonObject();
                adv.addProperty("beginTime", time(adv.get("beginTime").getAsLong()));
                long end = adv.get("endTime").getAsLong();
                adv.addProperty("endTime", end == 0 ? 0 : time(end));
            }
            for (JsonElement dr : arr(p, "dicoms")) {
                JsonObject report = dr.getAsJsonObject();
                String reportId = str(report, "id", "");
                report.addProperty("checkingTime", time(lng(report, "checkingTime")));
                for (JsonElement se : arr(report, "series")) {
                    JsonObject series = se.getAsJsonObject();
                    String seriesId = str(series, "id", "");
                    int n = 0;
                    for (JsonElement im : arr(series, "images")) {
                        String imageId = im.getAsString();
                        BufferedImage img = Media.render(256, 256, n++ % 2 == 0 ? "#777777" : "#999999",
                                str(report, "name", "") + " " + seriesId + "/" + imageId);
                        String base = "dicom/" + id + "/" + reportId + "/" + seriesId + "/" + imageId;
                        files.put(base + ".dcm", new StoredFile("application/dicom",
                                Media.dicom(img, str(p, "name", ""), reportId, seriesId, imageId)));
                        files.put(base + ".jpg", new StoredFile("image/jpeg", Media.encode(img, "jpg")));
                        files.put(base + "-thumbnail.jpg", new StoredFile("image/jpeg",
                                Media.encode(Media.render(64, 64, "#888888", imageId), "jpg")));
                    }
                }
            }
            patients.add(p);
        }
        c.add("patients", patients);
        JsonArray medias = new JsonArray();
        for (JsonElement e : arr(s, "medias")) {
            JsonObject m = e.getAsJsonObject();
            String file = str(m, "name", "");
            String patientId = patients.size() > 0 ? str(patients.get(0).getAsJsonObject(), "id", "") : "";
            StoredFile f = files.get(file);
            medias.add(media(nextId(), patientId, file, str(m, "type", "IMAGE"), str(m, "fileLabel", "NOT_CLASSIFIED"),
                    f == null ? 0 : f.data.length));
        }
        c.add("medias", medias);
        consultations.put(id, c);
        imTeam(c);
        if (s.has("advice")) {
            JsonObject a = s.getAsJsonObject("advice");
            addAdvice(c, str(a, "doctor", ""), str(a, "content", ""), "", a.has("transferHospital") && a.get("transferHospital").getAsBoolean(),
                    false, new JsonArray(), time(a.get("creationTime").getAsLong()));
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(s, "messages")) {
            JsonObject m = e.getAsJsonObject();
            list.add(message(c, str(m, "from", ""), str(m, "msgType", "TEXT"), str(m, "content", ""), "", 0,
                    time(m.get("time").getAsLong())));
        }
        messages.put(id, list);
    }

    /** Keeps the consultation's IM team (its conversation id) with its doctors as members, as this server does in NIM. */
    void imTeam(JsonObject c) {
        List<String> members = new ArrayList<>();
        for (JsonElement e : arr(c, "doctors")) {
            members.add(e.getAsString());
        }
        com.netease.nimlib.standin.NimServer.createTeam(str(c, "conversationId", ""), members.toArray(new String[0]));
    }

    /** A message NIM copied to this server: a text, voice, picture or video sent to a consultation's team joins its history. */
    void copyChatMessage(com.netease.nimlib.sdk.msg.model.IMMessage im) {
        String[] types = {"text", "TEXT", "audio", "AUDIO", "image", "PICTURE", "video", "VIDEO"};
        String type = null;
        for (int i = 0; i < types.length; i += 2) {
            if (types[i].equals(im.getMsgType().name())) {
                type = types[i + 1];
            }
        }
        if (type == null || im.getSessionType() != com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.Team) {
            return;
        }
        Object a = im.getAttachment();
        String url = a instanceof com.netease.nimlib.sdk.msg.attachment.FileAttachment
                ? ((com.netease.nimlib.sdk.msg.attachment.FileAttachment) a).getUrl() : "";
        long dur = a instanceof com.netease.nimlib.sdk.msg.attachment.AudioAttachment
                ? ((com.netease.nimlib.sdk.msg.attachment.AudioAttachment) a).getDuration()
                : a instanceof com.netease.nimlib.sdk.msg.attachment.VideoAttachment
                ? ((com.netease.nimlib.sdk.msg.attachment.VideoAttachment) a).getDuration() : 0;
        for (JsonObject c : consultations.values()) {
            List<JsonObject> history = messages.get(str(c, "id", ""));
            if (history != null && im.getSessionId().equals(str(c, "conversationId", ""))) {
                JsonObject m = message(c, im.getFromAccount(), type, im.getContent() == null ? "" : im.getContent(),
                        url == null ? "" : url, dur, im.getTime());
                // The app keys a chat row by the IM message id: the history row and the sent one are the same.
                m.addProperty("msgId", im.getUuid());
                history.add(m);
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    long time(long v) {
        return Math.abs(v) < 100000000000L ? startTime + v : v;
    }

    String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append("0123456789abcdef".charAt(random.nextInt(16)));
        }
        return sb.toString();
    }

    String smsCode() {
        // Four digits: the login form enables its button only for a four-character code.
        return String.format("%04d", random.nextInt(10000));
    }

    String fileUrl(String name) {
        return baseUrl + "/files/" + name;
    }

    String storeFile(String prefix, String fileName, String contentType, byte[] data) {
        String ext = "";
        if (fileName != null && fileName.lastIndexOf('.') >= 0) {
            ext = fileName.substring(fileName.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "");
        }
        String name = prefix + "-" + nextId() + ext;
        files.put(name, new StoredFile(contentType == null ? guessType(name) : contentType, data));
        return fileUrl(name);
    }

    static String guessType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".amr")) return "audio/amr";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".aac")) return "audio/aac";
        if (n.endsWith(".dcm")) return "application/dicom";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    static String formatTime(long t) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(t));
    }

    static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    boolean isFriend(String a, String b) {
        return a != null && b != null && friendPairs.contains(pair(a, b));
    }

    static String str(JsonObject o, String k, String fallback) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) {
            return fallback;
        }
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static boolean bool(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }

    static long lng(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : 0;
    }

    JsonObject doctorByPhone(String phone) {
        for (JsonObject d : doctors.values()) {
            if (phone != null && phone.equals(str(d, "phone", null))) {
                return d;
            }
        }
        return null;
    }

    /** Finds a doctor from a plain id plus hospital id, or from a full key. */
    JsonObject doctor(String id, String hospitalId) {
        if (id == null) {
            return null;
        }
        JsonObject d = doctors.get(id + "_" + hospitalId);
        if (d == null) {
            d = doctors.get(id);
        }
        if (d == null && (hospitalId == null || hospitalId.isEmpty())) {
            for (JsonObject o : doctors.values()) {
                if (id.equals(str(o, "id", null))) {
                    return o;
                }
            }
        }
        return d;
    }

    // ---------------------------------------------------------------- views

    JsonObject hospitalRef(String hospitalId) {
        JsonObject h = hospitals.get(hospitalId);
        JsonObject o = new JsonObject();
        o.addProperty("id", hospitalId);
        o.addProperty("name", h == null ? "" : str(h, "name", ""));
        return o;
    }

    JsonObject hospitalBase(String hospitalId) {
        JsonObject h = hospitals.get(hospitalId);
        JsonObject o = new JsonObject();
        o.addProperty("hospitalId", hospitalId);
        o.addProperty("hospitalName", h == null ? "" : str(h, "name", ""));
        o.addProperty("hospitalIcon", h == null ? "" : str(h, "icon", ""));
        return o;
    }

    JsonArray deptRefs(JsonObject d) {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(d, "deptIds")) {
            JsonObject dept = depts.get(e.getAsString());
            JsonObject o = new JsonObject();
            o.addProperty("id", e.getAsString());
            o.addProperty("name", dept == null ? "" : str(dept, "deptName", ""));
            list.add(o);
        }
        return list;
    }

    /** The doctor as the contact lists, searches and consultation member lists carry it. */
    JsonObject doctorBrief(String key, String viewer) {
        JsonObject d = doctors.get(key);
        JsonObject o = new JsonObject();
        if (d == null) {
            return o;
        }
        String hid = str(d, "hospitalId", "");
        o.addProperty("id", str(d, "id", ""));
        o.addProperty("name", str(d, "name", ""));
        o.addProperty("iconurl", str(d, "icon", ""));
        o.addProperty("icon", str(d, "icon", ""));
        o.addProperty("title", str(d, "title", ""));
        o.addProperty("phone", str(d, "phone", ""));
        o.addProperty("info", str(d, "info", ""));
        o.addProperty("sex", str(d, "gender", ""));
        o.addProperty("isExpert", bool(d, "isExpert"));
        o.addProperty("isFriend", isFriend(key, viewer));
        o.addProperty("doctorConsultationStatus", str(d, "consultationStatus", "NORMAL"));
        o.addProperty("stopStartTime", lng(d, "stopStartTime"));
        o.addProperty("stopEndTime", lng(d, "stopEndTime"));
        o.addProperty("createTime", lng(d, "createTime"));
        o.addProperty("doctorAndHospitalId", key);
        o.addProperty("saveId", key);
        o.add("hospital", hospitalRef(hid));
        o.add("depts", deptRefs(d));
        JsonArray diseases = new JsonArray();
        int n = 1;
        for (JsonElement e : arr(d, "diseases")) {
            JsonObject x = new JsonObject();
            x.addProperty("id", String.valueOf(n++));
            x.addProperty("name", e.getAsString());
            diseases.add(x);
        }
        o.add("diseases", diseases);
        o.addProperty("joinConsultation", countConsultations(key));
        return o;
    }

    int countConsultations(String key) {
        int n = 0;
        for (JsonObject c : consultations.values()) {
            if (participants(c).contains(key)) {
                n++;
            }
        }
        return n;
    }

    /** The signed-in doctor's own block: get-login-info doctorInfo, profile data, update-info doctorInfo. */
    JsonObject profile(String key) {
        JsonObject d = doctors.get(key);
        JsonObject o = new JsonObject();
        String hid = str(d, "hospitalId", "");
        JsonObject h = hospitals.get(hid);
        String orgNo = h == null ? "" : str(h, "organizationNo", "");
        JsonObject org = organizations.get(orgNo);
        o.addProperty("imToken", str(d, "imToken", ""));
        // The IM account the token is handed out for, as the app server registers it with NIM.
        com.netease.nimlib.standin.NimServer.registerAccount(key, str(d, "imToken", ""));
        o.addProperty("doctorOrganizationNo", orgNo);
        o.addProperty("organizationUrl", org == null ? "" : str(org, "organizationUrl", ""));
        JsonObject doc = new JsonObject();
        doc.addProperty("id", key);
        doc.addProperty("name", str(d, "name", ""));
        doc.addProperty("icon", str(d, "icon", ""));
        doc.addProperty("iconurl", str(d, "icon", ""));
        doc.addProperty("info", str(d, "info", ""));
        doc.addProperty("gender", str(d, "gender", ""));
        doc.addProperty("status", "PASS_CHECK".equals(str(d, "checkStatus", "")) ? 1 : 0);
        doc.addProperty("phone", str(d, "phone", ""));
        doc.addProperty("title", str(d, "title", ""));
        doc.addProperty("hospitalId", hid);
        doc.addProperty("hospitalName", h == null ? "" : str(h, "name", ""));
        doc.add("hospital", hospitalRef(hid));
        doc.addProperty("shortUrl", str(d, "shortUrl", ""));
        doc.addProperty("hasPassword", !str(d, "password", "").isEmpty());
        doc.add("depts", deptRefs(d));
        o.add("doctor", doc);
        return o;
    }

    JsonObject loginInfo(String key, long loginTime) {
        JsonObject d = doctors.get(key);
        JsonObject o = new JsonObject();
        o.addProperty("isSuccess", true);
        o.addProperty("time", loginTime);
        o.addProperty("userId", key);
        o.addProperty("imToken", str(d, "imToken", ""));
        o.addProperty("checkStatus", str(d, "checkStatus", "NOT_CHECK"));
        o.addProperty("leftTime", 0);
        o.addProperty("hasConsultationCircle", bool(d, "hasConsultationCircle"));
        o.addProperty("hasStandalonePassword", !str(d, "password", "").isEmpty());
        o.add("doctorInfo", profile(key));
        return o;
    }

    List<String> participants(JsonObject c) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : arr(c, "doctors")) {
            list.add(e.getAsString());
        }
        return list;
    }

    /** Whether the doctor sees the consultation as an invited member (everyone but the applicant). */
    boolean invitedView(JsonObject c, String viewer) {
        return !viewer.equals(str(c, "applied", ""));
    }

    JsonObject doctorWithHospital(String key) {
        JsonObject o = doctorBrief(key, null);
        o.remove("isFriend");
        return o;
    }

    /** A consultation's doctor: the app reads his id in the "<doctorId>_<hospitalId>" form, his key. */
    JsonObject consultationDoctor(String key) {
        JsonObject o = doctorWithHospital(key);
        o.addProperty("id", key);
        return o;
    }

    JsonObject patientView(JsonObject p, boolean masked, boolean canAdd) {
        JsonObject o = new JsonObject();
        String name = str(p, "name", "");
        if (masked && name.length() > 1) {
            name = name.substring(0, 1) + "**";
        }
        o.addProperty("id", str(p, "id", ""));
        o.addProperty("name", name);
        o.addProperty("ages", str(p, "ages", ""));
        o.addProperty("age", str(p, "ages", ""));
        o.addProperty("sex", str(p, "sex", ""));
        o.addProperty("gender", str(p, "sex", ""));
        o.addProperty("phone", masked ? "" : str(p, "phone", ""));
        o.addProperty("patBedNo", str(p, "patBedNo", ""));
        o.addProperty("hasEmr", arr(p, "emrs").size() > 0 || arr(p, "inspections").size() > 0);
        o.addProperty("hasDicom", arr(p, "dicoms").size() > 0);
        o.addProperty("canAddMedias", canAdd);
        o.addProperty("hasNewDicom", false);
        o.addProperty("hasNewEmr", false);
        o.addProperty("hasNewMedias", false);
        o.addProperty("hasAttach", false);
        return o;
    }

    /**
     * The stored status, save that an unanswered consultation past its answer-by time (handleTime)
     * reads as expired, spelled as the app spells it.
     */
    String status(JsonObject c) {
        String status = str(c, "status", "");
        return "UNANSWERED".equals(status) && lng(c, "handleTime") < System.currentTimeMillis() ? "UNANSWERD_AND_EXPIRED" : status;
    }

    /** A consultation as id-list/query-by-id/detail/list callers read it, for one viewer. */
    JsonObject consultationView(JsonObject c, String viewer, boolean masked) {
        JsonObject o = new JsonObject();
        String id = str(c, "id", "");
        String applied = str(c, "applied", "");
        String invited = str(c, "invited", "");
        String status = status(c);
        JsonObject appliedDoc = doctors.get(applied);
        o.addProperty("id", id);
        o.addProperty("creationTime", lng(c, "creationTime"));
        o.addProperty("crateTime", lng(c, "creationTime"));
        o.addProperty("updateTime", lng(c, "updateTime"));
        o.addProperty("handleTime", lng(c, "handleTime"));
        o.addProperty("purpose", str(c, "purpose", ""));
        o.addProperty("status", status);
        o.addProperty("consultationType", str(c, "consultationType", ""));
        o.addProperty("consultationSource", str(c, "consultationSource", ""));
        o.addProperty("consultationImage", arr(c, "medias").size() > 0
                ? str(arr(c, "medias").get(0).getAsJsonObject(), "thumbnail", "") : "");
        o.addProperty("conversationId", str(c, "conversationId", ""));
        o.add("itemTitleList", arr(c, "itemTitleList"));
        o.addProperty("patientInfo", str(c, "patientInfo", ""));
        o.addProperty("rejectReason", str(c, "rejectReason", ""));
        o.addProperty("isInvited", viewer != null && invitedView(c, viewer));
        o.addProperty("read", viewer != null && arr(c, "readBy").contains(new com.google.gson.JsonPrimitive(viewer)));
        o.addProperty("draft", "");
        o.addProperty("draftUpdateTime", 0);
        o.addProperty("inProgress", "UNANSWERED".equals(status) || "ANSWERED".equals(status));
        boolean open = !"FINISHED".equals(status) && !"REJECTED".equals(status);
        o.addProperty("canCallPatient", open && !masked);
        o.addProperty("canCallDoctor", open && !masked);
        o.addProperty("canAddMedias", open && !masked && viewer != null && viewer.equals(applied));
        o.addProperty("canAddAdditionAdvice", !masked && c.has("advice") && viewer != null && !viewer.equals(applied));
        o.addProperty("doctorNum", participants(c).size());
        JsonArray patients = new JsonArray();
        boolean hasEmr = false;
        boolean hasDicom = false;
        for (JsonElement e : arr(c, "patients")) {
            JsonObject pv = patientView(e.getAsJsonObject(), masked, bool(o, "canAddMedias"));
            hasEmr |= bool(pv, "hasEmr");
            hasDicom |= bool(pv, "hasDicom");
            patients.add(pv);
        }
        o.add("patients", patients);
        o.add("patient", patients.size() > 0 ? patients.get(0) : new JsonObject());
        o.addProperty("hasEmr", hasEmr);
        o.addProperty("hasDicom", hasDicom);
        o.addProperty("hasNewMedias", false);
        o.addProperty("hasNewDicom", false);
        o.addProperty("hasNewEmr", false);
        o.add("hospital", hospitalRef(appliedDoc == null ? "" : str(appliedDoc, "hospitalId", "")));
        o.add("appliedDoctor", consultationDoctor(applied));
        o.add("invitedDoctor", consultationDoctor(invited));
        o.add("events", arr(c, "events"));
        o.add("medias", arr(c, "medias"));
        if (c.has("advice")) {
            o.add("advice", adviceView(c.getAsJsonObject("advice")));
        }
        JsonArray additions = new JsonArray();
        for (JsonElement e : arr(c, "additionAdvices")) {
            additions.add(adviceView(e.getAsJsonObject()));
        }
        o.add("additionAdvices", additions);
        return o;
    }

    JsonObject adviceView(JsonObject a) {
        JsonObject o = new JsonObject();
        String key = str(a, "doctor", "");
        JsonObject d = doctors.get(key);
        o.addProperty("id", str(a, "id", ""));
        o.addProperty("content", str(a, "content", ""));
        o.addProperty("sign", str(a, "sign", ""));
        o.addProperty("creationTime", lng(a, "creationTime"));
        o.addProperty("hasTransferEvent", bool(a, "hasTransferEvent"));
        o.addProperty("audioTime", str(a, "audioTime", ""));
        o.add("doctor", doctorWithHospital(key));
        o.add("hospital", hospitalRef(d == null ? "" : str(d, "hospitalId", "")));
        o.add("reMedias", arr(a, "medias"));
        o.add("medias", arr(a, "medias"));
        return o;
    }

    JsonObject media(String id, String patientId, String file, String type, String label, long size) {
        JsonObject m = new JsonObject();
        String url = fileUrl(file);
        m.addProperty("id", id);
        m.addProperty("patientId", patientId);
        m.addProperty("name", file);
        m.addProperty("type", type);
        m.addProperty("mtype", label);
        m.addProperty("description", "AUDIO".equals(type) ? "2" : "VIDEO".equals(type) ? "3" : "1");
        m.addProperty("content", url);
        m.addProperty("url", url);
        m.addProperty("thumbnail", url);
        m.addProperty("compressImg", url);
        m.addProperty("size", size);
        return m;
    }

    void addAdvice(JsonObject c, String doctor, String content, String sign, boolean transfer, boolean addition,
                   JsonArray medias, long when) {
        JsonObject a = new JsonObject();
        a.addProperty("id", nextId());
        a.addProperty("doctor", doctor);
        a.addProperty("content", content);
        a.addProperty("sign", sign);
        a.addProperty("creationTime", when);
        a.addProperty("hasTransferEvent", transfer);
        a.add("medias", medias);
        if (addition) {
            arr(c, "additionAdvices").add(a);
        } else {
            c.add("advice", a);
            c.addProperty("status", "ANSWERED");
            c.addProperty("handleTime", when);
            JsonArray events = new JsonArray();
            JsonObject ev = new JsonObject();
            ev.addProperty("eventType", "ADVICE");
            ev.addProperty("answerType", "");
            ev.addProperty("time", when);
            events.add(ev);
            if (transfer) {
                JsonObject tv = new JsonObject();
                tv.addProperty("eventType", "TRANSFER_HOSPITAL");
                tv.addProperty("answerType", "");
                tv.addProperty("time", when);
                events.add(tv);
            }
            c.add("events", events);
        }
        touch(c, when);
    }

    void touch(JsonObject c, long when) {
        c.addProperty("updateTime", Math.max(when, lng(c, "updateTime") + 1));
        c.add("readBy", new JsonArray());
    }

    JsonObject message(JsonObject c, String from, String msgType, String content, String url, long dur, long when) {
        JsonObject d = doctors.get(from);
        JsonObject m = new JsonObject();
        m.addProperty("msgId", nextId());
        m.addProperty("teamId", str(c, "conversationId", ""));
        m.addProperty("msgType", msgType);
        m.addProperty("msgTimestamp", when);
        m.addProperty("from", "YUNXIN");
        JsonObject sender = new JsonObject();
        sender.addProperty("userId", from);
        sender.addProperty("name", d == null ? "" : str(d, "name", ""));
        m.add("sender", sender);
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        body.addProperty("url", url);
        body.addProperty("dur", dur);
        JsonObject extra = new JsonObject();
        extra.addProperty("APPLIED_ID", str(c, "applied", ""));
        extra.addProperty("HOSPITAL", d == null ? "" : str(hospitalRef(str(d, "hospitalId", "")), "name", ""));
        extra.addProperty("CONSULTATION_ID", str(c, "id", ""));
        extra.addProperty("ICON", d == null ? "" : str(d, "icon", ""));
        body.addProperty("extra", extra.toString());
        m.add("content", body);
        return m;
    }

    JsonObject addNotice(String receiver, String type, String sendObject, String title, String content, String consultationId, long when) {
        JsonObject n = new JsonObject();
        // The app keys a notice by (id, type) and opens a consultation notice's chat by its id: a
        // notice about a consultation carries that consultation's id.
        n.addProperty("id", consultationId == null || consultationId.isEmpty() ? nextId() : consultationId);
        n.addProperty("pushId", "push-" + nextId());
        n.addProperty("receiverId", receiver);
        n.addProperty("type", type);
        n.addProperty("sendObject", sendObject);
        n.addProperty("itemTitle", title);
        n.addProperty("pushContent", content);
        n.addProperty("consultationId", consultationId);
        n.addProperty("iconUrl", baseUrl + "/files/advert.png");
        n.addProperty("aiUrl", "");
        n.addProperty("time", when);
        n.addProperty("readStatus", false);
        notices.add(n);
        return n;
    }

    JsonObject videoView(JsonObject v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(v, "id", ""));
        o.addProperty("name", str(v, "name", ""));
        o.addProperty("rsurl", str(v, "rsurl", ""));
        o.addProperty("url", str(v, "rsurl", ""));
        o.addProperty("iconurl", str(v, "iconurl", ""));
        o.addProperty("shareUrl", str(v, "shareUrl", ""));
        o.addProperty("createTime", lng(v, "createTime"));
        o.addProperty("readCount", lng(v, "readCount"));
        o.add("doctor", doctorWithHospital(str(v, "doctor", "")));
        return o;
    }

    JsonObject commentView(JsonObject q) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(q, "id", ""));
        o.addProperty("content", str(q, "content", ""));
        o.addProperty("creationTime", lng(q, "creationTime"));
        o.addProperty("mediaType", str(q, "mediaType", "TEXT"));
        o.addProperty("mediaUrl", str(q, "mediaUrl", ""));
        o.addProperty("subCount", arr(q, "answers").size());
        o.add("doctor", doctorWithHospital(str(q, "doctor", "")));
        return o;
    }

    JsonObject qanda(JsonObject q) {
        JsonObject o = new JsonObject();
        o.add("question", commentView(q));
        JsonArray answers = new JsonArray();
        for (JsonElement e : arr(q, "answers")) {
            answers.add(commentView(e.getAsJsonObject()));
        }
        o.add("answers", answers);
        return o;
    }

    List<JsonObject> sortedBy(List<JsonObject> list, final String field, final boolean descending) {
        List<JsonObject> copy = new ArrayList<>(list);
        Collections.sort(copy, (a, b) -> {
            int r = Long.compare(lng(a, field), lng(b, field));
            return descending ? -r : r;
        });
        return copy;
    }
}
