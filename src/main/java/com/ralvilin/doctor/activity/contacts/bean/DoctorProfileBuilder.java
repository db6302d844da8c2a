/*
 * Holds one consultation record as seen by a doctor: the applying and invited doctors and
 * hospitals, the patient, status and time strings, event and draft text, and boolean flags for
 * media, records, advice and calls. Values arrive through chained setters and are read back
 * through getters, with no step that validates or combines them. Besides the getters that turn
 * null into "", the only conversion is setEvents(JSONArray). It serializes an array into the same
 * events field that setEvents(String) writes, so the two setters share one field and the later
 * call wins.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import org.json.JSONArray;

/**
 * Fluent builder: setters return this. Several getters (invitedDoctorDepts, nickname,
 * appliedDoctorDepts, events) turn null into "" so callers can use the result directly.
 */
public class DoctorProfileBuilder {
    /**
     * membersId, consultationId and conversationId are separate string keys kept side by side. No
     * code here derives one from another, so each must be set on its own.
     */
    private String membersId;
    private String consultationId;
    private String nickname;
    /**
     * creationTime and updateTime are kept as strings, unlike draftUpdateTime, which is a long.
     * Nothing here parses or compares them.
     */
    private String creationTime;
    private String updateTime;
    private String patientId;
    private String purpose;
    /**
     * patientGender and patientPhone are stored without format checks; patientAge is the only
     * numeric patient field.
     */
    private String patientGender;
    private String patientPhone;
    private String patBedNo;
    private String conversationId;
    /**
     * status is a string while state is an int. The two are set independently, and nothing here
     * keeps them in step.
     */
    private String status;
    /**
     * patientAge and rowId start at 0 and state at 0 until their setters run.
     */
    private int patientAge = 0;
    /**
     * unprocessed starts false, like the flags below, and changes only through setUnprocessed.
     */
    private boolean unprocessed = false;
    private int rowId = 0;
    /**
     * hospitalId and hospitalName form a third hospital pair beside the applied and invited ones.
     * No code here fills one pair from another.
     */
    private String hospitalId;
    private String patientName;
    private String hospitalName;
    private String invitedDoctorTitle;
    private int state = 0;
    /**
     * 0 until setDraftUpdateTime is called.
     */
    private long    draftUpdateTime;
    /**
     * All flags below start false and change only through their setters.
     */
    private boolean hasEmr = false;
    /**
     * hasNewMedias, hasNewDicom and hasNewEmr are independent of hasDicom and hasEmr. For example,
     * setting hasNewDicom true leaves hasDicom false unless it is set as well.
     */
    private boolean hasNewMedias = false;
    private boolean hasNewDicom = false;
    private boolean hasNewEmr = false;
    private boolean canAddMedias = false;
    private boolean hasDicom = false;
    /**
     * The can* flags are plain booleans. The builder never checks them itself, so callers must
     * read them through the is* getters.
     */
    private boolean canAddAdditionAdvice = false;
    private boolean canCallPatient = false;
    private boolean read = false;
    /**
     * read and inProgress are also independent of status and state; nothing here derives them from
     * those fields.
     */
    private boolean inProgress = false;
    private boolean canCallDoctor = false;
    private boolean initialized = false;
    /**
     * itemTitle and itemTitleList are separate strings, and setting one does not touch the other.
     */
    private String itemTitle;

    /**
     * The invited* and applied* fields describe the two sides in parallel sets of id, name, title,
     * icon, depts and hospital. Only the depts getter on each side substitutes "" for null.
     */
    private String invitedHospitalName;
    private String invitedDoctorName;
    private String invitedDoctorId;
    /**
     * events holds JSON text when filled by setEvents(JSONArray), and otherwise whatever string
     * was passed to setEvents(String). No check ensures that it is valid JSON.
     */
    private String events;
    private String invitedHospitalId;
    private String itemTitleList;
    private String appliedDoctorDepts;
    /**
     * type here is a string, unlike the int type in ContactBuilder and HospitalBuilder.
     */
    private String type;
    private String invitedDoctorDepts;
    private String appliedDoctorId;
    private String appliedDoctorName;
    private String appliedDoctorTitle;
    private String invitedDoctorIcon;
    private String appliedDoctorIcon;
    private String appliedHospitalId;
    private String appliedHospitalName;
    private String placeholder="";
    private int sortIndex=-1;

    public DoctorProfileBuilder setAppliedHospitalName(String appliedHospitalName) {
        this.appliedHospitalName = appliedHospitalName;
        return this;
    }

    public String getItemTitleList() {
        return itemTitleList;
    }

    public DoctorProfileBuilder setConversationId(String conversationId) {
        this.conversationId = conversationId;
        return this;
    }

    public String getInvitedDoctorId() {
        return invitedDoctorId;
    }

    public DoctorProfileBuilder setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getInvitedDoctorName() {
        return invitedDoctorName;
    }

    public DoctorProfileBuilder setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public String getInvitedDoctorTitle() {
        return invitedDoctorTitle;
    }

    public DoctorProfileBuilder setAppliedDoctorDepts(String appliedDoctorDepts) {
        this.appliedDoctorDepts = appliedDoctorDepts;
        return this;
    }

    public String getInvitedDoctorIcon() {
        return invitedDoctorIcon;
    }

    public DoctorProfileBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public String getInvitedHospitalId() {
        return invitedHospitalId;
    }

    public DoctorProfileBuilder setEvents(String events) {
        this.events = events;
        return this;
    }

    public String getInvitedHospitalName() {
        return invitedHospitalName;
    }


    /**
     * Returns "" for a null or empty invitedDoctorDepts and leaves the field itself unchanged.
     */
    public String getInvitedDoctorDepts() {
        if (invitedDoctorDepts==null||invitedDoctorDepts.length()==0){
            return "";
        }
        return invitedDoctorDepts;
    }

    public String getAppliedDoctorId() {
        return appliedDoctorId;
    }

    public String getAppliedDoctorName() {
        return appliedDoctorName;
    }

    public String getAppliedDoctorTitle() {
        return appliedDoctorTitle;
    }

    public String getAppliedDoctorIcon() {
        return appliedDoctorIcon;
    }

    public String getAppliedHospitalId() {
        return appliedHospitalId;
    }

    public String getAppliedHospitalName() {
        return appliedHospitalName;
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
     * Unlike getInvitedDoctorDepts, this writes "" back into nickname when it is null, so the
     * first read changes state. An empty string already stored is returned as is.
     */
    public String getNickname() {
        if (nickname==null){
            nickname="";
        }
        return nickname;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Same as getInvitedDoctorDepts: null or empty gives "" and the field is not modified.
     */
    public String getAppliedDoctorDepts() {
        if (appliedDoctorDepts==null||appliedDoctorDepts.length()==0){
            return "";
        }
        return appliedDoctorDepts;
    }

    public String getType() {
        return type;
    }

    public long getDraftUpdateTime() {
        return draftUpdateTime;
    }

    /**
     * Replaces null with "" in the field itself, so later reads see "". A following
     * setEvents(String) with null undoes this until the next read.
     */
    public String getEvents() {
        if (events==null){
            events="";
        }
        return events;
    }

    public int getRowId() {
        return rowId;
    }

    /**
     * rowId is stored as given. With its 0 default, an unset row id reads the same as a row id of
     * 0.
     */
    public DoctorProfileBuilder setRowId(int rowId) {
        this.rowId = rowId;
        return this;
    }

    public DoctorProfileBuilder setDraftUpdateTime(long draftUpdateTime) {
        this.draftUpdateTime = draftUpdateTime;
        return this;
    }

    public DoctorProfileBuilder setMembersId(String membersId) {
        this.membersId = membersId;
        return this;
    }

    /**
     * Null clears events to "". Otherwise the array's JSON text is stored, so a and b become
     * ["a","b"]. setEvents(String) stores its argument as given, even null. A bare null argument
     * matches both overloads and needs a cast to compile.
     */
    public DoctorProfileBuilder setEvents(JSONArray array) {
        if (array==null){
            // A null array stores "" rather than null, which matches what getEvents returns for an
            // unset field.
            events="";
        }else{
            // JSONArray.toString() gives compact JSON text without whitespace. An empty array
            // gives "[]", which differs from the "" stored for null.
            events=array.toString();
        }

        return this;
    }

    public DoctorProfileBuilder setUnprocessed(boolean unprocessed) {
        this.unprocessed = unprocessed;
        return this;
    }

    /**
     * Any int is accepted, including negatives, and the 0 default cannot be told apart from an
     * explicit age of 0.
     */
    public DoctorProfileBuilder setPatientAge(int patientAge) {
        this.patientAge = patientAge;
        return this;
    }

    public DoctorProfileBuilder setConsultationId(String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    public DoctorProfileBuilder setCanAddAdditionAdvice(boolean canAddAdditionAdvice) {
        this.canAddAdditionAdvice = canAddAdditionAdvice;
        return this;
    }

    public String getMembersId() {
        return membersId;
    }

    /**
     * state takes any int with no range check and is stored unchanged.
     */
    public DoctorProfileBuilder setState(int state) {
        this.state = state;
        return this;
    }

    public DoctorProfileBuilder setCreationTime(String creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public DoctorProfileBuilder setCanCallDoctor(boolean canCallDoctor) {
        this.canCallDoctor = canCallDoctor;
        return this;
    }

    public String getConsultationId() {
        return consultationId;
    }

    public DoctorProfileBuilder setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public DoctorProfileBuilder setCanCallPatient(boolean canCallPatient) {
        this.canCallPatient = canCallPatient;
        return this;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public DoctorProfileBuilder setPurpose(String purpose) {
        this.purpose = purpose;
        return this;
    }

    public DoctorProfileBuilder setHasDicom(boolean hasDicom) {
        this.hasDicom = hasDicom;
        return this;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public DoctorProfileBuilder setPatientId(String patientId) {
        this.patientId = patientId;
        return this;
    }

    public DoctorProfileBuilder setHasEmr(boolean hasEmr) {
        this.hasEmr = hasEmr;
        return this;
    }

    public String getPurpose() {
        return purpose;
    }

    public DoctorProfileBuilder setPatientName(String patientName) {
        this.patientName = patientName;
        return this;
    }

    public DoctorProfileBuilder setHasNewMedias(boolean hasNewMedias) {
        this.hasNewMedias = hasNewMedias;
        return this;
    }

    public boolean isUnprocessed() {
        return unprocessed;
    }

    public DoctorProfileBuilder setPatientGender(String patientGender) {
        this.patientGender = patientGender;
        return this;
    }

    public DoctorProfileBuilder setHasNewDicom(boolean hasNewDicom) {
        this.hasNewDicom = hasNewDicom;
        return this;
    }

    public String getPatientId() {

        return patientId;
    }

    public DoctorProfileBuilder setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
        return this;
    }

    public DoctorProfileBuilder setHasNewEmr(boolean hasNewEmr) {
        this.hasNewEmr = hasNewEmr;
        return this;
    }


    public String getPatientName() {

        return patientName;
    }

    public int getPatientAge() {
        return patientAge;
    }

    public DoctorProfileBuilder setPatBedNo(String patBedNo) {
        this.patBedNo = patBedNo;
        return this;
    }

    public DoctorProfileBuilder setCanAddMedias(boolean canAddMedias) {
        this.canAddMedias = canAddMedias;
        return this;
    }

    public DoctorProfileBuilder setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    /**
     * Only this setter changes read, so marking a record read or unread is left to the caller.
     */
    public DoctorProfileBuilder setRead(boolean read) {
        this.read = read;
        return this;
    }

    public String getPatientGender() {
        return patientGender;
    }

    public DoctorProfileBuilder setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public DoctorProfileBuilder setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        return this;
    }


    public String getPatientPhone() {
        return patientPhone;
    }

    public DoctorProfileBuilder setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
        return this;
    }

    public String getPatBedNo() {

        return patBedNo;
    }

    public DoctorProfileBuilder setItemTitleList(String itemTitleList) {
        this.itemTitleList = itemTitleList;
        return this;
    }



    public String getHospitalId() {
        return hospitalId;
    }

    public DoctorProfileBuilder setInvitedDoctorId(String invitedDoctorId) {
        this.invitedDoctorId = invitedDoctorId;
        return this;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public int getState() {
        return state;
    }

    public DoctorProfileBuilder setInvitedDoctorName(String invitedDoctorName) {
        this.invitedDoctorName = invitedDoctorName;
        return this;
    }

    public DoctorProfileBuilder setInvitedDoctorTitle(String invitedDoctorTitle) {
        this.invitedDoctorTitle = invitedDoctorTitle;
        return this;
    }

    public boolean isCanAddAdditionAdvice() {
        return canAddAdditionAdvice;
    }

    public DoctorProfileBuilder setInvitedDoctorIcon(String invitedDoctorIcon) {
        this.invitedDoctorIcon = invitedDoctorIcon;
        return this;
    }

    public boolean isCanCallDoctor() {
        return canCallDoctor;
    }

    public DoctorProfileBuilder setInvitedHospitalId(String invitedHospitalId) {
        this.invitedHospitalId = invitedHospitalId;
        return this;
    }

    public boolean isCanCallPatient() {
        return canCallPatient;
    }

    public DoctorProfileBuilder setInvitedHospitalName(String invitedHospitalName) {
        this.invitedHospitalName = invitedHospitalName;
        return this;
    }

    public boolean isHasDicom() {
        return hasDicom;
    }

    /**
     * Whether null or "" is passed, getInvitedDoctorDepts returns "", so a reader cannot tell the
     * two apart.
     */
    public DoctorProfileBuilder setInvitedDoctorDepts(String invitedDoctorDepts) {
        this.invitedDoctorDepts = invitedDoctorDepts;
        return this;
    }

    public boolean isHasEmr() {
        return hasEmr;
    }

    public DoctorProfileBuilder setAppliedDoctorId(String appliedDoctorId) {
        this.appliedDoctorId = appliedDoctorId;
        return this;
    }

    public boolean isHasNewMedias() {
        return hasNewMedias;
    }

    public DoctorProfileBuilder setAppliedDoctorName(String appliedDoctorName) {
        this.appliedDoctorName = appliedDoctorName;
        return this;
    }

    public boolean isHasNewDicom() {
        return hasNewDicom;
    }

    public DoctorProfileBuilder setAppliedDoctorTitle(String appliedDoctorTitle) {
        this.appliedDoctorTitle = appliedDoctorTitle;
        return this;
    }

    public boolean isHasNewEmr() {
        return hasNewEmr;
    }

    public DoctorProfileBuilder setAppliedDoctorIcon(String appliedDoctorIcon) {
        this.appliedDoctorIcon = appliedDoctorIcon;
        return this;
    }

    public boolean isCanAddMedias() {
        return canAddMedias;
    }

    public DoctorProfileBuilder setAppliedHospitalId(String appliedHospitalId) {
        this.appliedHospitalId = appliedHospitalId;
        return this;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    private String draft;

    /**
     * Unlike nickname or events, draft has no null substitution, so getDraft returns null when
     * nothing was set.
     */
    public DoctorProfileBuilder setDraft(String draft) {
        this.draft = draft;
        return this;
    }

    public String getDraft() {
        return draft;
    }
}
