package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stub.server.Store.arr;
import static stub.server.Store.bool;
import static stub.server.Store.lng;
import static stub.server.Store.str;

/**
 * The main app's /app/... paths. Every answer is computed from the store; the caller holds the
 * store's lock.
 */
final class AppApi {

    static final int CODE_SESSION = 101;
    static final int CODE_LOGIN = 2001;
    static final int CODE_FORBIDDEN = 3001;
    static final int CODE_REFUSED = 3002;
    static final int CODE_EXISTS = 3003;
    static final int CODE_BAD_PARAM = 3004;
    static final int CODE_INCOMPATIBLE = 4001;
    static final int CODE_ADVICE_DONE = 4002;
    static final long CODE_LIFETIME = 5 * 60 * 1000L;
    static final long CODE_INTERVAL = 60 * 1000L;
    static final int DOCTOR_VIDEO_NUM = 8;

    private final Store s;
    private final WardApi ward;

    AppApi(Store store) {
        this.s = store;
        this.ward = new WardApi(store);
    }

    Out handle(Req req, String path) {
        if (path.startsWith("/app/af") || path.startsWith("/af")) {
            return card(req, path);
        }
        switch (path) {
            case "/app/user/login-auth-code":
                return loginAuthCode(req);
            case "/app/safe-login":
                return safeLogin(req);
            case "/app/index/image":
                return indexImage();
            case "/app/update":
                return update();
            case "/app/stat/app-status":
                return appStatus(req);
            default:
                break;
        }
        String user = s.sessions.get(req.cookie("SESSION"));
        if (user == null || !s.doctors.containsKey(user)) {
            return Out.error(CODE_SESSION, "登录已失效，请重新登录");
        }
        if (incompatible(req)) {
            return Out.error(CODE_INCOMPATIBLE, "当前版本不兼容，请升级");
        }
        String token = req.cookie("SESSION");
        switch (path) {
            case "/app/get-login-info":
            case "/app/user/get-info":
                return Out.ok(s.loginInfo(user, s.sessionTimes.get(token)));
            case "/app/user/profile":
                return profile(req, user);
            case "/app/logout":
                s.sessions.remove(token);
                s.sessionTimes.remove(token);
                return Out.ok(null);
            case "/app/organization/image":
                return organizationImage(user);
            case "/app/stat/video-call":
                return record(s.videoCallStats, req, user, "conversationId", "event");
            case "/app/announcement":
                return announcements();
            case "/app/consultation/push-notice":
                return pushNotice(req, user);
            case "/app/consultation/id-list":
                return idList(req, user);
            case "/app/consultation/query-by-id":
                return queryById(req, user);
            case "/app/consultation/":
                return consultation(req, user);
            case "/app/consultation/list":
                return consultationList(req, user);
            case "/app/consultation/get-result":
                return getResult(req, user);
            case "/app/consultation/add-consultation":
                return addConsultation(req, user);
            case "/app/consultation/upload":
                return uploadMedia(req, user);
            case "/app/consultation/upload/result":
                return uploadResult(req, user);
            case "/app/consultation/medias":
                return medias(req, user, false);
            case "/app/consultation-circle/medias":
                return medias(req, user, true);
            case "/app/consultation/read-medias":
                return readMedias(req, user);
            case "/app/consultation/patient-infos":
                return patientInfos(req, user, false);
            case "/app/consultation-circle/patient-infos":
                return patientInfos(req, user, true);
            case "/app/consultation/patient-info/emr":
                return emr(req, user, false);
            case "/app/consultation-circle/patient-info/emr":
                return emr(req, user, true);
            case "/app/consultation/patient-info/inspection":
                return inspection(req, user, false);
            case "/app/consultation-circle/patient-info/inspection":
                return inspection(req, user, true);
            case "/app/consultation/patient-info/medical-advices":
                return medicalAdvices(req, user, false);
            case "/app/consultation-circle/patient-info/medical-advices":
                return medicalAdvices(req, user, true);
            case "/app/consultation/patient-info/dicoms":
                return dicoms(req, user, false);
            case "/app/consultation-circle/patient-info/dicoms":
                return dicoms(req, user, true);
            case "/app/consultation/advice":
                return advice(req, user);
            case "/app/consultation/agree-advice":
                return agreeAdvice(req, user);
            case "/app/consultation/reject":
                return reject(req, user);
            case "/app/consultation/action":
                return action(req, user);
            case "/app/consultation/video-failed":
                return videoFailed(req, user);
            case "/app/consultation/add-doctors":
                return addDoctors(req, user);
            case "/app/consultation/get-doctors":
                return getDoctors(req, user);
            case "/app/consultation/delete-doctor":
                return deleteDoctor(req, user);
            case "/app/consultation/call/two-way":
                return twoWayCall(req, user);
            case "/app/consultation/call/cancel-two-way":
                return cancelCall(req, user);
            case "/app/consultation/massage-history":
                return messageHistory(req, user);
            case "/app/consultation/relations":
            case "/app/contacts/relations":
                return relations(user, path.startsWith("/app/consultation"));
            case "/app/consultation/relations/list":
            case "/app/contacts/relations/list":
                return relationsList(req, user, path.startsWith("/app/consultation"));
            case "/app/consultation/relations/find":
            case "/app/contacts/relations/find":
                return find(req, user, path.startsWith("/app/consultation"));
            case "/app/contacts/relation/doctors":
                return relationDoctors(user);
            case "/app/contacts/doctor-info":
                return doctorInfo(req, user);
            case "/app/contacts/consultation/doctor-list":
                return consultationDoctors(user);
            case "/app/contacts/team/doctor-list":
                return teamDoctors(user);
            case "/app/user/add-friend":
                return addFriend(req, user);
            case "/app/user/agree-add-friend":
                return agreeFriend(req, user);
            case "/app/user/delete-friend-apply":
                return deleteApply(req, user);
            case "/app/user/get-friends-apply":
                return friendApplies(user);
            case "/app/user/setting":
                return setting(req, user);
            case "/app/user/send-auth-code":
                return sendAuthCode(user);
            case "/app/user/standalone-password":
                return standalonePassword(req, user);
            case "/app/user/update-info":
                return updateInfo(req, user);
            case "/app/upload":
                return upload(req, user);
            case "/app/resource/add-comment":
                return addComment(req, user);
            case "/app/resource/qanda/detail":
                return qandaDetail(req);
            case "/app/resource/qanda/doctor-question":
                return doctorQuestions(req, user);
            case "/app/resource/qanda/list":
                return qandaList(req);
            case "/app/resource/video-info":
                return videoInfo(req);
            case "/app/video/list":
                return videoList(req);
            case "/app/video/open-notice":
                return openNotice(req, user);
            case "/app/wechat/bind":
                return wechatBind(req, user);
            case "/app/wechat/query-bind":
                return wechatState(user);
            case "/app/wechat/unbind":
                s.wechat.remove(user);
                return wechatState(user);
            case "/app/home/banner":
                return homeBanner();
            case "/app/home/business":
                return homeBusiness();
            case "/app/consultation-circle/list":
                return circleList(req, user);
            case "/app/consultation-circle/share":
                return share(req, user);
            default:
                Out other = ward.handle(req, path, user);
                return other != null ? other : Out.notFound(path);
        }
    }

    // ------------------------------------------------------------------ sign in

    private Out loginAuthCode(Req req) {
        String phone = req.param("phone", "");
        if (phone.isEmpty()) {
            return Out.error(CODE_LOGIN, "请输入手机号");
        }
        if (s.doctorByPhone(phone) == null) {
            return Out.error(CODE_LOGIN, "该手机号未注册");
        }
        return Out.ok(issueCode(phone, "LOGIN"));
    }

    /** Issues an SMS code, at most one a minute per phone: {isSuccess, leftTime}. */
    private JsonObject issueCode(String phone, String purpose) {
        long now = System.currentTimeMillis();
        JsonObject last = s.authCodes.get(phone);
        JsonObject data = new JsonObject();
        if (last != null && now - lng(last, "time") < CODE_INTERVAL) {
            data.addProperty("isSuccess", false);
            data.addProperty("leftTime", (int) ((CODE_INTERVAL - (now - lng(last, "time")) + 999) / 1000));
            return data;
        }
        JsonObject code = new JsonObject();
        code.addProperty("code", s.smsCode());
        code.addProperty("time", now);
        code.addProperty("purpose", purpose);
        s.authCodes.put(phone, code);
        System.out.println("stub-server SMS to " + phone + ": " + str(code, "code", ""));
        data.addProperty("isSuccess", true);
        data.addProperty("leftTime", (int) (CODE_INTERVAL / 1000));
        return data;
    }

    private boolean checkCode(String phone, String given) {
        JsonObject code = s.authCodes.get(phone);
        if (code == null || given == null || !given.equals(str(code, "code", null))
                || System.currentTimeMillis() - lng(code, "time") > CODE_LIFETIME) {
            return false;
        }
        s.authCodes.remove(phone);
        return true;
    }

    private Out safeLogin(Req req) {
        String phone = req.param("phone", "");
        String code = req.param("code");
        String password = req.param("password");
        String device = req.param("deviceId", req.param("uuid", ""));
        if (phone.isEmpty()) {
            return Out.error(CODE_LOGIN, "请输入手机号");
        }
        JsonObject d = s.doctorByPhone(phone);
        if (d == null) {
            return Out.error(CODE_LOGIN, "该手机号未注册");
        }
        String key = str(d, "key", "");
        Set<String> known = s.devices.get(key);
        if (known == null) {
            known = new LinkedHashSet<>();
            s.devices.put(key, known);
        }
        if (code != null) {
            if (!checkCode(phone, code)) {
                return Out.error(CODE_LOGIN, "验证码错误或已过期");
            }
            known.add(device);
        } else {
            String stored = str(d, "password", "");
            if (stored.isEmpty()) {
                return Out.error(CODE_LOGIN, "尚未设置密码，请使用验证码登录");
            }
            if (!stored.equals(password)) {
                return Out.error(CODE_LOGIN, "手机号或密码错误");
            }
            if (bool(d, "trustedDevicesOnly") && !known.contains(device)) {
                JsonObject o = new JsonObject();
                o.addProperty("code", 99);
                o.addProperty("msg", "新设备需要验证");
                o.addProperty("errorUrl", "https://api.clinic.example/app/user/verify-device?deviceId=" + device);
                return Out.json(o);
            }
        }
        // One session per doctor: a new sign-in ends the one before (its next call gets 101).
        Iterator<Map.Entry<String, String>> it = s.sessions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            if (e.getValue().equals(key)) {
                s.sessionTimes.remove(e.getKey());
                it.remove();
            }
        }
        String token = s.token();
        long now = System.currentTimeMillis();
        s.sessions.put(token, key);
        s.sessionTimes.put(token, now);
        JsonObject data = new JsonObject();
        data.addProperty("userId", key);
        data.addProperty("time", now);
        return Out.ok(data).header("Set-Cookie", "SESSION=" + token + "; Path=/");
    }

    private boolean incompatible(Req req) {
        if (!"INCOMPATIBLE".equals(str(s.version, "versionState", ""))) {
            return false;
        }
        String xApp = req.header("X-App");
        if (xApp == null) {
            return false;
        }
        for (String part : xApp.split(",")) {
            if (part.startsWith("ver=")) {
                try {
                    return Integer.parseInt(part.substring(4).trim()) < s.version.get("latestVersion").getAsInt();
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        return false;
    }

    private Out profile(Req req, String user) {
        if (req.boolParam("needNewToken")) {
            s.doctors.get(user).addProperty("imToken", s.token());
        }
        return Out.ok(s.profile(user));
    }

    private Out organizationImage(String user) {
        JsonObject h = s.hospitals.get(str(s.doctors.get(user), "hospitalId", ""));
        String no = h == null ? "" : str(h, "organizationNo", "");
        JsonObject org = s.organizations.get(no);
        JsonObject data = new JsonObject();
        data.addProperty("organizationNo", no);
        data.addProperty("imageUrl", org == null ? "" : str(org, "imageUrl", ""));
        data.addProperty("organizationUrl", org == null ? "" : str(org, "organizationUrl", ""));
        return Out.ok(data);
    }

    /** The home dashboard's banners; the app shows those whose time window holds now. */
    private Out homeBanner() {
        JsonArray images = new JsonArray();
        for (JsonElement e : arr(s.home, "banners")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("startTime", s.time(lng(b, "startTime")));
            o.addProperty("endTime", s.time(lng(b, "endTime")));
            o.addProperty("imageUrl", s.fileUrl(str(b, "image", "")));
            o.addProperty("needRedirect", !str(b, "redirectUrl", "").isEmpty());
            o.addProperty("redirectUrl", str(b, "redirectUrl", ""));
            images.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("isShow", images.size() > 0);
        data.add("images", images);
        return Out.ok(data);
    }

    /** The home dashboard's business modules: H5 ones open redirectUrl, NATIVE ones the screen of their type. */
    private Out homeBusiness() {
        JsonArray modules = new JsonArray();
        for (JsonElement e : arr(s.home, "modules")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("name", str(m, "name", ""));
            o.addProperty("imageUrl", s.fileUrl(str(m, "image", "")));
            o.addProperty("redirectTo", str(m, "redirectTo", ""));
            o.addProperty("redirectUrl", str(m, "redirectUrl", ""));
            o.addProperty("type", str(m, "type", ""));
            modules.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("isShow", modules.size() > 0);
        data.add("modules", modules);
        return Out.ok(data);
    }

    private Out indexImage() {
        JsonObject data = new JsonObject();
        String image = str(s.indexImage, "image", "");
        data.addProperty("imageUrl", image.isEmpty() ? "" : s.fileUrl(image));
        data.addProperty("linkUrl", str(s.indexImage, "linkUrl", ""));
        data.addProperty("fromTime", lng(s.indexImage, "fromTime"));
        data.addProperty("toTime", lng(s.indexImage, "toTime"));
        return Out.ok(data);
    }

    private Out update() {
        JsonObject info = new JsonObject();
        info.addProperty("versionState", str(s.version, "versionState", "COMPATIBLE"));
        info.addProperty("latestVersion", s.version.has("latestVersion") ? s.version.get("latestVersion").getAsInt() : 1);
        info.addProperty("apkUrl", s.fileUrl(str(s.version, "apk", "doctor-latest.apk")));
        info.addProperty("releaseNote", str(s.version, "releaseNote", ""));
        JsonObject data = new JsonObject();
        data.add("updateInfo", info);
        return Out.ok(data);
    }

    private Out appStatus(Req req) {
        String user = s.sessions.get(req.cookie("SESSION"));
        return record(s.appStatus, req, user == null ? "" : user, "loginTime", "logoutTime", "deviceModel", "deviceId", "device");
    }

    private Out record(List<JsonObject> list, Req req, String user, String... keys) {
        JsonObject r = new JsonObject();
        r.addProperty("doctor", user);
        r.addProperty("time", System.currentTimeMillis());
        for (String k : keys) {
            r.addProperty(k, req.param(k, ""));
        }
        list.add(r);
        JsonObject data = new JsonObject();
        data.addProperty("count", list.size());
        return Out.ok(data);
    }

    // ------------------------------------------------------------------ notices

    private Out announcements() {
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (JsonObject a : s.announcements) {
            if (lng(a, "fromTime") <= now && now <= lng(a, "toTime")) {
                list.add(a);
            }
        }
        JsonObject data = new JsonObject();
        data.add("announcementList", list);
        return Out.ok(data);
    }

    private Out pushNotice(Req req, String user) {
        String type = req.param("type", "ALL");
        JsonArray list = new JsonArray();
        for (JsonObject n : s.notices) {
            if (!user.equals(str(n, "receiverId", ""))) {
                continue;
            }
            String t = str(n, "type", "");
            boolean resource = t.startsWith("MEDIAS");
            if ("RESOURCE_NOTICES".equals(type) && resource || "CONSULTATION_NOTICES".equals(type) && t.startsWith("CONSULTATION")) {
                n.addProperty("readStatus", true);
            }
            list.add(n);
        }
        JsonObject data = new JsonObject();
        data.add("pushNotice", list);
        return Out.ok(data);
    }

    // ------------------------------------------------------------------ consultations

    private JsonObject ownConsultation(String id, String user) {
        JsonObject c = s.consultations.get(id == null ? "" : id);
        return c != null && s.participants(c).contains(user) ? c : null;
    }

    /** A consultation the doctor may read: one of theirs, or (for circle paths) one shared to the circle. */
    private JsonObject readable(Req req, String user, boolean circle) {
        String id = circle ? req.param("shareId", req.param("consultationId")) : req.param("consultationId", req.param("shareId"));
        if (circle) {
            JsonObject c = s.consultations.get(id == null ? "" : id);
            return c != null && s.circle.containsKey(id) ? c : null;
        }
        return ownConsultation(id, user);
    }

    private static Out missing() {
        return Out.error(CODE_FORBIDDEN, "会诊不存在或无权查看");
    }

    private JsonObject unprocessedCategory(String user, boolean invited, long since, JsonArray updated, JsonArray deleted) {
        int unprocessed = 0;
        for (JsonObject c : s.consultations.values()) {
            if (!s.participants(c).contains(user) || s.invitedView(c, user) != invited) {
                continue;
            }
            String status = s.status(c);
            if (invited ? "UNANSWERED".equals(status) : "ANSWERED".equals(status)) {
                unprocessed++;
            }
            if (lng(c, "updateTime") > since) {
                updated.add(c);
            }
        }
        for (Map.Entry<String, Map<String, Long>> e : s.removedFor.entrySet()) {
            Long when = e.getValue().get(user);
            JsonObject c = s.consultations.get(e.getKey());
            boolean wasInvited = c == null || !user.equals(str(c, "applied", ""));
            if (when != null && when > since && wasInvited == invited) {
                deleted.add(e.getKey());
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("newUnprocessedCount", unprocessed);
        return o;
    }

    private Out idList(Req req, String user) {
        long since = req.boolParam("forceUpdate") ? 0 : req.longParam("updateTime", 0);
        JsonObject data = new JsonObject();
        for (boolean invited : new boolean[]{true, false}) {
            JsonArray updated = new JsonArray();
            JsonArray deleted = new JsonArray();
            JsonObject cat = unprocessedCategory(user, invited, since, updated, deleted);
            JsonArray ids = new JsonArray();
            for (JsonElement e : updated) {
                JsonObject c = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("id", str(c, "id", ""));
                o.addProperty("crateTime", lng(c, "creationTime"));
                o.addProperty("updateTime", lng(c, "updateTime"));
                ids.add(o);
            }
            cat.add("updatedConsultations", ids);
            cat.add("deletedConsultations", deleted);
            data.add(invited ? "invitedConsultations" : "appliedConsultations", cat);
        }
        data.addProperty("updateTime", System.currentTimeMillis());
        return Out.ok(data);
    }

    private Out queryById(Req req, String user) {
        JsonArray result = new JsonArray();
        try {
            for (JsonElement e : new JsonParser().parse(req.param("ids", "[]")).getAsJsonArray()) {
                JsonObject c = ownConsultation(e.getAsString(), user);
                if (c != null) {
                    result.add(s.consultationView(c, user, false));
                }
            }
        } catch (RuntimeException e) {
            return Out.error(CODE_BAD_PARAM, "ids 格式错误");
        }
        JsonObject data = new JsonObject();
        data.add("consultations", result);
        return Out.ok(data);
    }

    private Out consultation(Req req, String user) {
        JsonObject c = ownConsultation(req.param("id", req.param("consultationId")), user);
        if (c == null) {
            return missing();
        }
        JsonArray readBy = arr(c, "readBy");
        if (!readBy.contains(new JsonPrimitive(user))) {
            readBy.add(user);
            c.add("readBy", readBy);
        }
        JsonObject view = s.consultationView(c, user, false);
        markNew(view, c, user);
        JsonObject data = new JsonObject();
        data.add("consultation", view);
        return Out.ok(data);
    }

    private void markNew(JsonObject view, JsonObject c, String user) {
        JsonArray seen = arr(c, "seen");
        boolean hasEmr = bool(view, "hasEmr");
        boolean hasDicom = bool(view, "hasDicom");
        view.addProperty("hasNewMedias", arr(c, "medias").size() > 0 && !seen.contains(new JsonPrimitive(user + "|MEDIAS")));
        view.addProperty("hasNewEmr", hasEmr && !seen.contains(new JsonPrimitive(user + "|EMR")));
        view.addProperty("hasNewDicom", hasDicom && !seen.contains(new JsonPrimitive(user + "|DICOM")));
        // Each patient's own flags: its files, EMR and DICOM are new until this doctor has read that kind.
        for (JsonElement e : arr(view, "patients")) {
            JsonObject pv = e.getAsJsonObject();
            boolean medias = false;
            for (JsonElement m : arr(c, "medias")) {
                medias |= str(pv, "id", "").equals(str(m.getAsJsonObject(), "patientId", ""));
            }
            pv.addProperty("hasNewMedias", medias && !seen.contains(new JsonPrimitive(user + "|MEDIAS")));
            pv.addProperty("hasNewEmr", bool(pv, "hasEmr") && !seen.contains(new JsonPrimitive(user + "|EMR")));
            pv.addProperty("hasNewDicom", bool(pv, "hasDicom") && !seen.contains(new JsonPrimitive(user + "|DICOM")));
        }
    }

    private Out consultationList(Req req, String user) {
        long since = req.boolParam("forceUpdate") ? 0 : req.longParam("updateTime", 0);
        String otherId = req.param("doctorId");
        String otherHid = req.param("hid");
        String other = otherId == null ? null : otherId + "_" + (otherHid == null ? "" : otherHid);
        JsonObject data = new JsonObject();
        for (boolean invited : new boolean[]{true, false}) {
            JsonArray updated = new JsonArray();
            JsonArray deleted = new JsonArray();
            JsonObject cat = unprocessedCategory(user, invited, since, updated, deleted);
            JsonArray views = new JsonArray();
            for (JsonElement e : updated) {
                JsonObject c = e.getAsJsonObject();
                if (other != null && !s.participants(c).contains(other)) {
                    continue;
                }
                JsonObject v = s.consultationView(c, user, false);
                markNew(v, c, user);
                views.add(v);
            }
            cat.add("updatedConsultations", views);
            cat.add("deletedConsultations", deleted);
            data.add(invited ? "invitedConsultations" : "appliedConsultations", cat);
        }
        data.addProperty("updateTime", System.currentTimeMillis());
        return Out.ok(data);
    }

    private Out getResult(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        JsonObject data = new JsonObject();
        data.addProperty("consultationId", str(c, "id", ""));
        data.addProperty("result", "SUCCESS".equals(str(c, "uploadResult", "")));
        data.addProperty("uploadResult", str(c, "uploadResult", ""));
        return Out.ok(data);
    }

    private Out addConsultation(Req req, String user) {
        JsonObject invitedDoc = s.doctor(req.param("inviteDoctorId"), req.param("inviteHospitalId", ""));
        if (invitedDoc == null) {
            return Out.error(CODE_BAD_PARAM, "受邀医生不存在");
        }
        String invited = str(invitedDoc, "key", "");
        if (invited.equals(user)) {
            return Out.error(CODE_BAD_PARAM, "不能邀请自己");
        }
        String status = str(invitedDoc, "consultationStatus", "NORMAL");
        long now = System.currentTimeMillis();
        if ("NEVER_ACCEPTS".equals(status) || "HAVE_FULL".equals(status) || "SUSPEND_ACCEPTS".equals(status)
                && lng(invitedDoc, "stopStartTime") <= now && now <= lng(invitedDoc, "stopEndTime")) {
            return Out.error(CODE_REFUSED, "该医生暂不接受会诊");
        }
        if (req.param("patientName", "").isEmpty()) {
            return Out.error(CODE_BAD_PARAM, "请填写患者姓名");
        }
        String id = s.nextId();
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("applied", user);
        c.addProperty("invited", invited);
        c.addProperty("status", "UNANSWERED");
        c.addProperty("purpose", req.param("purpose", ""));
        c.addProperty("consultationType", "CONSULTATION");
        c.addProperty("consultationSource", "APP");
        c.addProperty("conversationId", "team-" + id);
        JsonArray titles = new JsonArray();
        titles.add(req.param("purpose", ""));
        // The list row shows [0] as its title and [1] as its subtitle.
        titles.add(req.param("patientName", ""));
        c.add("itemTitleList", titles);
        c.addProperty("patientInfo", "");
        c.addProperty("rejectReason", "");
        c.addProperty("creationTime", now);
        c.addProperty("updateTime", now);
        c.addProperty("handleTime", now + Store.ANSWER_PERIOD);
        c.addProperty("uploadResult", "UPLOADING");
        c.addProperty("inviteDeptId", req.param("inviteDeptId", ""));
        JsonArray members = new JsonArray();
        members.add(user);
        members.add(invited);
        c.add("doctors", members);
        c.add("events", new JsonArray());
        c.add("additionAdvices", new JsonArray());
        c.add("readBy", new JsonArray());
        c.add("medias", new JsonArray());
        JsonObject p = new JsonObject();
        p.addProperty("id", "p" + id);
        p.addProperty("name", req.param("patientName", ""));
        p.addProperty("ages", req.param("age", ""));
        p.addProperty("sex", req.param("sex", ""));
        p.addProperty("phone", req.param("phone", ""));
        p.addProperty("patBedNo", "");
        JsonArray patients = new JsonArray();
        patients.add(p);
        c.add("patients", patients);
        s.consultations.put(id, c);
        s.messages.put(id, new ArrayList<JsonObject>());
        s.imTeam(c);
        s.addNotice(invited, "CONSULTATION", "INVITED", "New consultation",
                str(s.doctors.get(user), "name", "") + " invited you to a consultation", id, now);
        JsonObject data = new JsonObject();
        data.addProperty("consultationId", id);
        return Out.ok(data);
    }

    private Out uploadMedia(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        Req.Part file = req.file("file");
        if (file == null) {
            return Out.error(CODE_BAD_PARAM, "缺少文件");
        }
        String url = s.storeFile("media-" + str(c, "id", ""), file.fileName, file.contentType, file.data);
        String name = url.substring(url.lastIndexOf('/') + 1);
        JsonArray patients = arr(c, "patients");
        String patientId = req.param("patientId", patients.size() > 0 ? str(patients.get(0).getAsJsonObject(), "id", "") : "");
        JsonObject m = s.media(s.nextId(), patientId, name, req.param("mediaType", "IMAGE"),
                req.param("fileLabel", "NOT_CLASSIFIED"), file.data.length);
        m.addProperty("seqNumber", req.param("seqNumber", ""));
        m.addProperty("uploadType", req.param("uploadType", ""));
        m.addProperty("uploader", user);
        arr(c, "medias").add(m);
        c.add("medias", arr(c, "medias"));
        c.add("seen", new JsonArray());
        s.touch(c, System.currentTimeMillis());
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        data.addProperty("id", str(m, "id", ""));
        return Out.ok(data);
    }

    private Out uploadResult(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        String result = req.param("result", "");
        if (!"SUCCESS".equals(result) && !"FAILED".equals(result)) {
            return Out.error(CODE_BAD_PARAM, "result 只能是 SUCCESS 或 FAILED");
        }
        c.addProperty("uploadResult", result);
        s.touch(c, System.currentTimeMillis());
        JsonObject data = new JsonObject();
        data.addProperty("result", "SUCCESS".equals(result));
        data.addProperty("mediaCount", arr(c, "medias").size());
        return Out.ok(data);
    }

    private Out medias(Req req, String user, boolean circle) {
        JsonObject c = readable(req, user, circle);
        if (c == null) {
            return missing();
        }
        String patientId = req.param("patientId", "");
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(c, "medias")) {
            if (patientId.isEmpty() || patientId.equals(str(e.getAsJsonObject(), "patientId", ""))) {
                list.add(e);
            }
        }
        JsonObject data = new JsonObject();
        data.add("medias", list);
        return Out.ok(data);
    }

    private Out readMedias(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        String type = req.param("type", "MEDIAS");
        JsonArray seen = arr(c, "seen");
        if (!seen.contains(new JsonPrimitive(user + "|" + type))) {
            seen.add(user + "|" + type);
        }
        c.add("seen", seen);
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        return Out.ok(data);
    }

    private JsonObject patient(JsonObject c, String patientId) {
        JsonArray patients = arr(c, "patients");
        for (JsonElement e : patients) {
            if (patientId == null || patientId.isEmpty() || patientId.equals(str(e.getAsJsonObject(), "id", ""))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Out patientInfos(Req req, String user, boolean circle) {
        JsonObject c = readable(req, user, circle);
        JsonObject p = c == null ? null : patient(c, req.param("patientId"));
        if (p == null) {
            return missing();
        }
        JsonArray emrs = new JsonArray();
        for (JsonElement e : arr(p, "emrs")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", str(e.getAsJsonObject(), "id", ""));
            o.addProperty("name", str(e.getAsJsonObject(), "name", ""));
            o.addProperty("recordTime", lng(e.getAsJsonObject(), "recordTime"));
            emrs.add(o);
        }
        JsonArray inspections = new JsonArray();
        for (JsonElement e : arr(p, "inspections")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", str(e.getAsJsonObject(), "id", ""));
            o.addProperty("name", str(e.getAsJsonObject(), "name", ""));
            o.addProperty("hasException", bool(e.getAsJsonObject(), "hasException"));
            o.addProperty("recordTime", lng(e.getAsJsonObject(), "recordTime"));
            inspections.add(o);
        }
        boolean standing = false;
        boolean stat = false;
        for (JsonElement e : arr(p, "medicalAdvices")) {
            if (bool(e.getAsJsonObject(), "standing")) {
                standing = true;
            } else {
                stat = true;
            }
        }
        JsonObject data = new JsonObject();
        data.add("emrs", emrs);
        data.add("inspections", inspections);
        data.addProperty("hasStandingOrder", standing);
        data.addProperty("hasStatOrder", stat);
        return Out.ok(data);
    }

    private Out emr(Req req, String user, boolean circle) {
        JsonObject c = readable(req, user, circle);
        String id = req.param("emrId", req.param("id", ""));
        if (c != null) {
            for (JsonElement pe : arr(c, "patients")) {
                for (JsonElement e : arr(pe.getAsJsonObject(), "emrs")) {
                    if (id.equals(str(e.getAsJsonObject(), "id", ""))) {
                        JsonObject data = new JsonObject();
                        data.add("emr", e);
                        return Out.ok(data);
                    }
                }
            }
        }
        return missing();
    }

    private Out inspection(Req req, String user, boolean circle) {
        JsonObject c = readable(req, user, circle);
        String id = req.param("inspectionId", req.param("id", ""));
        if (c != null) {
            for (JsonElement pe : arr(c, "patients")) {
                for (JsonElement e : arr(pe.getAsJsonObject(), "inspections")) {
                    if (id.equals(str(e.getAsJsonObject(), "id", ""))) {
                        JsonObject data = new JsonObject();
                        data.add("inspection", e);
                        return Out.ok(data);
                    }
                }
            }
        }
        return missing();
    }

    private Out medicalAdvices(Req req, String user, boolean circle) {
        JsonObject c = readable(req, user, circle);
        JsonObject p = c == null ? null : patient(c, req.param("patientId"));
        if (p == null) {
            return missing();
        }
        boolean standing = req.boolParam("standing");
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(p, "medicalAdvices")) {
            if (bool(e.getAsJsonObject(), "standing") == standing) {
                list.add(e);
            }
        }
        JsonObject data = new JsonObject();
        data.add("medicalAdvices", list);
        return Out.ok(data);
    }

    private Out dicoms(Req req, String user, boolean circle) {
        JsonObject c = readable(req, user, circle);
        JsonObject p = c == null ? null : patient(c, req.param("patientId"));
        if (p == null) {
            return missing();
        }
        String cid = str(c, "id", "");
        JsonObject format = new JsonObject();
        String base = s.fileUrl("dicom/" + cid + "/{reportId}/{seriesId}/{id}");
        format.addProperty("dcm", base + ".dcm");
        format.addProperty("jpg", base + ".jpg");
        format.addProperty("thumbnail", base + "-thumbnail.jpg");
        long totalJpg = 0;
        long totalDcm = 0;
        JsonArray reports = new JsonArray();
        for (JsonElement re : arr(p, "dicoms")) {
            JsonObject r = re.getAsJsonObject();
            String reportId = str(r, "id", "");
            JsonObject ro = new JsonObject();
            ro.addProperty("id", reportId);
            ro.addProperty("name", str(r, "name", ""));
            ro.addProperty("result", str(r, "result", ""));
            ro.addProperty("seeinfo", str(r, "seeinfo", ""));
            ro.addProperty("checkingTime", str(r, "checkingTime", ""));
            JsonArray reportThumbs = new JsonArray();
            JsonArray seriesList = new JsonArray();
            long reportJpg = 0;
            long reportDcm = 0;
            for (JsonElement se : arr(r, "series")) {
                JsonObject sr = se.getAsJsonObject();
                String seriesId = str(sr, "id", "");
                JsonObject so = new JsonObject();
                JsonArray images = new JsonArray();
                JsonArray thumbs = new JsonArray();
                long seriesJpg = 0;
                long seriesDcm = 0;
                for (JsonElement ie : arr(sr, "images")) {
                    String imageId = ie.getAsString();
                    String file = "dicom/" + cid + "/" + reportId + "/" + seriesId + "/" + imageId;
                    long jpg = size(file + ".jpg");
                    long dcm = size(file + ".dcm");
                    JsonObject io = new JsonObject();
                    io.addProperty("id", imageId);
                    io.addProperty("jpgSize", jpg);
                    io.addProperty("dcmSize", dcm);
                    images.add(io);
                    if (thumbs.size() == 0) {
                        JsonObject t = new JsonObject();
                        t.addProperty("seriesId", seriesId);
                        t.addProperty("id", imageId);
                        t.addProperty("url", s.fileUrl(file + "-thumbnail.jpg"));
                        thumbs.add(t);
                        reportThumbs.add(t);
                    }
                    seriesJpg += jpg;
                    seriesDcm += dcm;
                }
                so.addProperty("id", seriesId);
                so.addProperty("jpgSize", seriesJpg);
                so.addProperty("dcmSize", seriesDcm);
                so.addProperty("showMoreOperation", images.size() > 1);
                so.add("urlFormat", format);
                so.add("thumbnails", thumbs);
                so.add("images", images);
                seriesList.add(so);
                reportJpg += seriesJpg;
                reportDcm += seriesDcm;
            }
            ro.addProperty("jpgSize", reportJpg);
            ro.addProperty("dcmSize", reportDcm);
            ro.add("thumbnails", reportThumbs);
            ro.add("series", seriesList);
            reports.add(ro);
            totalJpg += reportJpg;
            totalDcm += reportDcm;
        }
        JsonObject data = new JsonObject();
        data.add("urlFormat", format);
        data.addProperty("jpgSize", totalJpg);
        data.addProperty("dcmSize", totalDcm);
        data.add("dicoms", reports);
        return Out.ok(data);
    }

    private long size(String file) {
        Store.StoredFile f = s.files.get(file);
        return f == null ? 0 : f.data.length;
    }

    private Out advice(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        if (user.equals(str(c, "applied", ""))) {
            return Out.error(CODE_FORBIDDEN, "申请医生不能填写协诊意见");
        }
        String status = str(c, "status", "");
        if ("REJECTED".equals(status) || "FINISHED".equals(status) && !req.boolParam("addition")) {
            return Out.error(CODE_FORBIDDEN, "会诊已结束");
        }
        boolean addition = req.boolParam("addition");
        if (!addition && c.has("advice")) {
            return Out.error(CODE_ADVICE_DONE, "协诊意见已提交");
        }
        if (addition && !c.has("advice")) {
            return Out.error(CODE_BAD_PARAM, "请先填写协诊意见");
        }
        String content = req.param("advice", "");
        JsonArray medias = new JsonArray();
        String[] audioTimes = req.param("audioTime", "").split(",");
        int n = 0;
        for (Req.Part part : req.files) {
            String url = s.storeFile("advice-" + str(c, "id", ""), part.fileName, part.contentType, part.data);
            JsonObject m = new JsonObject();
            boolean audio = part.fileName != null && part.fileName.matches("(?i).*\\.(amr|mp3|aac|m4a|wav)$");
            m.addProperty("id", s.nextId());
            m.addProperty("name", part.fileName == null ? "" : part.fileName);
            m.addProperty("description", audio ? "2" : "1");
            m.addProperty("content", url);
            m.addProperty("audioTime", audio && n < audioTimes.length ? audioTimes[n++] : "");
            medias.add(m);
        }
        if (content.trim().isEmpty() && medias.size() == 0) {
            return Out.error(CODE_BAD_PARAM, "协诊意见不能为空");
        }
        long now = System.currentTimeMillis();
        s.addAdvice(c, user, content, req.param("sign", ""), req.boolParam("transferHospital"), addition, medias, now);
        List<JsonObject> history = s.messages.get(str(c, "id", ""));
        if (history != null) {
            history.add(s.message(c, user, "CUSTOM_TEAM_MSG", addition ? "Additional advice submitted" : "Advice submitted", "", 0, now));
        }
        s.addNotice(str(c, "applied", ""), "CONSULTATION", "APPLIED", "Advice received",
                str(s.doctors.get(user), "name", "") + " submitted advice", str(c, "id", ""), now);
        JsonObject data = new JsonObject();
        data.addProperty("consultationId", str(c, "id", ""));
        data.addProperty("status", str(c, "status", ""));
        return Out.ok(data);
    }

    private Out agreeAdvice(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        if (!user.equals(str(c, "applied", ""))) {
            return Out.error(CODE_FORBIDDEN, "只有申请医生可以采纳意见");
        }
        if (!c.has("advice")) {
            return Out.error(CODE_FORBIDDEN, "尚无协诊意见");
        }
        String type = req.param("type", "ALL");
        String transfer = req.param("transferHospital", "");
        for (JsonElement e : arr(c, "events")) {
            JsonObject ev = e.getAsJsonObject();
            String eventType = str(ev, "eventType", "");
            if ("TRANSFER_HOSPITAL".equals(eventType) && !transfer.isEmpty() && !"null".equals(transfer)) {
                ev.addProperty("answerType", transfer);
            } else if ("ADVICE".equals(eventType) && !"TRANSFERS".equals(type)) {
                ev.addProperty("answerType", "AGREE_ADVICE");
            }
        }
        if (!"TRANSFERS".equals(type)) {
            c.addProperty("status", "FINISHED");
        }
        s.touch(c, System.currentTimeMillis());
        s.addNotice(str(c, "invited", ""), "CONSULTATION", "INVITED", "Advice adopted",
                str(s.doctors.get(user), "name", "") + " adopted your advice", str(c, "id", ""), System.currentTimeMillis());
        JsonObject data = new JsonObject();
        data.addProperty("status", str(c, "status", ""));
        data.add("events", arr(c, "events"));
        return Out.ok(data);
    }

    private Out reject(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        if (user.equals(str(c, "applied", "")) || !"UNANSWERED".equals(str(c, "status", ""))) {
            return Out.error(CODE_FORBIDDEN, "该会诊不能退回");
        }
        String reason = req.param("reason", "");
        if (reason.trim().length() < 5) {
            return Out.error(CODE_BAD_PARAM, "退回原因不能少于5个字");
        }
        long now = System.currentTimeMillis();
        c.addProperty("status", "REJECTED");
        c.addProperty("rejectReason", reason);
        c.addProperty("handleTime", now);
        s.touch(c, now);
        s.addNotice(str(c, "applied", ""), "CONSULTATION", "APPLIED", "Consultation returned", reason, str(c, "id", ""), now);
        JsonObject data = new JsonObject();
        data.addProperty("status", "REJECTED");
        return Out.ok(data);
    }

    private Out action(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        JsonObject a = new JsonObject();
        a.addProperty("consultationId", str(c, "id", ""));
        a.addProperty("doctor", user);
        a.addProperty("type", req.param("type", ""));
        a.addProperty("doctorArray", req.param("doctorArray", ""));
        a.addProperty("time", System.currentTimeMillis());
        s.consultationActions.add(a);
        int count = 0;
        for (JsonObject o : s.consultationActions) {
            if (str(c, "id", "").equals(str(o, "consultationId", ""))) {
                count++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", count);
        return Out.ok(data);
    }

    private Out videoFailed(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        JsonObject a = new JsonObject();
        a.addProperty("consultationId", str(c, "id", ""));
        a.addProperty("doctor", user);
        a.addProperty("type", "VIDEO_FAILED");
        a.addProperty("doctorArray", req.param("doctors", ""));
        a.addProperty("time", System.currentTimeMillis());
        s.consultationActions.add(a);
        return Out.ok(null);
    }

    private Out addDoctors(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        JsonArray picked;
        try {
            picked = new JsonParser().parse(req.param("doctors", "[]")).getAsJsonArray();
        } catch (RuntimeException e) {
            return Out.error(CODE_BAD_PARAM, "doctors 格式错误");
        }
        JsonArray members = arr(c, "doctors");
        JsonArray added = new JsonArray();
        for (JsonElement e : picked) {
            JsonObject o = e.getAsJsonObject();
            JsonObject d = s.doctor(str(o, "doctorId", ""), str(o, "hid", ""));
            if (d == null) {
                return Out.error(CODE_BAD_PARAM, "医生不存在");
            }
            String key = str(d, "key", "");
            if (!members.contains(new JsonPrimitive(key))) {
                members.add(key);
                added.add(s.doctorBrief(key, user));
                Map<String, Long> removed = s.removedFor.get(str(c, "id", ""));
                if (removed != null) {
                    removed.remove(key);
                }
                s.addNotice(key, "CONSULTATION", "INVITED", "Joined a consultation",
                        str(s.doctors.get(user), "name", "") + " added you to a consultation", str(c, "id", ""), System.currentTimeMillis());
            }
        }
        c.add("doctors", members);
        s.imTeam(c);
        s.touch(c, System.currentTimeMillis());
        JsonObject data = new JsonObject();
        data.add("doctors", added);
        return Out.ok(data);
    }

    private Out getDoctors(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        JsonArray list = new JsonArray();
        for (String key : s.participants(c)) {
            list.add(s.doctorBrief(key, user));
        }
        JsonObject data = new JsonObject();
        data.add("doctors", list);
        data.addProperty("doctorVideoNum", DOCTOR_VIDEO_NUM);
        return Out.ok(data);
    }

    private Out deleteDoctor(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        JsonObject d = s.doctor(req.param("doctorId"), req.param("hospitalId", ""));
        if (d == null) {
            return Out.error(CODE_BAD_PARAM, "医生不存在");
        }
        String key = str(d, "key", "");
        if (key.equals(str(c, "applied", "")) || key.equals(str(c, "invited", ""))) {
            return Out.error(CODE_FORBIDDEN, "不能移除申请医生或受邀医生");
        }
        JsonArray members = new JsonArray();
        for (JsonElement e : arr(c, "doctors")) {
            if (!key.equals(e.getAsString())) {
                members.add(e);
            }
        }
        c.add("doctors", members);
        s.imTeam(c);
        long now = System.currentTimeMillis();
        Map<String, Long> removed = s.removedFor.get(str(c, "id", ""));
        if (removed == null) {
            removed = new java.util.HashMap<>();
            s.removedFor.put(str(c, "id", ""), removed);
        }
        removed.put(key, now);
        s.touch(c, now);
        JsonObject data = new JsonObject();
        data.addProperty("doctorNum", members.size());
        return Out.ok(data);
    }

    private Out twoWayCall(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        String to = req.param("to", "");
        String phone;
        if ("PATIENT".equalsIgnoreCase(to)) {
            JsonObject p = patient(c, null);
            phone = p == null ? "" : str(p, "phone", "");
        } else {
            String other = user.equals(str(c, "applied", "")) ? str(c, "invited", "") : str(c, "applied", "");
            phone = str(s.doctors.get(other), "phone", "");
        }
        if (phone.isEmpty()) {
            return Out.error(CODE_BAD_PARAM, "对方没有电话号码");
        }
        JsonObject call = new JsonObject();
        String callId = s.nextId();
        call.addProperty("callId", callId);
        call.addProperty("consultationId", str(c, "id", ""));
        call.addProperty("caller", user);
        call.addProperty("callerPhone", str(s.doctors.get(user), "phone", ""));
        call.addProperty("to", to);
        call.addProperty("calleePhone", phone);
        call.addProperty("status", "CALLING");
        call.addProperty("time", System.currentTimeMillis());
        s.calls.put(callId, call);
        return Out.ok(call);
    }

    private Out cancelCall(Req req, String user) {
        JsonObject call = s.calls.get(req.param("callId", ""));
        if (call == null || !user.equals(str(call, "caller", ""))) {
            return Out.error(CODE_BAD_PARAM, "呼叫不存在");
        }
        call.addProperty("status", "CANCELLED");
        return Out.ok(call);
    }

    private Out messageHistory(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        long lastDate = req.longParam("lastDate", 0);
        List<JsonObject> all = s.sortedBy(s.messages.get(str(c, "id", "")) == null ? new ArrayList<JsonObject>()
                : s.messages.get(str(c, "id", "")), "msgTimestamp", true);
        JsonArray list = new JsonArray();
        int older = 0;
        for (JsonObject m : all) {
            if (lastDate > 0 && lng(m, "msgTimestamp") >= lastDate) {
                continue;
            }
            if (list.size() < 20) {
                list.add(m);
            } else {
                older++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("more", older > 0);
        data.add("list", list);
        return Out.ok(data);
    }

    // ------------------------------------------------------------------ contacts

    private List<String> relatedHospitals(String user) {
        String own = str(s.doctors.get(user), "hospitalId", "");
        List<String> ids = new ArrayList<>();
        ids.add(own);
        for (JsonElement e : arr(s.hospitals.get(own), "relations")) {
            if (!ids.contains(e.getAsString())) {
                ids.add(e.getAsString());
            }
        }
        return ids;
    }

    private boolean listed(JsonObject d, String user, boolean forConsultation) {
        return !str(d, "key", "").equals(user) && "PASS_CHECK".equals(str(d, "checkStatus", ""))
                && (!forConsultation || !"NEVER_ACCEPTS".equals(str(d, "consultationStatus", "")));
    }

    private JsonArray friends(String user) {
        JsonArray list = new JsonArray();
        for (JsonObject d : s.doctors.values()) {
            if (s.isFriend(user, str(d, "key", "")) && !str(d, "key", "").equals(user)) {
                list.add(s.doctorBrief(str(d, "key", ""), user));
            }
        }
        return list;
    }

    private JsonArray tops(String user) {
        JsonArray list = new JsonArray();
        List<String> keys = s.topContacts.get(user);
        if (keys != null) {
            for (String k : keys) {
                if (s.doctors.containsKey(k)) {
                    list.add(s.doctorBrief(k, user));
                }
            }
        }
        return list;
    }

    private Out relations(String user, boolean forConsultation) {
        JsonArray hospitals = new JsonArray();
        for (String id : relatedHospitals(user)) {
            hospitals.add(s.hospitalBase(id));
        }
        JsonObject data = new JsonObject();
        data.add("topContacts", tops(user));
        data.add("friends", friends(user));
        data.add("relation", hospitals);
        data.addProperty("contactData", !forConsultation);
        return Out.ok(data);
    }

    private JsonArray deptTree(String hospitalId, JsonArray depts, String user, boolean forConsultation) {
        JsonArray list = new JsonArray();
        for (JsonElement e : depts) {
            JsonObject d = e.getAsJsonObject();
            JsonObject w = new JsonObject();
            JsonObject dept = new JsonObject();
            String deptId = str(d, "deptId", "");
            dept.addProperty("deptId", deptId);
            dept.addProperty("deptName", str(d, "deptName", ""));
            dept.addProperty("deptType", str(d, "deptType", "DEPT"));
            w.add("dept", dept);
            if ("CENTER".equals(str(d, "deptType", ""))) {
                w.add("depts", deptTree(hospitalId, arr(d, "depts"), user, forConsultation));
                w.add("doctors", new JsonArray());
            } else {
                JsonArray doctors = new JsonArray();
                for (JsonObject doc : s.doctors.values()) {
                    if (hospitalId.equals(str(doc, "hospitalId", "")) && arr(doc, "deptIds").contains(new JsonPrimitive(deptId))
                            && listed(doc, user, forConsultation)) {
                        doctors.add(s.doctorBrief(str(doc, "key", ""), user));
                    }
                }
                w.add("doctors", doctors);
                w.add("depts", new JsonArray());
            }
            list.add(w);
        }
        return list;
    }

    private Out relationsList(Req req, String user, boolean forConsultation) {
        String hospitalId = req.param("hospitalId", "");
        if (!relatedHospitals(user).contains(hospitalId)) {
            return Out.error(CODE_FORBIDDEN, "没有该医院的关系");
        }
        JsonObject hospital = new JsonObject();
        hospital.add("hospital", s.hospitalBase(hospitalId));
        hospital.add("depts", deptTree(hospitalId, arr(s.hospitals.get(hospitalId), "depts"), user, forConsultation));
        JsonObject data = new JsonObject();
        data.add("hospital", hospital);
        data.addProperty("contactData", !forConsultation);
        return Out.ok(data);
    }

    private Out find(Req req, String user, boolean forConsultation) {
        String name = req.param("name", "").trim().toLowerCase();
        List<String> hospitals = relatedHospitals(user);
        JsonArray list = new JsonArray();
        if (!name.isEmpty()) {
            for (JsonObject d : s.doctors.values()) {
                String hid = str(d, "hospitalId", "");
                boolean reachable = hospitals.contains(hid) || s.isFriend(user, str(d, "key", ""));
                String hospitalName = str(s.hospitalRef(hid), "name", "").toLowerCase();
                if (reachable && listed(d, user, forConsultation)
                        && (str(d, "name", "").toLowerCase().contains(name) || hospitalName.contains(name)
                        || str(d, "phone", "").equals(name))) {
                    list.add(s.doctorBrief(str(d, "key", ""), user));
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("doctors", list);
        return Out.ok(data);
    }

    private Out relationDoctors(String user) {
        JsonArray relation = new JsonArray();
        for (String id : relatedHospitals(user)) {
            JsonObject r = new JsonObject();
            r.add("hospital", s.hospitalBase(id));
            r.add("depts", deptTree(id, arr(s.hospitals.get(id), "depts"), user, false));
            relation.add(r);
        }
        JsonObject data = new JsonObject();
        data.add("relation", relation);
        data.add("topContacts", tops(user));
        data.add("friends", friends(user));
        return Out.ok(data);
    }

    private int twoWayCount(String a, String b) {
        int n = 0;
        for (JsonObject c : s.consultations.values()) {
            List<String> p = s.participants(c);
            if (p.contains(a) && p.contains(b)) {
                n++;
            }
        }
        return n;
    }

    private Out doctorInfo(Req req, String user) {
        JsonObject d = s.doctor(req.param("doctorId"), req.param("hid", ""));
        if (d == null) {
            return Out.error(CODE_BAD_PARAM, "医生不存在");
        }
        String key = str(d, "key", "");
        JsonObject info = s.doctorBrief(key, user);
        JsonArray videos = new JsonArray();
        for (JsonObject v : s.videos.values()) {
            if (key.equals(str(v, "doctor", ""))) {
                videos.add(s.videoView(v));
            }
        }
        info.add("videos", videos);
        info.addProperty("videoCount", videos.size());
        info.addProperty("twoWayConsultationCount", key.equals(user) ? 0 : twoWayCount(user, key));
        JsonObject data = new JsonObject();
        data.add("doctorInfo", info);
        return Out.ok(data);
    }

    /** The contact card behind a QR code (https://card.doc-portal.example/af...). */
    private Out card(Req req, String path) {
        String user = s.sessions.get(req.cookie("SESSION"));
        if (user == null) {
            return Out.error(CODE_SESSION, "登录已失效，请重新登录");
        }
        String url = "https://" + req.host + path;
        for (JsonObject d : s.doctors.values()) {
            if (url.equals(str(d, "shortUrl", "")) && "PASS_CHECK".equals(str(d, "checkStatus", ""))) {
                JsonObject data = new JsonObject();
                data.add("doctorInfo", s.doctorBrief(str(d, "key", ""), user));
                return Out.ok(data);
            }
        }
        return Out.error(CODE_BAD_PARAM, "名片不存在");
    }

    private Out consultationDoctors(String user) {
        Set<String> keys = new LinkedHashSet<>();
        for (JsonObject c : s.consultations.values()) {
            List<String> p = s.participants(c);
            if (p.contains(user)) {
                keys.addAll(p);
            }
        }
        keys.remove(user);
        JsonArray list = new JsonArray();
        for (String k : keys) {
            list.add(s.doctorBrief(k, user));
        }
        JsonObject data = new JsonObject();
        data.add("doctor", list);
        return Out.ok(data);
    }

    private Out teamDoctors(String user) {
        JsonObject data = new JsonObject();
        JsonArray depts = new JsonArray();
        String role = "";
        for (JsonObject team : s.teams) {
            boolean member = false;
            for (JsonElement e : arr(team, "members")) {
                if (user.equals(str(e.getAsJsonObject(), "doctor", ""))) {
                    member = true;
                    role = str(e.getAsJsonObject(), "role", "");
                }
            }
            if (!member) {
                continue;
            }
            Map<String, JsonObject> byDept = new java.util.LinkedHashMap<>();
            for (JsonElement e : arr(team, "members")) {
                JsonObject m = e.getAsJsonObject();
                String deptId = str(m, "deptId", "");
                JsonObject g = byDept.get(deptId);
                if (g == null) {
                    g = new JsonObject();
                    JsonObject dept = s.depts.get(deptId);
                    g.addProperty("deptId", deptId);
                    g.addProperty("deptName", dept == null ? "" : str(dept, "deptName", ""));
                    g.addProperty("role", str(m, "role", ""));
                    g.add("teamDoctors", new JsonArray());
                    byDept.put(deptId, g);
                }
                g.getAsJsonArray("teamDoctors").add(s.doctorBrief(str(m, "doctor", ""), user));
            }
            for (JsonObject g : byDept.values()) {
                depts.add(g);
            }
        }
        data.addProperty("role", role);
        data.add("depts", depts);
        return Out.ok(data);
    }

    private Out addFriend(Req req, String user) {
        JsonObject d = s.doctor(req.param("doctorId"), req.param("hospitalId", ""));
        if (d == null) {
            return Out.error(CODE_BAD_PARAM, "医生不存在");
        }
        String key = str(d, "key", "");
        if (key.equals(user)) {
            return Out.error(CODE_BAD_PARAM, "不能添加自己");
        }
        if (s.isFriend(user, key)) {
            return Out.error(CODE_EXISTS, "你们已经是好友");
        }
        JsonObject apply = null;
        for (JsonObject a : s.friendApplies) {
            if (user.equals(str(a, "from", "")) && key.equals(str(a, "to", ""))) {
                apply = a;
            }
        }
        if (apply == null) {
            apply = new JsonObject();
            s.friendApplies.add(apply);
        }
        apply.addProperty("from", user);
        apply.addProperty("to", key);
        apply.addProperty("remark", req.param("remark", ""));
        apply.addProperty("status", "NOT_AGREE");
        apply.addProperty("time", System.currentTimeMillis());
        s.addNotice(key, "ADD_FRIEND", "ALL", "Friend request", str(s.doctors.get(user), "name", "") + " wants to add you",
                "", System.currentTimeMillis());
        JsonObject data = new JsonObject();
        data.add("doctor", s.doctorBrief(key, user));
        return Out.ok(data);
    }

    private JsonObject applyFrom(String user, Req req) {
        JsonObject d = s.doctor(req.param("doctorId"), req.param("hospitalId", ""));
        if (d == null) {
            return null;
        }
        for (JsonObject a : s.friendApplies) {
            if (user.equals(str(a, "to", "")) && str(d, "key", "").equals(str(a, "from", ""))) {
                return a;
            }
        }
        return null;
    }

    private Out agreeFriend(Req req, String user) {
        JsonObject a = applyFrom(user, req);
        if (a == null) {
            return Out.error(CODE_BAD_PARAM, "好友申请不存在");
        }
        a.addProperty("status", "AGREED");
        String from = str(a, "from", "");
        s.friendPairs.add(Store.pair(user, from));
        s.addNotice(from, "AGREE_ADD_FRIEND", "ALL", "Friend request accepted",
                str(s.doctors.get(user), "name", "") + " accepted your request", "", System.currentTimeMillis());
        JsonObject data = new JsonObject();
        data.add("doctor", s.doctorBrief(from, user));
        return Out.ok(data);
    }

    private Out deleteApply(Req req, String user) {
        JsonObject a = applyFrom(user, req);
        if (a == null) {
            return Out.error(CODE_BAD_PARAM, "好友申请不存在");
        }
        s.friendApplies.remove(a);
        return Out.ok(null);
    }

    private Out friendApplies(String user) {
        JsonArray list = new JsonArray();
        for (JsonObject a : s.sortedBy(s.friendApplies, "time", true)) {
            if (user.equals(str(a, "to", "")) && s.doctors.containsKey(str(a, "from", ""))) {
                JsonObject b = s.doctorBrief(str(a, "from", ""), user);
                b.addProperty("relativeStatus", str(a, "status", ""));
                b.addProperty("remark", str(a, "remark", ""));
                list.add(b);
            }
        }
        JsonObject data = new JsonObject();
        data.add("friends", list);
        return Out.ok(data);
    }

    // ------------------------------------------------------------------ me

    private Out setting(Req req, String user) {
        JsonObject push = s.settings.get(user);
        if ("POST".equals(req.method)) {
            if (req.param("pushNewConsultation") != null) {
                push.addProperty("newConsultation", req.boolParam("pushNewConsultation"));
            }
            if (req.param("pushUnprocessedConsultation") != null) {
                push.addProperty("unprocessedConsultation", req.boolParam("pushUnprocessedConsultation"));
            }
        }
        JsonObject setting = new JsonObject();
        setting.add("push", push);
        JsonObject data = new JsonObject();
        data.add("setting", setting);
        return Out.ok(data);
    }

    private Out sendAuthCode(String user) {
        String phone = str(s.doctors.get(user), "phone", "");
        return Out.ok(issueCode(phone, "PASSWORD"));
    }

    private Out standalonePassword(Req req, String user) {
        JsonObject d = s.doctors.get(user);
        String password = req.param("password", "");
        if (password.length() < 6) {
            return Out.error(CODE_BAD_PARAM, "密码不能少于6位");
        }
        if (!checkCode(str(d, "phone", ""), req.param("authCode"))) {
            return Out.error(CODE_LOGIN, "验证码错误或已过期");
        }
        d.addProperty("password", password);
        JsonObject data = new JsonObject();
        data.addProperty("hasPassword", true);
        return Out.ok(data);
    }

    private Out updateInfo(Req req, String user) {
        JsonObject d = s.doctors.get(user);
        if (req.param("name") != null && !req.param("name").trim().isEmpty()) {
            d.addProperty("name", req.param("name").trim());
        }
        if (req.param("info") != null) {
            d.addProperty("info", req.param("info"));
        }
        Req.Part file = req.file("file");
        if (file != null) {
            d.addProperty("icon", s.storeFile("avatar-" + user, file.fileName, file.contentType, file.data));
        }
        JsonObject data = new JsonObject();
        data.add("doctorInfo", s.profile(user));
        data.addProperty("url", str(d, "icon", ""));
        return Out.ok(data);
    }

    private Out upload(Req req, String user) {
        Req.Part file = req.file("file");
        if (file == null) {
            return Out.error(CODE_BAD_PARAM, "缺少文件");
        }
        String type = req.param("type", "FILE");
        String url = s.storeFile(type.toLowerCase() + "-" + user, file.fileName, file.contentType, file.data);
        if ("SIGN".equals(type)) {
            s.doctors.get(user).addProperty("sign", url);
        }
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        data.addProperty("type", type);
        return Out.ok(data);
    }

    // ------------------------------------------------------------------ videos and Q&A

    private Out addComment(Req req, String user) {
        String parentId = req.param("parentId", "");
        String rsid = req.param("rsid", "");
        JsonObject parent = parentId.isEmpty() ? null : s.questions.get(parentId);
        if (!parentId.isEmpty() && parent == null) {
            return Out.error(CODE_BAD_PARAM, "问题不存在");
        }
        if (parent == null && !s.videos.containsKey(rsid)) {
            return Out.error(CODE_BAD_PARAM, "视频不存在");
        }
        Req.Part file = req.file("file");
        String content = req.param("content", "");
        if (content.trim().isEmpty() && file == null) {
            return Out.error(CODE_BAD_PARAM, "内容不能为空");
        }
        JsonObject comment = new JsonObject();
        String id = s.nextId();
        comment.addProperty("id", id);
        comment.addProperty("doctor", user);
        comment.addProperty("content", content);
        comment.addProperty("creationTime", System.currentTimeMillis());
        comment.addProperty("mediaType", req.param("type", file == null ? "TEXT" : "AUDIO"));
        String url = file == null ? "" : s.storeFile("comment-" + id, file.fileName, file.contentType, file.data);
        comment.addProperty("mediaUrl", url);
        if (parent == null) {
            comment.addProperty("video", rsid);
            comment.add("answers", new JsonArray());
            s.questions.put(id, comment);
            JsonObject v = s.videos.get(rsid);
            s.addNotice(str(v, "doctor", ""), "MEDIAS_QANDA", "ALL", "New question", content, "", System.currentTimeMillis());
        } else {
            arr(parent, "answers").add(comment);
            parent.add("answers", arr(parent, "answers"));
            s.addNotice(str(parent, "doctor", ""), "MEDIAS_QANDA", "ALL", "New answer", content, "", System.currentTimeMillis());
        }
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        data.addProperty("commentId", id);
        return Out.ok(data);
    }

    private Out qandaDetail(Req req) {
        JsonObject q = s.questions.get(req.param("questionId", ""));
        if (q == null) {
            return Out.error(CODE_BAD_PARAM, "问题不存在");
        }
        JsonObject data = s.qanda(q);
        JsonObject v = s.videos.get(str(q, "video", ""));
        if (v != null) {
            data.add("video", s.videoView(v));
        }
        return Out.ok(data);
    }

    private Out doctorQuestions(Req req, String user) {
        boolean asked = !"ANSWER".equals(req.param("type", "QUESTION"));
        JsonArray list = new JsonArray();
        for (JsonObject q : s.sortedBy(new ArrayList<>(s.questions.values()), "creationTime", true)) {
            boolean mine = user.equals(str(q, "doctor", ""));
            boolean answered = false;
            for (JsonElement a : arr(q, "answers")) {
                answered |= user.equals(str(a.getAsJsonObject(), "doctor", ""));
            }
            if (asked ? mine : answered) {
                list.add(s.qanda(q));
            }
        }
        JsonObject data = new JsonObject();
        data.add("QandA", list);
        return Out.ok(data);
    }

    private Out qandaList(Req req) {
        String rsid = req.param("rsid", "");
        JsonArray list = new JsonArray();
        for (JsonObject q : s.sortedBy(new ArrayList<>(s.questions.values()), "creationTime", true)) {
            if (rsid.equals(str(q, "video", ""))) {
                list.add(s.qanda(q));
            }
        }
        JsonObject data = new JsonObject();
        data.add("questions", list);
        return Out.ok(data);
    }

    private Out videoInfo(Req req) {
        JsonObject v = s.videos.get(req.param("rsid", ""));
        if (v == null) {
            return Out.error(CODE_BAD_PARAM, "视频不存在");
        }
        v.addProperty("readCount", lng(v, "readCount") + 1);
        JsonObject data = new JsonObject();
        data.add("video", s.videoView(v));
        return Out.ok(data);
    }

    private Out videoList(Req req) {
        String doctorId = req.param("doctorId");
        String key = null;
        if (doctorId != null && !doctorId.isEmpty()) {
            JsonObject d = s.doctor(doctorId, req.param("hid", ""));
            if (d == null) {
                return Out.error(CODE_BAD_PARAM, "医生不存在");
            }
            key = str(d, "key", "");
        }
        JsonArray list = new JsonArray();
        for (JsonObject v : s.sortedBy(new ArrayList<>(s.videos.values()), "createTime", true)) {
            if (key == null || key.equals(str(v, "doctor", ""))) {
                list.add(s.videoView(v));
            }
        }
        JsonObject data = new JsonObject();
        data.add("videos", list);
        data.addProperty("videoCount", list.size());
        return Out.ok(data);
    }

    private Out openNotice(Req req, String user) {
        String rsid = req.param("rsid", "");
        if (!s.videos.containsKey(rsid)) {
            return Out.error(CODE_BAD_PARAM, "视频不存在");
        }
        s.videoSubscriptions.add(user + "|" + rsid);
        JsonObject data = new JsonObject();
        data.addProperty("rsid", rsid);
        data.addProperty("subscribed", true);
        return Out.ok(data);
    }

    // ------------------------------------------------------------------ WeChat

    private Out wechatBind(Req req, String user) {
        String code = req.param("code", "");
        if (code.isEmpty()) {
            return Out.error(CODE_BAD_PARAM, "缺少授权码");
        }
        JsonObject bind = new JsonObject();
        bind.addProperty("code", code);
        bind.addProperty("nickName", "WeChat " + str(s.doctors.get(user), "name", ""));
        bind.addProperty("time", System.currentTimeMillis());
        s.wechat.put(user, bind);
        return wechatState(user);
    }

    private Out wechatState(String user) {
        JsonObject bind = s.wechat.get(user);
        JsonObject data = new JsonObject();
        data.addProperty("binded", bind != null);
        data.addProperty("subscribed", bind != null);
        data.addProperty("nickName", bind == null ? "" : str(bind, "nickName", ""));
        return Out.ok(data);
    }

    // ------------------------------------------------------------------ consultation circle

    private Out circleList(Req req, String user) {
        if (!bool(s.doctors.get(user), "hasConsultationCircle")) {
            return Out.error(CODE_FORBIDDEN, "未开通诊疗圈");
        }
        long publishTime = req.longParam("publishTime", 0);
        long since = req.longParam("updateTime", 0);
        JsonArray list = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (JsonObject share : s.sortedBy(new ArrayList<>(s.circle.values()), "time", true)) {
            JsonObject c = s.consultations.get(str(share, "consultationId", ""));
            if (bool(share, "deleted")) {
                if (lng(share, "deletedTime") > since) {
                    deleted.add(str(share, "consultationId", ""));
                }
                continue;
            }
            if (c == null || publishTime > 0 && lng(share, "time") >= publishTime || list.size() >= 10) {
                continue;
            }
            list.add(circleEntry(c, share));
        }
        JsonObject data = new JsonObject();
        data.add("dataList", list);
        data.add("deletedList", deleted);
        return Out.ok(data);
    }

    private JsonObject circleEntry(JsonObject c, JsonObject share) {
        String applied = str(c, "applied", "");
        JsonObject appliedDoc = s.doctors.get(applied);
        JsonObject o = new JsonObject();
        o.addProperty("id", str(c, "id", ""));
        JsonObject dept = s.depts.get(str(c, "inviteDeptId", ""));
        JsonArray appliedDepts = s.deptRefs(appliedDoc);
        o.addProperty("requestDept", dept != null ? str(dept, "deptName", "")
                : appliedDepts.size() > 0 ? str(appliedDepts.get(0).getAsJsonObject(), "name", "") : "");
        o.addProperty("requestHospital", str(s.hospitalRef(str(appliedDoc, "hospitalId", "")), "name", ""));
        o.addProperty("requestTime", lng(c, "creationTime"));
        o.addProperty("publishDate", lng(share, "time"));
        o.add("titleList", arr(c, "itemTitleList"));
        JsonArray images = new JsonArray();
        for (JsonElement e : arr(c, "medias")) {
            if ("IMAGE".equals(str(e.getAsJsonObject(), "type", "")) && images.size() < 9) {
                JsonObject img = new JsonObject();
                img.addProperty("url", str(e.getAsJsonObject(), "thumbnail", ""));
                images.add(img);
            }
        }
        o.add("showImages", images);
        String sharer = str(share, "sharer", "");
        JsonObject d = s.doctors.get(sharer);
        JsonObject doctor = new JsonObject();
        doctor.addProperty("id", str(d, "id", ""));
        doctor.addProperty("name", str(d, "name", ""));
        doctor.addProperty("icon", str(d, "icon", ""));
        doctor.addProperty("sex", str(d, "gender", ""));
        doctor.addProperty("title", str(d, "title", ""));
        doctor.addProperty("info", str(d, "info", ""));
        doctor.addProperty("opType", "SHARE");
        doctor.add("hospital", s.hospitalRef(str(d, "hospitalId", "")));
        doctor.add("depts", s.deptRefs(d));
        o.add("doctor", doctor);
        return o;
    }

    private Out share(Req req, String user) {
        JsonObject c = ownConsultation(req.param("consultationId"), user);
        if (c == null) {
            return missing();
        }
        if (!c.has("advice")) {
            return Out.error(CODE_FORBIDDEN, "会诊尚无协诊意见，不能分享");
        }
        boolean first = true;
        for (JsonObject sh : s.circle.values()) {
            if (user.equals(str(sh, "sharer", ""))) {
                first = false;
            }
        }
        JsonObject share = new JsonObject();
        share.addProperty("consultationId", str(c, "id", ""));
        share.addProperty("sharer", user);
        share.addProperty("time", System.currentTimeMillis());
        s.circle.put(str(c, "id", ""), share);
        JsonObject data = new JsonObject();
        data.addProperty("isFirstShare", first);
        data.addProperty("shareId", str(c, "id", ""));
        return Out.ok(data);
    }
}
