/*
 * Holds one consultation-style record: identifiers, applied and invited doctor and hospital
 * details, patient summary fields, status and draft data, and the patients attached to it. Patient
 * data enters in one of two ways: as JSON text through setPatientsJson, which parses it and hands
 * the array to loadPatients, or as a JSONArray passed straight to loadPatients. Both paths end
 * with patientsJson holding the array's own toString form and the patients list rebuilt in place.
 * setPatients goes the other way and turns Patient2 objects into JSON text. Several getters
 * replace null with "" or an empty list, and some of them store that replacement.
 */
package com.ralvilin.doctor.activity.main.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean for one ward row. Most setters return this so calls chain, but setChanged and setHasInfo
 * return void and must end a chain. Patients are held twice: as the patientsJson text and as the
 * parsed patients list. Only setPatientsJson and loadPatients update both; setPatients writes only
 * the text.
 */
public class Ward {
    private String consultationId;
    private boolean inProgress;
    private boolean hasNewMedias = false;
    private boolean canAddAdditionAdvice = false;
    private boolean canCallDoctor = false;
    /**
     * Stored as a long, unlike updateTime and creationTime, which are kept as text.
     */
    private long draftUpdateTime;
    /**
     * Starts at 0 and changes only through setReadState; it is separate from the read flag.
     */
    private int readState = 0;
    private String patientPhone;
    private String patientSex;
    private String invitedDoctorId;
    /**
     * The flag fields given "= false" would default to false anyway, so the explicit values change
     * nothing.
     */
    private boolean hasDicom = false;
    private int doctorNum;
    private String invitedHospitalId;
    private String invitedHospitalName;
    private String invitedDoctorDepts;
    private String appliedDoctorDepts;
    private String invitedDoctorIcon;
    private String invitedDoctorTitle;
    private String invitedDoctorName;
    private String conversationId;
    private String role;
    private String itemTitleList;
    private String consultationSource;
    /**
     * Two setEventsJson overloads write this field: the String one stores its argument as is, null
     * included, while the JSONArray one stores the array's text, or "" for null.
     */
    private String eventsJson;
    /**
     * Raw patient JSON text; after a successful load it is the toString of the parsed array, so
     * its spacing may differ from what was passed in.
     */
    private String patientsJson;
    private boolean unprocessed;
    private String patientBedNo;
    private String consultationType;
    private String invitedDoctorPhone;
    private String appliedDoctorPhone;
    private boolean hasNewEmr = false;
    private String updateTime;
    private boolean infoPending;
    private String creationTime;
    private boolean hasInfo;
    private String appliedHospitalName;
    private String patientName;
    private String uploadStatus;
    private String consultationImage;
    private String itemTitle;
    private String appliedDoctorId;
    private String appliedDoctorIcon;
    private String appliedDoctorTitle;
    private String appliedDoctorName;
    private boolean changed;
    private String patientAge;
    private String purpose;
    private String patientId;
    private String hospitalId;
    private boolean hasNewDicom = false;
    private String appliedHospitalId;
    /**
     * Starts as "" rather than null, so getHint returns "" until the field is assigned.
     */
    private String hint = "";
    /**
     * Starts at -1, not 0, until setIndex is called.
     */
    private int index = -1;
    private boolean localDraft = false;
    private int uploadProgress;
    private boolean read;
    private int id;
    private String draft;
    private boolean canAddMedias = false;
    /**
     * Stays null until getPatients or loadPatients creates it; after that, later loads reuse the
     * same list object.
     */
    private List<Patient2> patients;
    private String status;
    private boolean canCallPatient = false;
    private String hospitalName;
    private boolean hasEmr = false;
    private int sortOrder;

    public Ward setAppliedHospitalName(String appliedHospitalName) {
        this.appliedHospitalName = appliedHospitalName;
        return this;
    }

    public String getInvitedDoctorId() {
        return invitedDoctorId;
    }

    public Ward setConversationId(String conversationId) {
        this.conversationId = conversationId;
        return this;
    }

    public String getInvitedDoctorName() {
        return invitedDoctorName;
    }

    public Ward setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getInvitedDoctorTitle() {
        return invitedDoctorTitle;
    }

    public Ward setAppliedDoctorDepts(String appliedDoctorDepts) {
        this.appliedDoctorDepts = appliedDoctorDepts;
        return this;
    }

    public String getInvitedDoctorIcon() {
        return invitedDoctorIcon;
    }

    public Ward setRole(String role) {
        this.role = role;
        return this;
    }

    public String getInvitedHospitalId() {
        return invitedHospitalId;
    }

    public Ward setEventsJson(String eventsJson) {
        this.eventsJson = eventsJson;
        return this;
    }

    public String getInvitedHospitalName() {
        return invitedHospitalName;
    }

    public Ward setDraft(String draft) {
        this.draft = draft;
        return this;
    }

    public String getInvitedDoctorDepts() {
        // Both null and an empty string come back as "", so callers never get null, but the field
        // itself keeps null; getDraft and getPatientsJson, by contrast, write the "" back into
        // their fields.
        return invitedDoctorDepts == null || invitedDoctorDepts.length() == 0 ? "" : invitedDoctorDepts;
    }

    public Ward setUploadStatus(String uploadStatus) {
        this.uploadStatus = uploadStatus;
        return this;
    }

    public String getAppliedDoctorId() {
        return appliedDoctorId;
    }

    public Ward setAppliedDoctorPhone(String appliedDoctorPhone) {
        this.appliedDoctorPhone = appliedDoctorPhone;
        return this;
    }

    public String getAppliedDoctorName() {
        return appliedDoctorName;
    }

    public Ward setInvitedDoctorPhone(String invitedDoctorPhone) {
        this.invitedDoctorPhone = invitedDoctorPhone;
        return this;
    }

    public String getAppliedDoctorTitle() {
        return appliedDoctorTitle;
    }

    public Ward setConsultationImage(String consultationImage) {
        this.consultationImage = consultationImage;
        return this;
    }

    public String getAppliedDoctorIcon() {
        return appliedDoctorIcon;
    }

    public Ward setConsultationType(String consultationType) {
        this.consultationType = consultationType;
        return this;
    }

    public String getAppliedHospitalId() {
        return appliedHospitalId;
    }

    public Ward setConsultationSource(String consultationSource) {
        this.consultationSource = consultationSource;
        return this;
    }

    public String getAppliedHospitalName() {
        return appliedHospitalName;
    }

    // Stores the raw JSON and rebuilds the patient list from it; invalid JSON is ignored.
    public Ward setPatientsJson(String patientsJson) {
        // If the text is not a JSON array, patientsJson already holds the new text when the
        // exception is caught, while patients keeps its previous entries, so the two can disagree.
        try {
            // Null becomes "" before parsing. Parsing "" throws JSONException, so for null or
            // empty input patientsJson ends as "" and patients is left unchanged.
            this.patientsJson = patientsJson == null ? "" : patientsJson;
            JSONArray array = new JSONArray(this.patientsJson);
            // loadPatients overwrites patientsJson with the array's toString; for example, input [
            // {"id" : "7"} ] is stored as [{"id":"7"}].
            loadPatients(array);
        } catch (JSONException ignored) {
        }
        // Returns this whether or not parsing succeeded, so the result does not reveal a failure.
        return this;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getStatus() {
        return status;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Unlike getInvitedDoctorDepts, this writes "" back into the field the first time a null value is read.
     */
    public String getDraft() {
        if (this.draft == null) {
            this.draft = "";
        }
        return draft;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Same rule as getInvitedDoctorDepts: null or empty returns "" and leaves the field unchanged.
     */
    public String getAppliedDoctorDepts() {
        return appliedDoctorDepts == null || appliedDoctorDepts.length() == 0 ? "" : appliedDoctorDepts;
    }

    public String getRole() {
        return role;
    }

    public long getDraftUpdateTime() {
        return draftUpdateTime;
    }

    public String getHint() {
        return hint;
    }

    public int getIndex() {
        return index;
    }

    public String getEventsJson() {
        return eventsJson;
    }

    public boolean isLocalDraft() {
        return localDraft;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public Ward setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public Ward setDraftUpdateTime(long draftUpdateTime) {
        this.draftUpdateTime = draftUpdateTime;
        return this;
    }

    public Ward setConsultationId(String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    // Serializes the given patients into the JSON string only; the cached list is not touched.
    public Ward setPatients(List<Patient2> patients) {
        // A null or empty list returns at once and leaves patientsJson as it was, so this method
        // cannot clear previously stored patients.
        if (patients == null || patients.size() == 0) {
            return this;
        }
        try {
            // Builds a fresh array, so the existing patientsJson is replaced, not appended to.
            JSONArray array = new JSONArray();
            for (int i = 0; i < patients.size(); i++) {
                Patient2 patient = patients.get(i);
                JSONObject jsonObject = new JSONObject();
                // These keys match the ones loadPatients reads, so a list written here and read
                // back yields the same values; a key renamed on one side must be renamed on the
                // other. org.json's put drops the key when the value is null, so a patient with a
                // null name is written without "name", and loadPatients later reads it as ""
                // through optString.
                jsonObject.put("id", patient.getPatientId());
                jsonObject.put("name", patient.getName());
                jsonObject.put("sex", patient.getSex());
                // Age goes under "ages" and the bed number under "patBedNo", matching
                // loadPatients.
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
            // Assigned only after every entry is built, so if anything throws in the loop the old
            // text stays. For example, a list of one patient followed by a null element fails with
            // a NullPointerException at getPatientId, and the catch keeps the previous
            // patientsJson.
            patientsJson = array.toString();
        } catch (Exception ignored) {
        }
        return this;
    }

    public Ward setEventsJson(JSONArray eventsJson) {
        // A null array is stored as "", whereas setEventsJson(String) keeps null. Calling
        // setEventsJson(null) with an untyped literal does not compile, because neither overload
        // is more specific, so the caller must cast to choose one.
        if (eventsJson == null) {
            this.eventsJson = "";
        } else {
            this.eventsJson = eventsJson.toString();
        }
        return this;
    }

    public Ward setUnprocessed(boolean unprocessed) {
        this.unprocessed = unprocessed;
        return this;
    }

    public String getUploadStatus() {
        return uploadStatus;
    }

    public String getAppliedDoctorPhone() {
        return appliedDoctorPhone;
    }

    public String getInvitedDoctorPhone() {
        return invitedDoctorPhone;
    }

    public String getConsultationImage() {
        return consultationImage;
    }

    public String getConsultationType() {
        return consultationType;
    }

    public int getDoctorNum() {
        return doctorNum;
    }

    public String getConsultationSource() {
        return consultationSource;
    }

    public List<Patient2> getPatients() {
        // Creates and stores an empty list on the first call when nothing was loaded, so every
        // call returns the same list object and a caller's changes to it persist. Those changes
        // reach patientsJson only if setPatients is later called with the list.
        if (patients == null) {
            this.patients = new ArrayList<>();
        }
        return patients;
    }

    public String getPatientsJson() {
        // Same lazy rule: null is replaced by "" in the field before it is returned.
        if (this.patientsJson == null) {
            this.patientsJson = "";
        }
        return patientsJson;
    }

    public boolean isInfoPending() {
        return infoPending;
    }

    public boolean isHasInfo() {
        return hasInfo;
    }

    public Ward setReadState(int readState) {
        this.readState = readState;
        return this;
    }

    public Ward setCreationTime(String creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    // Replaces the cached patient list with the entries of the given array.
    public Ward loadPatients(JSONArray patientsArray) {
        // A null array leaves both patientsJson and patients untouched.
        if (patientsArray == null)
            return this;
        try {
            // The text is replaced before any entry is read, so it reflects the whole array even
            // if parsing stops part way.
            this.patientsJson = patientsArray.toString();
            // The existing list is cleared rather than replaced, so a list reference obtained
            // earlier from getPatients sees the new entries.
            if (this.patients == null) {
                this.patients = new ArrayList<>();
            } else {
                this.patients.clear();
            }
            for (int i = 0; i < patientsArray.length(); i++) {
                // getJSONObject throws if an element is not an object, and the catch then ends the
                // loop, keeping only the patients before that index. For [{"id":"1"}, 5] one
                // patient is loaded, while patientsJson holds both elements.
                JSONObject jsonObject = patientsArray.getJSONObject(i);
                Patient2 patient = new Patient2();
                // optString yields "" and optBoolean yields false for a missing key, so absent
                // fields become "" rather than null. setHasAttach returns void, so it closes the
                // chain.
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
                // Entries are appended in array order, so list index i matches array index i for
                // every entry that loads.
                this.patients.add(patient);
            }
        } catch (Exception ignored) {
        }
        // Returns this even after a partial failure, so the result does not show whether every
        // entry loaded.
        return this;
    }

    public Ward setCanAddAdditionAdvice(boolean canAddAdditionAdvice) {
        this.canAddAdditionAdvice = canAddAdditionAdvice;
        return this;
    }

    public String getConsultationId() {
        return consultationId;
    }

    public Ward setIndex(int index) {
        this.index = index;
        return this;
    }

    public Ward setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public Ward setCanCallDoctor(boolean canCallDoctor) {
        this.canCallDoctor = canCallDoctor;
        return this;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public Ward setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
        return this;
    }

    public Ward setPurpose(String purpose) {
        this.purpose = purpose;
        return this;
    }

    public Ward setCanCallPatient(boolean canCallPatient) {
        this.canCallPatient = canCallPatient;
        return this;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public Ward setDoctorNum(int doctorNum) {
        this.doctorNum = doctorNum;
        return this;
    }

    public Ward setPatientId(String patientId) {
        this.patientId = patientId;
        return this;
    }

    public Ward setHasDicom(boolean hasDicom) {
        this.hasDicom = hasDicom;
        return this;
    }

    public String getPurpose() {
        return purpose;
    }

    public Ward setPatientName(String patientName) {
        this.patientName = patientName;
        return this;
    }

    public Ward setHasEmr(boolean hasEmr) {
        this.hasEmr = hasEmr;
        return this;
    }

    public boolean isUnprocessed() {
        return unprocessed;
    }

    public Ward setPatientAge(String patientAge) {
        this.patientAge = patientAge;
        return this;
    }

    public Ward setHasNewMedias(boolean hasNewMedias) {
        this.hasNewMedias = hasNewMedias;
        return this;
    }

    public String getPatientId() {
        return patientId;
    }

    public Ward setPatientSex(String patientSex) {
        this.patientSex = patientSex;
        return this;
    }

    public Ward setHasNewDicom(boolean hasNewDicom) {
        this.hasNewDicom = hasNewDicom;
        return this;
    }

    public String getPatientName() {
        return patientName;
    }

    public Ward setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
        return this;
    }

    public Ward setHasNewEmr(boolean hasNewEmr) {
        this.hasNewEmr = hasNewEmr;
        return this;
    }

    public String getPatientAge() {
        return patientAge;
    }

    public Ward setPatientBedNo(String patientBedNo) {
        this.patientBedNo = patientBedNo;
        return this;
    }

    public Ward setCanAddMedias(boolean canAddMedias) {
        this.canAddMedias = canAddMedias;
        return this;
    }

    public String getPatientSex() {
        return patientSex;
    }

    public Ward setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public Ward setRead(boolean read) {
        this.read = read;
        return this;
    }

    public Ward setId(int id) {
        this.id = id;
        return this;
    }

    public int getId() {
        return id;
    }

    public String getPatientPhone() {
        return patientPhone;
    }

    public Ward setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public Ward setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        return this;
    }

    public String getPatientBedNo() {
        return patientBedNo;
    }

    public Ward setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
        return this;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public Ward setItemTitleList(String itemTitleList) {
        this.itemTitleList = itemTitleList;
        return this;
    }

    public Ward setLocalDraft(boolean localDraft) {
        this.localDraft = localDraft;
        return this;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public int getReadState() {
        return readState;
    }

    public Ward setInvitedDoctorId(String invitedDoctorId) {
        this.invitedDoctorId = invitedDoctorId;
        return this;
    }

    public Ward setInfoPending(boolean infoPending) {
        this.infoPending = infoPending;
        return this;
    }

    public Ward setInvitedDoctorName(String invitedDoctorName) {
        this.invitedDoctorName = invitedDoctorName;
        return this;
    }

    public void setHasInfo(boolean hasInfo) {
        this.hasInfo = hasInfo;
    }

    public boolean isCanAddAdditionAdvice() {
        return canAddAdditionAdvice;
    }

    public Ward setInvitedDoctorTitle(String invitedDoctorTitle) {
        this.invitedDoctorTitle = invitedDoctorTitle;
        return this;
    }

    public boolean isCanCallDoctor() {
        return canCallDoctor;
    }

    public Ward setInvitedDoctorIcon(String invitedDoctorIcon) {
        this.invitedDoctorIcon = invitedDoctorIcon;
        return this;
    }

    public boolean isCanCallPatient() {
        return canCallPatient;
    }

    public Ward setInvitedHospitalId(String invitedHospitalId) {
        this.invitedHospitalId = invitedHospitalId;
        return this;
    }

    public boolean isHasDicom() {
        return hasDicom;
    }

    public Ward setInvitedHospitalName(String invitedHospitalName) {
        this.invitedHospitalName = invitedHospitalName;
        return this;
    }

    public boolean isHasEmr() {
        return hasEmr;
    }

    public Ward setInvitedDoctorDepts(String invitedDoctorDepts) {
        this.invitedDoctorDepts = invitedDoctorDepts;
        return this;
    }

    public boolean isHasNewMedias() {
        return hasNewMedias;
    }

    public Ward setAppliedDoctorId(String appliedDoctorId) {
        this.appliedDoctorId = appliedDoctorId;
        return this;
    }

    public boolean isHasNewDicom() {
        return hasNewDicom;
    }

    public Ward setAppliedDoctorName(String appliedDoctorName) {
        this.appliedDoctorName = appliedDoctorName;
        return this;
    }

    public boolean isHasNewEmr() {
        return hasNewEmr;
    }

    public Ward setAppliedDoctorTitle(String appliedDoctorTitle) {
        this.appliedDoctorTitle = appliedDoctorTitle;
        return this;
    }

    public boolean isCanAddMedias() {
        return canAddMedias;
    }

    public Ward setAppliedDoctorIcon(String appliedDoctorIcon) {
        this.appliedDoctorIcon = appliedDoctorIcon;
        return this;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public Ward setAppliedHospitalId(String appliedHospitalId) {
        this.appliedHospitalId = appliedHospitalId;
        return this;
    }

    public String getItemTitleList() {
        return itemTitleList;
    }
}
