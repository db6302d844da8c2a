/*
 * Maps each /app/... path to a handler that builds its JSON answer from objects held in the shared
 * Store and wraps it in Out; handle gives null for any other path. Patient reads go through
 * visible, which allows a patient in the doctor's group or of the doctor's hospital. Label and
 * remark edits go through editable, which allows only the doctor's group. The record lists go
 * through holder, which for a consultation requires the doctor to take part in it. The tag,
 * remark, service-amount and team handlers change the stored objects in place.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static stub.server.Store.arr;
import static stub.server.Store.bool;
import static stub.server.Store.lng;
import static stub.server.Store.str;

/**
 * The /app/... paths the Retrofit services (net.BindApiService, WardApiService, WalletApiService)
 * and the Discovery tab's laboratory list call: ward patients and their conversations, labels,
 * remarks, health data and records, the WeChat-bound patients, the wallet, team service prices.
 * Answers are computed from the store; the caller holds the store's lock and has checked the
 * session.
 */
final class WardApi {

    static final long DAY = 86400000L;

    private final Store s;

    WardApi(Store store) {
        this.s = store;
    }

    /** The answer for the path, or null when the path is none of these. */
    Out handle(Req req, String path, String user) {
        switch (path) {
            case "/app/laboratory/list":
                return laboratories(user);
            case "/app/ward/conversation":
                return conversation(req, user);
            case "/app/ward/patients":
                return wardPatients(req, user);
            case "/app/ward/patient":
                return patient(req, user);
            case "/app/ward/patient/tag":
                return tag(req, user);
            case "/app/ward/patient/remark":
                return remark(req, user);
            case "/app/ward/patient/health-data":
                return healthData(req, user);
            case "/app/ward/patient/medical-records":
                return medicalRecords(req, user);
            case "/app/wechat/bind-overview":
                return bindOverview(user);
            case "/app/wechat/bind-patients":
                return bindPatients(user);
            case "/app/wallet":
                return Out.ok(walletView(user));
            case "/app/wallet/details":
                return walletDetails(user);
            case "/app/wallet/withdraw":
                return withdraw(req, user);
            case "/app/team/service/update-amount":
                return updateAmount(req, user);
            case "/app/ward/patient/emr":
                return emrList(req, user);
            case "/app/ward/patient/inspections":
                return inspections(req, user, null);
            case "/app/ward/patient/inspection-compare":
                return inspections(req, user, req.param("chineseName", "") + "|" + req.param("englishName", ""));
            case "/app/ward/patient/dicoms":
                return dicomList(req, user);
            case "/app/ward/patient/medical-advices":
                return advices(req, user);
            case "/app/ward/patient/vital-signs":
                return vitalSigns(req, user);
            case "/app/team/my-team":
                return myTeam(user);
            case "/app/team/update":
                return updateTeam(req, user);
            case "/app/team/upload-icon":
                return uploadTeamIcon(req, user);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ laboratory

    private Out laboratories(String user) {
        JsonObject h = s.hospitals.get(str(s.doctors.get(user), "hospitalId", ""));
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (JsonObject l : s.laboratories) {
            JsonObject o = new JsonObject();
            o.addProperty("id", str(l, "id", ""));
            o.addProperty("name", str(l, "name", ""));
            o.addProperty("iconUrl", str(l, "iconUrl", ""));
            o.addProperty("url", str(l, "url", ""));
            o.addProperty("showRedPoint", now - lng(l, "createTime") < 7 * DAY);
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("enabled", bool(h, "heartDisease"));
        data.add("laboratories", list);
        return Out.ok(data);
    }

    // ------------------------------------------------------------------ ward patients

    private static Out noPatient() {
        return Out.error(AppApi.CODE_FORBIDDEN, "患者不存在或无权查看");
    }

    private boolean inGroup(JsonObject p, String user) {
        return arr(p, "doctors").contains(new JsonPrimitive(user));
    }

    /** A patient the doctor may see: one of the doctor's own, or one of the doctor's hospital. */
    private JsonObject visible(String patientId, String user) {
        JsonObject p = s.wardPatients.get(patientId == null ? "" : patientId);
        if (p == null) {
            return null;
        }
        return inGroup(p, user) || str(p, "hid", "").equals(str(s.doctors.get(user), "hospitalId", "")) ? p : null;
    }

    private JsonObject byConversation(String conversationId, String user) {
        for (JsonObject p : s.wardPatients.values()) {
            if (str(p, "conversationId", "").equals(conversationId)) {
                return visible(str(p, "patientId", ""), user);
            }
        }
        return null;
    }

    private static String day(long t) {
        return t == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
    }

    private JsonArray labels(JsonObject p) {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(p, "labels")) {
            JsonObject t = new JsonObject();
            t.addProperty("id", s.tagId(e.getAsString()));
            t.addProperty("name", e.getAsString());
            list.add(t);
        }
        return list;
    }

    /** The patient as the digital ward's Patient bean reads it, for one doctor. */
    private JsonObject patientView(JsonObject p, String user) {
        String hid = str(p, "hid", "");
        String deptId = str(p, "deptId", "");
        JsonObject dept = s.depts.get(deptId);
        String hospitalName = str(s.hospitalRef(hid), "name", "");
        long discharge = lng(p, "dischargeDate");
        boolean out = discharge > 0;
        JsonObject o = new JsonObject();
        o.addProperty("patientId", str(p, "patientId", ""));
        o.addProperty("patientName", str(p, "patientName", ""));
        o.addProperty("patientBedNo", str(p, "patientBedNo", ""));
        o.addProperty("patientNo", str(p, "patientNo", ""));
        o.addProperty("sex", str(p, "sex", ""));
        o.addProperty("age", str(p, "age", ""));
        o.addProperty("deptId", deptId);
        o.addProperty("deptName", dept == null ? "" : str(dept, "deptName", ""));
        o.addProperty("groupId", str(p, "groupId", ""));
        o.addProperty("group_name", dept == null ? "" : str(dept, "deptName", ""));
        o.addProperty("gprId", lng(p, "gprId"));
        o.addProperty("consultationId", "");
        o.addProperty("inHospitalOrders", lng(p, "inHospitalOrders"));
        o.addProperty("diagnosis", str(p, "diagnosis", ""));
        o.addProperty("admissionDate", lng(p, "admissionDate"));
        o.addProperty("dischargeDate", discharge);
        o.addProperty("dischargeDay", out ? String.valueOf((System.currentTimeMillis() - discharge) / DAY) : "");
        o.addProperty("isOutHospital", out);
        o.addProperty("first_type", out ? "OUT_HOSPITAL_MEDICAL_RECORD" : "INPATIENT_WARD");
        o.addProperty("second_type", "");
        o.addProperty("patientType", out ? 2 : 1);
        o.addProperty("patientsType", out ? 2 : 1);
        o.addProperty("inGroupDate", day(bool(p, "wechatBound") ? lng(p, "bindDate") : lng(p, "admissionDate")));
        o.addProperty("bindDate", bool(p, "wechatBound") ? lng(p, "bindDate") : 0);
        o.addProperty("hid", hid);
        o.addProperty("hospitalInfoId", Long.parseLong(hid.matches("\\d+") ? hid : "0"));
        o.addProperty("hospitalName", hospitalName);
        o.addProperty("commHName", hospitalName);
        o.addProperty("uuid", hid + "_" + str(p, "patientId", ""));
        o.addProperty("conversationId", str(p, "conversationId", ""));
        o.addProperty("icon", "");
        o.addProperty("doctorIsInGroup", inGroup(p, user));
        o.add("labels", labels(p));
        JsonObject remark = new JsonObject();
        remark.addProperty("time", lng(p, "remarkTime"));
        remark.addProperty("content", str(p, "remark", ""));
        o.add("remarkInfo", remark);
        JsonArray members = new JsonArray();
        for (JsonElement e : arr(p, "doctors")) {
            JsonObject d = s.doctors.get(e.getAsString());
            if (d == null) {
                continue;
            }
            JsonArray depts = s.deptRefs(d);
            JsonObject m = new JsonObject();
            m.addProperty("id", e.getAsString());
            m.addProperty("name", str(d, "name", ""));
            m.addProperty("avatar", str(d, "icon", ""));
            m.addProperty("hName", str(s.hospitalRef(str(d, "hospitalId", "")), "name", ""));
            m.addProperty("title", str(d, "title", ""));
            m.addProperty("deptName", depts.size() > 0 ? str(depts.get(0).getAsJsonObject(), "name", "") : "");
            members.add(m);
        }
        o.add("members", members);
        return o;
    }

    private Out conversation(Req req, String user) {
        String imid = req.param("imid");
        JsonObject p = imid != null ? byConversation(imid, user) : visible(req.param("patientId"), user);
        if (p == null || imid == null && !str(p, "hid", "").equals(req.param("hid", str(p, "hid", "")))) {
            return noPatient();
        }
        JsonArray doctors = new JsonArray();
        boolean others = false;
        for (JsonElement e : arr(p, "doctors")) {
            if (s.doctors.containsKey(e.getAsString())) {
                doctors.add(s.doctorBrief(e.getAsString(), user));
                others |= !user.equals(e.getAsString());
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("teamId", str(p, "conversationId", ""));
        data.add("doctors", doctors);
        data.addProperty("hasOtherDoctor", others);
        return Out.ok(data);
    }

    /**
     * The in-ward patients (type INPATIENT_WARD, not discharged): the doctor's own, then the
     * common ward of the doctor's hospital (its other patients).
     */
    private Out wardPatients(Req req, String user) {
        if (!"INPATIENT_WARD".equals(req.param("type"))) {
            return Out.error(AppApi.CODE_BAD_PARAM, "类型错误");
        }
        String hid = str(s.doctors.get(user), "hospitalId", "");
        JsonArray own = new JsonArray();
        JsonArray common = new JsonArray();
        for (JsonObject p : s.wardPatients.values()) {
            boolean mine = inGroup(p, user);
            if (lng(p, "dischargeDate") == 0 && (mine || hid.equals(str(p, "hid", "")))) {
                (mine ? own : common).add(patientView(p, user));
            }
        }
        JsonObject comm = new JsonObject();
        comm.addProperty("name", str(s.hospitalRef(hid), "name", "") + " common ward");
        comm.addProperty("count", common.size());
        comm.add("patients", common);
        JsonObject data = new JsonObject();
        data.add("patients", own);
        data.add("commpatients", comm);
        return Out.ok(data);
    }

    private Out patient(Req req, String user) {
        JsonObject p = byConversation(req.param("conversationId", ""), user);
        if (p == null) {
            return noPatient();
        }
        if ("patient".equals(req.param("type")) && !bool(p, "wechatBound")) {
            return Out.error(AppApi.CODE_BAD_PARAM, "患者未绑定微信");
        }
        return Out.ok(patientView(p, user));
    }

    /** A patient whose labels and remark the doctor may change: one of the doctor's group. */
    private JsonObject editable(Req req, String user) {
        JsonObject p = visible(req.param("patientId"), user);
        return p != null && inGroup(p, user) ? p : null;
    }

    private Out tag(Req req, String user) {
        JsonObject p = editable(req, user);
        if (p == null) {
            return noPatient();
        }
        Set<String> names = new LinkedHashSet<>();
        for (String n : req.param("names", "").split(",")) {
            if (!n.trim().isEmpty()) {
                names.add(n.trim());
            }
        }
        JsonArray list = new JsonArray();
        for (String n : names) {
            list.add(n);
        }
        p.add("labels", list);
        JsonObject data = new JsonObject();
        data.add("labels", labels(p));
        return Out.ok(data);
    }

    private Out remark(Req req, String user) {
        JsonObject p = editable(req, user);
        if (p == null) {
            return noPatient();
        }
        p.addProperty("remark", "0".equals(req.param("state")) ? "" : req.param("remark", ""));
        p.addProperty("remarkTime", System.currentTimeMillis());
        JsonObject remark = new JsonObject();
        remark.addProperty("time", lng(p, "remarkTime"));
        remark.addProperty("content", str(p, "remark", ""));
        JsonObject data = new JsonObject();
        data.add("remarkInfo", remark);
        return Out.ok(data);
    }

    private Out healthData(Req req, String user) {
        JsonObject p = visible(req.param("patientId"), user);
        if (p == null) {
            return noPatient();
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(p, "healthData")) {
            JsonObject h = e.getAsJsonObject();
            JsonArray records = new JsonArray();
            for (JsonObject r : s.sortedBy(objects(arr(h, "records")), "date", true)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", str(r, "id", ""));
                o.addProperty("name", str(r, "title", ""));
                o.addProperty("createTime", lng(r, "date"));
                records.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("templateName", str(h, "templateName", ""));
            o.add("temlpateList", records);
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("healthDataList", list);
        return Out.ok(data);
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private Out medicalRecords(Req req, String user) {
        JsonObject p = visible(req.param("patientId"), user);
        if (p == null) {
            return noPatient();
        }
        JsonArray list = new JsonArray();
        for (JsonObject r : s.sortedBy(objects(arr(p, "medicalRecords")), "date", true)) {
            String hid = str(r, "hospitalId", str(p, "hid", ""));
            JsonObject dept = s.depts.get(str(r, "deptId", ""));
            String date = day(lng(r, "date"));
            long recordId = Long.parseLong(str(r, "id", "0"));
            JsonArray medias = new JsonArray();
            int n = 0;
            for (JsonElement e : arr(r, "medias")) {
                String file = e.getAsString();
                Store.StoredFile f = s.files.get(file);
                JsonObject m = new JsonObject();
                m.addProperty("id", recordId * 10 + n);
                m.addProperty("fileType", "IMAGE");
                m.addProperty("fileName", file);
                m.addProperty("fileSize", f == null ? 0 : f.data.length);
                m.addProperty("url", s.fileUrl(file));
                m.addProperty("thumbUrl", s.fileUrl(file));
                m.addProperty("remark", "");
                m.addProperty("orders", n++);
                m.addProperty("listId", recordId);
                m.addProperty("createDate", date);
                m.addProperty("modifyDate", date);
                m.addProperty("status", 1);
                m.addProperty("fileSource", 1);
                medias.add(m);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", str(r, "id", ""));
            o.addProperty("type", lng(r, "type"));
            o.addProperty("remark", "");
            o.addProperty("desc", str(r, "desc", ""));
            o.addProperty("emrResultStatus", 1);
            o.addProperty("emrAllResultStatus", 1);
            o.addProperty("inspectionStatus", 0);
            o.addProperty("pacsStatus", medias.size() > 0 ? 1 : 0);
            o.addProperty("adviceStatus", 0);
            o.addProperty("inspectDate", date);
            o.addProperty("createDate", date);
            o.addProperty("modifyDate", date);
            o.addProperty("status", 1);
            o.addProperty("patientId", Long.parseLong(str(p, "patientId", "0")));
            o.addProperty("hospitalInfoId", Long.parseLong(hid));
            o.addProperty("hospitalId", Integer.parseInt(hid));
            o.addProperty("hospitalName", str(s.hospitalRef(hid), "name", ""));
            o.addProperty("deptId", str(r, "deptId", ""));
            o.addProperty("deptName", dept == null ? "" : str(dept, "deptName", ""));
            o.addProperty("inHospitaOrders", lng(p, "inHospitalOrders"));
            o.addProperty("inHospitalNo", str(r, "inHospitalNo", ""));
            o.addProperty("diagnosis", str(r, "diagnosis", ""));
            o.add("enclosureMedias", medias);
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("courseDiseaseList", list);
        return Out.ok(data);
    }

    // ------------------------------------------------------------------ WeChat-bound patients

    private List<JsonObject> bound(String user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : s.wardPatients.values()) {
            if (bool(p, "wechatBound") && inGroup(p, user)) {
                list.add(p);
            }
        }
        return s.sortedBy(list, "bindDate", true);
    }

    private Out bindOverview(String user) {
        long since = System.currentTimeMillis() - DAY;
        int entry = 0;
        int out = 0;
        List<JsonObject> list = bound(user);
        for (JsonObject p : list) {
            if (lng(p, "bindDate") > since) {
                entry++;
            }
            if (lng(p, "dischargeDate") > since) {
                out++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("manageDesc", "Patients managed");
        data.addProperty("manageData", list.size());
        data.addProperty("entryDesc", "Bound in the last day");
        data.addProperty("entryData", entry);
        data.addProperty("outDesc", "Discharged in the last day");
        data.addProperty("outData", out);
        return Out.ok(data);
    }

    private Out bindPatients(String user) {
        JsonArray list = new JsonArray();
        for (JsonObject p : bound(user)) {
            list.add(patientView(p, user));
        }
        JsonObject data = new JsonObject();
        data.add("patients", list);
        return Out.ok(data);
    }

    // ------------------------------------------------------------------ wallet

    private JsonObject wallet(String user) {
        JsonObject w = s.wallets.get(user);
        if (w == null) {
            w = new JsonObject();
            w.addProperty("channelName", "WeChat");
            w.add("details", new JsonArray());
            s.wallets.put(user, w);
        }
        return w;
    }

    private static double sum(JsonObject w, String status) {
        double total = 0;
        for (JsonElement e : arr(w, "details")) {
            if (status.equals(str(e.getAsJsonObject(), "status", ""))) {
                total += e.getAsJsonObject().get("amount").getAsDouble();
            }
        }
        return Math.round(total * 100) / 100.0;
    }

    private JsonObject walletView(String user) {
        JsonObject w = wallet(user);
        double money = sum(w, "2");
        double freeze = sum(w, "1");
        double total = Math.round((money + freeze + sum(w, "3")) * 100) / 100.0;
        JsonObject o = new JsonObject();
        o.addProperty("purseId", "purse-" + user);
        o.addProperty("channelName", str(w, "channelName", "WeChat"));
        o.addProperty("money", money);
        o.addProperty("freeze", freeze);
        o.addProperty("total", total);
        o.addProperty("moneyDesc", "Withdrawable");
        o.addProperty("freezeDesc", "Pending");
        o.addProperty("totalDesc", "Total income");
        return o;
    }

    private Out walletDetails(String user) {
        JsonArray list = new JsonArray();
        for (JsonObject r : s.sortedBy(objects(arr(wallet(user), "details")), "date", true)) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"ordeId", "name", "amount", "status", "date"}) {
                o.add(k, r.get(k));
            }
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("details", list);
        return Out.ok(data);
    }

    /**
     * A withdrawal of withdrawable rows (the one named by orderId, or as many as amount covers) to
     * the bound WeChat. Payment is a stand-in that answers unpaid: the withdrawal is refused as not
     * paid and the rows stay as they were.
     */
    private Out withdraw(Req req, String user) {
        JsonObject bind = s.wechat.get(user);
        if (bind == null) {
            return Out.error(AppApi.CODE_FORBIDDEN, "请先绑定微信");
        }
        String orderId = req.param("orderId");
        double left = orderId == null ? parse(req.param("amount")) : 0;
        if (orderId == null && !(left > 0)) {
            return Out.error(AppApi.CODE_BAD_PARAM, "提现金额错误");
        }
        int due = 0;
        for (JsonObject r : s.sortedBy(objects(arr(wallet(user), "details")), "date", false)) {
            if (!"2".equals(str(r, "status", ""))) {
                continue;
            }
            double amount = r.get("amount").getAsDouble();
            if (orderId != null ? orderId.equals(str(r, "ordeId", "")) : amount <= left + 0.005) {
                left -= amount;
                due++;
            }
        }
        if (due == 0) {
            return Out.error(AppApi.CODE_BAD_PARAM, "没有可提现的金额");
        }
        return Out.error(AppApi.CODE_REFUSED, "未支付，提现失败");
    }

    private static double parse(String v) {
        try {
            return Double.parseDouble(v == null ? "" : v.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    // ------------------------------------------------------------------ team services

    private Out updateAmount(Req req, String user) {
        String serviceId = req.param("serviceId", "");
        double amount = parse(req.param("amount"));
        if (!(amount >= 0) || amount != Math.floor(amount)) {
            return Out.error(AppApi.CODE_BAD_PARAM, "金额错误");
        }
        for (JsonObject team : s.teams) {
            boolean member = false;
            for (JsonElement e : arr(team, "members")) {
                member |= user.equals(str(e.getAsJsonObject(), "doctor", ""));
            }
            for (JsonElement e : arr(team, "services")) {
                JsonObject sv = e.getAsJsonObject();
                if (serviceId.equals(str(sv, "serviceId", ""))) {
                    if (!member) {
                        return Out.error(AppApi.CODE_FORBIDDEN, "不是该团队成员");
                    }
                    if (!str(sv, "type", "").equals(req.param("type", str(sv, "type", "")))) {
                        return Out.error(AppApi.CODE_BAD_PARAM, "服务类型不符");
                    }
                    sv.addProperty("amount", (int) amount);
                    return Out.ok(serviceView(sv));
                }
            }
        }
        return Out.error(AppApi.CODE_BAD_PARAM, "服务不存在");
    }

    private static JsonObject serviceView(JsonObject sv) {
        JsonObject o = new JsonObject();
        o.addProperty("serviceId", str(sv, "serviceId", ""));
        o.addProperty("type", str(sv, "type", ""));
        o.addProperty("name", str(sv, "name", ""));
        o.addProperty("desc", lng(sv, "amount") + " per inquiry");
        o.addProperty("icon", str(sv, "icon", ""));
        o.addProperty("amount", lng(sv, "amount"));
        o.addProperty("rate", sv.has("rate") ? sv.get("rate").getAsFloat() : 1f);
        return o;
    }

    private JsonObject teamOf(String user) {
        for (JsonObject team : s.teams) {
            for (JsonElement e : arr(team, "members")) {
                if (user.equals(str(e.getAsJsonObject(), "doctor", ""))) {
                    return team;
                }
            }
        }
        return null;
    }

    private static String role(JsonObject team, String user) {
        for (JsonElement e : arr(team, "members")) {
            if (user.equals(str(e.getAsJsonObject(), "doctor", ""))) {
                return str(e.getAsJsonObject(), "role", "");
            }
        }
        return "";
    }

    private Out myTeam(String user) {
        JsonObject team = teamOf(user);
        if (team == null) {
            return Out.error(AppApi.CODE_FORBIDDEN, "尚未加入医疗团队");
        }
        JsonArray doctors = new JsonArray();
        for (JsonElement e : arr(team, "members")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject d = s.doctors.get(str(m, "doctor", ""));
            if (d == null) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("doctorId", str(d, "id", ""));
            o.addProperty("name", str(d, "name", ""));
            o.addProperty("icon", str(d, "icon", ""));
            o.addProperty("title", str(d, "title", ""));
            o.addProperty("hospitalName", str(s.hospitalRef(str(d, "hospitalId", "")), "name", ""));
            o.addProperty("position", "LEADER".equals(str(m, "role", "")) ? "1" : "0");
            doctors.add(o);
        }
        JsonArray services = new JsonArray();
        for (JsonElement e : arr(team, "services")) {
            services.add(serviceView(e.getAsJsonObject()));
        }
        String icon = str(team, "icon", "");
        JsonObject data = new JsonObject();
        data.addProperty("doctorGroupId", str(team, "id", ""));
        data.addProperty("doctorGroupName", str(team, "name", ""));
        data.addProperty("remark", str(team, "remark", ""));
        data.addProperty("icon", icon.isEmpty() || icon.startsWith("http") ? icon : s.fileUrl(icon));
        data.addProperty("bgicon", s.fileUrl("advert.png"));
        data.addProperty("position", "LEADER".equals(role(team, user)) ? "1" : "0");
        data.add("doctors", doctors);
        data.add("services", services);
        return Out.ok(data);
    }

    private Out updateTeam(Req req, String user) {
        JsonObject team = teamOf(user);
        if (team == null || !str(team, "id", "").equals(req.param("doctorGroupId", ""))) {
            return Out.error(AppApi.CODE_FORBIDDEN, "团队不存在");
        }
        if (!"LEADER".equals(role(team, user))) {
            return Out.error(AppApi.CODE_FORBIDDEN, "只有团队负责人可以修改");
        }
        String name = req.param("doctorGroupName", "").trim();
        if (name.isEmpty()) {
            return Out.error(AppApi.CODE_BAD_PARAM, "团队名称不能为空");
        }
        JsonArray members = new JsonArray();
        Set<String> keys = new LinkedHashSet<>();
        keys.add(user);
        for (String id : req.param("doctorIds", "").split(",")) {
            JsonObject d = id.trim().isEmpty() ? null : s.doctor(id.trim(), "");
            if (id.trim().isEmpty()) {
                continue;
            }
            if (d == null) {
                return Out.error(AppApi.CODE_BAD_PARAM, "医生不存在");
            }
            keys.add(str(d, "key", ""));
        }
        for (String key : keys) {
            JsonObject m = null;
            for (JsonElement e : arr(team, "members")) {
                if (key.equals(str(e.getAsJsonObject(), "doctor", ""))) {
                    m = e.getAsJsonObject();
                }
            }
            if (m == null) {
                JsonArray depts = arr(s.doctors.get(key), "deptIds");
                m = new JsonObject();
                m.addProperty("doctor", key);
                m.addProperty("deptId", depts.size() > 0 ? depts.get(0).getAsString() : "");
                m.addProperty("role", "MEMBER");
            }
            members.add(m);
        }
        team.addProperty("name", name);
        team.addProperty("remark", req.param("remark", ""));
        team.addProperty("icon", req.param("icon", str(team, "icon", "")));
        team.add("members", members);
        return myTeam(user);
    }

    private Out uploadTeamIcon(Req req, String user) {
        JsonObject team = teamOf(user);
        Req.Part file = req.file("file");
        if (team == null) {
            return Out.error(AppApi.CODE_FORBIDDEN, "尚未加入医疗团队");
        }
        if (file == null) {
            return Out.error(AppApi.CODE_BAD_PARAM, "缺少文件");
        }
        JsonObject o = new JsonObject();
        String url = s.storeFile("team-icon-" + str(team, "id", ""), file.fileName, file.contentType, file.data);
        o.addProperty("code", 0);
        o.addProperty("msg", "success");
        o.addProperty("data", url);
        return Out.json(o);
    }

    // ------------------------------------------------------------------ ward patient records

    /**
     * Whose records a ward call reads: for type CONSULTATION the patient of one of the doctor's
     * consultations, otherwise the ward patient (of the hospital hid).
     */
    private JsonObject holder(Req req, String user) {
        if ("CONSULTATION".equals(req.param("type"))) {
            JsonObject c = s.consultations.get(req.param("consultationId", ""));
            if (c == null || !s.participants(c).contains(user)) {
                return null;
            }
            JsonArray patients = arr(c, "patients");
            for (JsonElement e : patients) {
                if (str(e.getAsJsonObject(), "id", "").equals(req.param("patientId", ""))) {
                    return e.getAsJsonObject();
                }
            }
            return patients.size() > 0 ? patients.get(0).getAsJsonObject() : null;
        }
        JsonObject p = visible(req.param("patientId"), user);
        return p != null && str(p, "hid", "").equals(req.param("hid", str(p, "hid", ""))) ? p : null;
    }

    private String text(String content) {
        String prefix = s.baseUrl + "/files/";
        if (content.startsWith(prefix)) {
            Store.StoredFile f = s.files.get(content.substring(prefix.length()));
            return f == null ? "" : new String(f.data, java.nio.charset.StandardCharsets.UTF_8);
        }
        return content.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    private Out emrList(Req req, String user) {
        JsonObject p = holder(req, user);
        if (p == null) {
            return noPatient();
        }
        JsonArray list = new JsonArray();
        for (JsonObject e : s.sortedBy(objects(arr(p, "emrs")), "recordTime", true)) {
            JsonObject o = new JsonObject();
            o.addProperty("name", str(e, "name", ""));
            o.addProperty("result", text(str(e, "content", "")));
            o.addProperty("checkingTime", lng(e, "recordTime"));
            o.addProperty("recordDate", lng(e, "recordTime"));
            list.add(o);
        }
        return Out.ok(list);
    }

    /** "h" above the reference range, "l" below it, "" inside it or when it can't be read. */
    private static String qualitative(JsonObject item) {
        String given = str(item, "qualitativeResult", "");
        if (!given.isEmpty()) {
            return given;
        }
        String[] range = str(item, "reference", "").split("-");
        double v = parse(str(item, "quantitativeResult", ""));
        if (range.length != 2 || Double.isNaN(v) || Double.isNaN(parse(range[0])) || Double.isNaN(parse(range[1]))) {
            return "";
        }
        return v > parse(range[1]) ? "h" : v < parse(range[0]) ? "l" : "";
    }

    /** The lab results, one row per item; with compare set ("chineseName|englishName"), that item's results only. */
    private Out inspections(Req req, String user, String compare) {
        JsonObject p = holder(req, user);
        if (p == null) {
            return noPatient();
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject ins : s.sortedBy(objects(arr(p, "inspections")), "checkingTime", true)) {
            for (JsonElement e : arr(ins, "items")) {
                JsonObject item = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("name", str(ins, "name", ""));
                o.addProperty("chineseName", str(item, "chineseName", ""));
                o.addProperty("englishName", str(item, "englishName", ""));
                o.addProperty("reference", str(item, "reference", ""));
                o.addProperty("quantitativeResult", str(item, "quantitativeResult", ""));
                o.addProperty("qualitativeResult", qualitative(item));
                o.addProperty("checkingTime", lng(ins, "checkingTime"));
                o.addProperty("recordDate", lng(ins, "recordTime"));
                rows.add(o);
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject o : rows) {
            String key = str(o, "chineseName", "") + "|" + str(o, "englishName", "");
            int same = 0;
            for (JsonObject other : rows) {
                if (key.equals(str(other, "chineseName", "") + "|" + str(other, "englishName", ""))) {
                    same++;
                }
            }
            o.addProperty("canCompare", same > 1);
            if (compare == null || compare.equals(key)) {
                list.add(o);
            }
        }
        return Out.ok(list);
    }

    private Out dicomList(Req req, String user) {
        JsonObject p = holder(req, user);
        if (p == null) {
            return noPatient();
        }
        String cid = req.param("consultationId", "");
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(p, "dicoms")) {
            JsonObject r = e.getAsJsonObject();
            JsonArray thumbs = new JsonArray();
            for (JsonElement im : arr(r, "images")) {
                thumbs.add(s.fileUrl(im.getAsString()));
            }
            for (JsonElement se : arr(r, "series")) {
                JsonArray images = arr(se.getAsJsonObject(), "images");
                if (images.size() > 0) {
                    thumbs.add(s.fileUrl("dicom/" + cid + "/" + str(r, "id", "") + "/" + str(se.getAsJsonObject(), "id", "") + "/"
                            + images.get(0).getAsString() + "-thumbnail.jpg"));
                }
            }
            boolean numeric = r.has("checkingTime") && r.get("checkingTime").isJsonPrimitive()
                    && r.getAsJsonPrimitive("checkingTime").isNumber();
            long checking = numeric ? lng(r, "checkingTime") : 0;
            if (!numeric && !str(r, "checkingTime", "").isEmpty()) {
                try {
                    checking = new SimpleDateFormat("yyyy-MM-dd").parse(str(r, "checkingTime", "")).getTime();
                } catch (java.text.ParseException ignored) {
                    // An unreadable date stays 0.
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("name", str(r, "name", ""));
            o.addProperty("seeinfo", str(r, "seeinfo", ""));
            o.addProperty("result", str(r, "result", ""));
            o.addProperty("checkingTime", checking);
            o.addProperty("isUpload", thumbs.size() > 0);
            o.add("thumbnails", thumbs);
            list.add(o);
        }
        return Out.ok(list);
    }

    private Out advices(Req req, String user) {
        JsonObject p = holder(req, user);
        if (p == null) {
            return noPatient();
        }
        boolean standing = "standing".equals(req.param("adviceType"));
        JsonArray list = new JsonArray();
        for (JsonObject a : s.sortedBy(objects(arr(p, "medicalAdvices")), "beginTime", true)) {
            if (bool(a, "standing") != standing) {
                continue;
            }
            JsonArray items = new JsonArray();
            for (JsonElement e : arr(a, "advices")) {
                JsonObject item = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("name", str(item, "name", ""));
                o.addProperty("ycjl", str(item, "ycjl", ""));
                o.addProperty("use", str(item, "use", ""));
                o.addProperty("frequency", str(item, "frequency", str(a, "pcxs", "")));
                items.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("beginTime", lng(a, "beginTime"));
            o.add("advices", items);
            list.add(o);
        }
        return Out.ok(list);
    }

    private Out vitalSigns(Req req, String user) {
        JsonObject p = holder(req, user);
        if (p == null) {
            return noPatient();
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        long start;
        try {
            start = dayFormat.parse(req.param("weekStart", "")).getTime();
        } catch (java.text.ParseException e) {
            return Out.error(AppApi.CODE_BAD_PARAM, "weekStart 格式错误");
        }
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(start);
        JsonArray dates = new JsonArray();
        for (int i = 0; i < 7; i++) {
            dates.add(dayFormat.format(day.getTime()));
            day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        long end = day.getTimeInMillis();
        JsonArray pulses = new JsonArray();
        JsonArray temperatures = new JsonArray();
        for (JsonObject v : s.sortedBy(objects(arr(p, "vitals")), "time", false)) {
            long t = lng(v, "time");
            if (t < start || t >= end) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("recordDate", t);
            o.addProperty("figure", str(v, "value", ""));
            o.addProperty("point", new SimpleDateFormat("HH:mm").format(new Date(t)));
            ("pulse".equals(str(v, "kind", "")) ? pulses : temperatures).add(o);
        }
        JsonObject data = new JsonObject();
        data.add("date", dates);
        data.add("pulses", pulses);
        data.add("temperatures", temperatures);
        return Out.ok(data);
    }
}
