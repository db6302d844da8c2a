package com.ralvilin.doctor.activity.main.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean for one ward row. Most setters return this so calls chain, but setChanged and setClosed
 * return void and must end a chain. Patients are held twice: as the patientsJson text and as the
 * parsed patients list. Only setPatientsJson and loadPatients update both; setPatients writes only
 * the text.
 */
public class Ward {
    private String title;
    private boolean visible;
    private boolean favorite = false;
    private boolean printable = false;
    private boolean locked = false;
    private long updateTime;
    private int total = 0;
    private String date;
    private String time;
    private String status;
    private boolean muted = false;
    private int pageCount;
    private String summary;
    private String detail;
    private String content;
    private String comment;
    private String address;
    private String notice;
    private String remark;
    private String roomNo;
    private String nickname;
    private String memo;
    private String alias;
    private String extraJson;
    private String patientsJson;
    private boolean checked;
    private String room;
    private String scheduleNote;
    private String startDate;
    private String endDate;
    private boolean shared = false;
    private String phone;
    private boolean emergency;
    private String subtitle;
    private boolean closed;
    private String source;
    private String hospitalId;
    private String code;
    private String bedStatus;
    private String remarkText;
    private String tag;
    private String icon;
    private String image;
    private String label;
    private boolean changed;
    private String bedNo;
    private String doctorName;
    private String hospitalName;
    private String doctorTitle;
    private boolean archived = false;
    private String extra;
    private String hint = "";
    private int index = -1;
    private boolean expanded = false;
    private int level;
    private boolean hasAlert;
    private int id;
    private String deptName;
    private boolean starred = false;
    private List<Patient2> patients;
    private String wardName;
    private boolean signed = false;
    private String hospital;
    private boolean readOnly = false;
    private int sortOrder;

    public Ward setSource(String source) {
        this.source = source;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public Ward setRoomNo(String roomNo) {
        this.roomNo = roomNo;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public Ward setWardName(String wardName) {
        this.wardName = wardName;
        return this;
    }

    public String getNotice() {
        return notice;
    }

    public Ward setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public Ward setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public String getSummary() {
        return summary;
    }

    public Ward setExtraJson(String extraJson) {
        this.extraJson = extraJson;
        return this;
    }

    public String getDetail() {
        return detail;
    }

    public Ward setDeptName(String deptName) {
        this.deptName = deptName;
        return this;
    }

    /**
     * Null and empty both come back as "", so callers never get null here; the field itself still
     * holds null.
     */
    public String getContent() {
        return content == null || content.length() == 0 ? "" : content;
    }

    public Ward setCode(String code) {
        this.code = code;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public Ward setEndDate(String endDate) {
        this.endDate = endDate;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public Ward setStartDate(String startDate) {
        this.startDate = startDate;
        return this;
    }

    public String getImage() {
        return image;
    }

    public Ward setBedStatus(String bedStatus) {
        this.bedStatus = bedStatus;
        return this;
    }

    public String getIcon() {
        return icon;
    }

    public Ward setScheduleNote(String scheduleNote) {
        this.scheduleNote = scheduleNote;
        return this;
    }

    public String getExtra() {
        return extra;
    }

    public Ward setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public String getSource() {
        return source;
    }

    // Stores the raw JSON and rebuilds the patient list from it; invalid JSON is ignored.
    public Ward setPatientsJson(String patientsJson) {
        // A null argument becomes "", which JSONArray rejects, so the list keeps its previous
        // entries. Text that fails to parse is still stored in patientsJson while patients keeps
        // its old entries. On success, loadPatients rewrites patientsJson in JSONArray's compact
        // form, e.g. "[ {\"id\":\"7\"} ]" is stored as "[{\"id\":\"7\"}]".
        try {
            this.patientsJson = patientsJson == null ? "" : patientsJson;
            JSONArray array = new JSONArray(this.patientsJson);
            loadPatients(array);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public String getWardName() {
        return wardName;
    }

    public boolean isHasAlert() {
        return hasAlert;
    }

    /**
     * Unlike getContent, this writes "" back into the field the first time a null value is read.
     */
    public String getDeptName() {
        if (this.deptName == null) {
            this.deptName = "";
        }
        return deptName;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getComment() {
        return comment == null || comment.length() == 0 ? "" : comment;
    }

    public String getNickname() {
        return nickname;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getHint() {
        return hint;
    }

    public int getIndex() {
        return index;
    }

    public String getExtraJson() {
        return extraJson;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getLevel() {
        return level;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public Ward setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public Ward setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public Ward setTitle(String title) {
        this.title = title;
        return this;
    }

    // Serializes the given patients into the JSON string only; the cached list is not touched.
    public Ward setPatients(List<Patient2> patients) {
        // A null or empty list returns early, so patientsJson keeps whatever it held before;
        // passing an empty list does not clear it.
        if (patients == null || patients.size() == 0) {
            return this;
        }
        // The array is built locally and assigned only at the end, so an exception mid-loop (for
        // example a null element) leaves patientsJson unchanged. The patients list is not updated
        // here, so getPatients will not show these entries until loadPatients runs on the new
        // text.
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < patients.size(); i++) {
                Patient2 patient = patients.get(i);
                JSONObject jsonObject = new JSONObject();
                // Keys must match those read in loadPatients ("ages" for age, "patBedNo" for bed
                // number). put with a null value drops the key, so a null name reads back as ""
                // through optString.
                jsonObject.put("id", patient.getPatientId());
                jsonObject.put("name", patient.getName());
                jsonObject.put("sex", patient.getSex());
                jsonObject.put("ages", patient.getAge());
                jsonObject.put("phone", patient.getPhone());
                jsonObject.put("patBedNo", patient.getBedNumber());
                jsonObject.put("hasEmr", patient.isHasEmr());
                jsonObject.put("hasDicom", patient.isHasDicom());
                jsonObject.put("canAddMedias", patient.isCanAddMedias());
                jsonObject.put("hasNewDicom", patient.isHasNewDicom());
                jsonObject.put("hasNewEmr", patient.isHasNewEmr());
                jsonObject.put("hasNewMedias", patient.isHasNewMedias());
                jsonObject.put("hasAttach", patient.isHasAttach());
                array.put(jsonObject);
            }
            patientsJson = array.toString();
        } catch (Exception ignored) {
        }
        return this;
    }

    public Ward setExtraJson(JSONArray extraJson) {
        // Null is stored as "" here, while the String overload stores null as given.
        if (extraJson == null) {
            this.extraJson = "";
        } else {
            this.extraJson = extraJson.toString();
        }
        return this;
    }

    public Ward setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public String getCode() {
        return code;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getBedStatus() {
        return bedStatus;
    }

    public String getScheduleNote() {
        return scheduleNote;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getAlias() {
        return alias;
    }

    public List<Patient2> getPatients() {
        // Created lazily and returned live; changes made to it do not reach patientsJson.
        if (patients == null) {
            this.patients = new ArrayList<>();
        }
        return patients;
    }

    public String getPatientsJson() {
        // Writes "" back into the field, so later reads see "" rather than null.
        if (this.patientsJson == null) {
            this.patientsJson = "";
        }
        return patientsJson;
    }

    public boolean isEmergency() {
        return emergency;
    }

    public boolean isClosed() {
        return closed;
    }

    public Ward setTotal(int total) {
        this.total = total;
        return this;
    }

    public Ward setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    // Replaces the cached patient list with the entries of the given array.
    public Ward loadPatients(JSONArray patientsArray) {
        // Null leaves both patientsJson and the list untouched.
        if (patientsArray == null)
            return this;
        try {
            // patientsJson is replaced before parsing. If an element fails, the text holds the
            // whole array while the list holds only the entries before the failing one.
            this.patientsJson = patientsArray.toString();
            // Clearing reuses the existing list, so a reference obtained earlier from getPatients
            // sees the new contents.
            if (this.patients == null) {
                this.patients = new ArrayList<>();
            } else {
                this.patients.clear();
            }
            for (int i = 0; i < patientsArray.length(); i++) {
                // getJSONObject throws on a non-object element, and the catch ends the loop there.
                // Missing keys give "" from optString and false from optBoolean.
                JSONObject jsonObject = patientsArray.getJSONObject(i);
                Patient2 patient = new Patient2();
                // setHasAttach returns void, so it has to stay last in this chain.
                patient.setPatientId(jsonObject.optString("id"))
                        .setName(jsonObject.optString("name"))
                        .setSex(jsonObject.optString("sex"))
                        .setAge(jsonObject.optString("ages"))
                        .setPhone(jsonObject.optString("phone"))
                        .setBedNumber(jsonObject.optString("patBedNo"))
                        .setHasEmr(jsonObject.optBoolean("hasEmr"))
                        .setHasDicom(jsonObject.optBoolean("hasDicom"))
                        .setCanAddMedias(jsonObject.optBoolean("canAddMedias"))
                        .setHasNewDicom(jsonObject.optBoolean("hasNewDicom"))
                        .setHasNewEmr(jsonObject.optBoolean("hasNewEmr"))
                        .setHasNewMedias(jsonObject.optBoolean("hasNewMedias"))
                        .setHasAttach(jsonObject.optBoolean("hasAttach"));
                this.patients.add(patient);
            }
        } catch (Exception ignored) {
        }
        return this;
    }

    public Ward setPrintable(boolean printable) {
        this.printable = printable;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Ward setIndex(int index) {
        this.index = index;
        return this;
    }

    public Ward setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public Ward setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Ward setLevel(int level) {
        this.level = level;
        return this;
    }

    public Ward setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        return this;
    }

    public Ward setSigned(boolean signed) {
        this.signed = signed;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public Ward setPageCount(int pageCount) {
        this.pageCount = pageCount;
        return this;
    }

    public Ward setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public Ward setMuted(boolean muted) {
        this.muted = muted;
        return this;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public Ward setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public Ward setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public boolean isChecked() {
        return checked;
    }

    public Ward setBedNo(String bedNo) {
        this.bedNo = bedNo;
        return this;
    }

    public Ward setFavorite(boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public Ward setTime(String time) {
        this.time = time;
        return this;
    }

    public Ward setArchived(boolean archived) {
        this.archived = archived;
        return this;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public Ward setDate(String date) {
        this.date = date;
        return this;
    }

    public Ward setShared(boolean shared) {
        this.shared = shared;
        return this;
    }

    public String getBedNo() {
        return bedNo;
    }

    public Ward setRoom(String room) {
        this.room = room;
        return this;
    }

    public Ward setStarred(boolean starred) {
        this.starred = starred;
        return this;
    }

    public String getTime() {
        return time;
    }

    public Ward setDoctorTitle(String doctorTitle) {
        this.doctorTitle = doctorTitle;
        return this;
    }

    public Ward setHasAlert(boolean hasAlert) {
        this.hasAlert = hasAlert;
        return this;
    }

    public Ward setId(int id) {
        this.id = id;
        return this;
    }

    public int getId() {
        return id;
    }

    public Ward setInProgress(boolean inProgress) {
        return setVisible(inProgress);
    }

    public boolean isInProgress() {
        return visible;
    }

    public String getDate() {
        return date;
    }

    public Ward setHospital(String hospital) {
        this.hospital = hospital;
        return this;
    }

    public Ward setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public String getRoom() {
        return room;
    }

    public Ward setRemarkText(String remark) {
        this.remarkText = remark;
        return this;
    }

    public String getDoctorTitle() {
        return doctorTitle;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public Ward setMemo(String memo) {
        this.memo = memo;
        return this;
    }

    public Ward setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    public String getHospital() {
        return hospital;
    }

    public int getTotal() {
        return total;
    }

    public Ward setStatus(String status) {
        this.status = status;
        return this;
    }

    public Ward setEmergency(boolean emergency) {
        this.emergency = emergency;
        return this;
    }

    public Ward setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isPrintable() {
        return printable;
    }

    public Ward setNotice(String notice) {
        this.notice = notice;
        return this;
    }

    public boolean isLocked() {
        return locked;
    }

    public Ward setAddress(String address) {
        this.address = address;
        return this;
    }

    public boolean isSigned() {
        return signed;
    }

    public Ward setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public boolean isMuted() {
        return muted;
    }

    public Ward setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Ward setContent(String content) {
        this.content = content;
        return this;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public Ward setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public boolean isArchived() {
        return archived;
    }

    public Ward setLabel(String label) {
        this.label = label;
        return this;
    }

    public boolean isShared() {
        return shared;
    }

    public Ward setImage(String image) {
        this.image = image;
        return this;
    }

    public boolean isStarred() {
        return starred;
    }

    public Ward setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public String getRemarkText() {
        return remarkText;
    }

    public Ward setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public String getMemo() {
        return memo;
    }
}
