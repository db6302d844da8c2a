/*
 * Carries one consultation between a patient, an applying doctor and hospital and an invited
 * doctor and hospital, together with capability flags, a draft and an event log. Values go in
 * through setters that each return the same instance, so a row can be filled in one chained
 * expression, and come out through getters. Most getters return the stored value unchanged.
 * getPhotoUrl and getEventsText replace a null with "" and keep it, while the two depts getters
 * substitute "" only in what they return. Events arrive either as a raw string or as a JSONArray
 * and are read back as text.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import org.json.JSONArray;

/**
 * One two-way consultation row. Every setter returns this so calls can be chained. String fields
 * start null unless a getter below substitutes "". The boolean flags start false and state starts
 * at 0.
 */
public class ContactProfileBean {
    /**
     * Read through getAppliedDoctorDepts, which returns "" for null or empty but never writes
     * here, so this field can stay null after any number of reads.
     */
    private String appliedDoctorDepts = null;
    private String conversationId = null;
    /**
     * status is a free string kept apart from the int state. Neither setStatus nor setState
     * touches the other, so the two can disagree.
     */
    private String status = null;
    private boolean read;
    private String photoUrl = null;
    private boolean inProgress;
    /**
     * A third hospital pair, separate from the applied and invited hospital fields. Setting one of
     * the three leaves the other two as they were.
     */
    private String hospitalId = null;
    private String hospitalName = null;
    /**
     * Declared without an initialiser, as are membersId, consultationId, patientPhone,
     * appliedDoctorTitle and draft. Java still starts each at null, so they behave exactly like
     * the fields set to null explicitly.
     */
    private String itemTitle;
    /**
     * Separate from itemTitle. setItemTitle does not update this text, and setItemTitleList does
     * not update itemTitle.
     */
    private String itemTitleList = null;
    private String type = null;
    /**
     * Starts at 0 and is stored exactly as passed to setDraftUpdateTime. No clock or unit is
     * applied here.
     */
    private long draftUpdateTime;
    /**
     * Holds either the raw string given to setEvents or the JSON text produced by
     * setEventsJson. Both setters write this same field, so the last one called wins.
     */
    private String events;

    /**
     * Java's default of 0 cannot be told apart from a row id explicitly set to 0.
     */
    private int rowId;
    private String membersId;
    private String consultationId;
    private String creationTime = null;
    private String updateTime = null;
    private String purpose = null;
    private boolean unprocessed;
    private String patientId = null;
    private String patientName = null;
    /**
     * Starts at 0. setPatientAge stores any int as given, negatives included.
     */
    private int patientAge;
    private String patientGender = null;
    private String patientPhone;
    private String patBedNo = null;
    /**
     * The invited fields here and the applied fields below are two parallel groups that are set
     * independently. No method copies one group into the other.
     */
    private String invitedDoctorId = null;
    private String invitedDoctorName = null;
    private String invitedDoctorTitle = null;
    private String invitedDoctorIcon = null;
    private String invitedHospitalId = null;
    private String invitedHospitalName = null;
    private String invitedDoctorDepts = null;
    private String appliedDoctorId = null;
    private String appliedDoctorName = null;
    private String appliedDoctorTitle;
    private String appliedDoctorIcon = null;
    private String appliedHospitalId = null;
    private String appliedHospitalName = null;

    /**
     * setState accepts any int. Nothing in the bean ties a value of state to the boolean flags
     * below.
     */
    private int state = 0;
    /**
     * Each of these flags changes only through its own setter, where one exists. No setter updates
     * a second flag, so for example setHasNewDicom(true) leaves hasDicom false.
     */
    private boolean hasEmr = false;
    private boolean hasNewMedias = false;
    private boolean hasNewDicom = false;
    private boolean hasNewEmr = false;
    private boolean canAddMedias = false;
    private boolean hasDicom = false;
    private boolean canAddAdditionAdvice = false;
    private boolean canCallPatient = false;
    private boolean canCallDoctor = false;
    private boolean pending = false;
    /**
     * Starts as "" rather than null, unlike the other string fields.
     */
    private String source_tag = "";

    /**
     * Starts at -1 rather than Java's default of 0.
     */
    private int position = -1;

    public ContactProfileBean setAppliedHospitalName(String appliedHospitalName) {
        this.appliedHospitalName = appliedHospitalName;
        return this;
    }

    public String getItemTitleList() {
        return itemTitleList;
    }

    public ContactProfileBean setConversationId(String conversationId) {
        this.conversationId = conversationId;
        return this;
    }

    public String getInvitedDoctorId() {
        return invitedDoctorId;
    }

    public ContactProfileBean setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getInvitedDoctorName() {
        return invitedDoctorName;
    }

    public ContactProfileBean setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
        return this;
    }

    public String getInvitedDoctorTitle() {
        return invitedDoctorTitle;
    }

    public ContactProfileBean setAppliedDoctorDepts(String appliedDoctorDepts) {
        this.appliedDoctorDepts = appliedDoctorDepts;
        return this;
    }

    public String getInvitedDoctorIcon() {
        return invitedDoctorIcon;
    }

    public ContactProfileBean setType(String type) {
        this.type = type;
        return this;
    }

    public String getInvitedHospitalId() {
        return invitedHospitalId;
    }

    /**
     * Stores the value as given, including null. getEventsText later turns a null into "".
     */
    public ContactProfileBean setEvents(String events) {
        this.events = events;
        return this;
    }

    public String getInvitedHospitalName() {
        return invitedHospitalName;
    }

    /**
     * Never returns null. Both a null and an empty invitedDoctorDepts come back as "", so callers
     * can test isEmpty() without a null check.
     */
    public String getInvitedDoctorDepts() {
        // The length test changes nothing visible, because an empty field would return "" anyway.
        // Only null alters the result: null gives "", "" gives "", and "Cardiology" gives
        // "Cardiology".
        if (invitedDoctorDepts == null || invitedDoctorDepts.length() == 0) {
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

    public String getPhotoUrl() {
        // This getter writes the field, so the first read after a null value changes state. Later
        // reads return the stored "" until setPhotoUrl is called again, and a later
        // setPhotoUrl(null) brings null back until the next read.
        if (photoUrl == null) {
            photoUrl = "";
        }
        return photoUrl;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Returns "" for a null or empty value, like getInvitedDoctorDepts, but leaves the field
     * untouched.
     */
    public String getAppliedDoctorDepts() {
        if (appliedDoctorDepts == null || appliedDoctorDepts.length() == 0) {
            return "";
        }
        return appliedDoctorDepts;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns 0 until set, so 0 cannot distinguish a draft time never stored from a stored zero.
     */
    public long getDraftUpdateTime() {
        return draftUpdateTime;
    }

    /**
     * Like getPhotoUrl, this writes "" back into the field when it is null. After the first call,
     * events is never null.
     */
    public String getEventsText() {
        if (events == null) {
            events = "";
        }
        return events;
    }

    public int getRowId() {
        return rowId;
    }

    public ContactProfileBean setRowId(int rowId) {
        this.rowId = rowId;
        return this;
    }

    public ContactProfileBean setDraftUpdateTime(long draftUpdateTime) {
        this.draftUpdateTime = draftUpdateTime;
        return this;
    }

    public ContactProfileBean setMembersId(String membersId) {
        this.membersId = membersId;
        return this;
    }

    /**
     * Serialises the array with JSONArray.toString(), so an array holding one object {"a":1} is
     * stored as the text [{"a":1}]. A null array is stored as "" rather than null, which keeps
     * getEventsText from having to handle a missing value.
     */
    public ContactProfileBean setEventsJson(JSONArray events) {
        if (events == null) {
            this.events = "";
        } else {
            this.events = events.toString();
        }
        return this;
    }

    /**
     * Changes only unprocessed. read and inProgress keep their values, so the three flags can hold
     * any combination.
     */
    public ContactProfileBean setUnprocessed(boolean unprocessed) {
        this.unprocessed = unprocessed;
        return this;
    }

    /**
     * Returns null until setMembersId is called. Unlike getPhotoUrl, there is no substitution of
     * "".
     */
    public String getMembersId() {
        return membersId;
    }

    public ContactProfileBean setPatientAge(int patientAge) {
        this.patientAge = patientAge;
        return this;
    }

    public ContactProfileBean setConsultationId(String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    public ContactProfileBean setCanAddAdditionAdvice(boolean canAddAdditionAdvice) {
        this.canAddAdditionAdvice = canAddAdditionAdvice;
        return this;
    }

    public ContactProfileBean setState(int state) {
        this.state = state;
        return this;
    }

    public ContactProfileBean setCreationTime(String creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public ContactProfileBean setCanCallDoctor(boolean canCallDoctor) {
        this.canCallDoctor = canCallDoctor;
        return this;
    }

    public String getConsultationId() {
        return consultationId;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public ContactProfileBean setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public ContactProfileBean setCanCallPatient(boolean canCallPatient) {
        this.canCallPatient = canCallPatient;
        return this;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public ContactProfileBean setPurpose(String purpose) {
        this.purpose = purpose;
        return this;
    }

    public ContactProfileBean setHasDicom(boolean hasDicom) {
        this.hasDicom = hasDicom;
        return this;
    }

    public String getPurpose() {
        return purpose;
    }

    public ContactProfileBean setPatientId(String patientId) {
        this.patientId = patientId;
        return this;
    }

    public ContactProfileBean setHasEmr(boolean hasEmr) {
        this.hasEmr = hasEmr;
        return this;
    }

    public boolean isUnprocessed() {
        return unprocessed;
    }

    public ContactProfileBean setPatientName(String patientName) {
        this.patientName = patientName;
        return this;
    }

    public ContactProfileBean setHasNewMedias(boolean hasNewMedias) {
        this.hasNewMedias = hasNewMedias;
        return this;
    }

    public String getPatientId() {
        return patientId;
    }

    public ContactProfileBean setPatientGender(String patientGender) {
        this.patientGender = patientGender;
        return this;
    }

    public ContactProfileBean setHasNewDicom(boolean hasNewDicom) {
        this.hasNewDicom = hasNewDicom;
        return this;
    }

    public String getPatientName() {
        return patientName;
    }

    public ContactProfileBean setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
        return this;
    }

    public ContactProfileBean setHasNewEmr(boolean hasNewEmr) {
        this.hasNewEmr = hasNewEmr;
        return this;
    }

    public int getPatientAge() {
        return patientAge;
    }

    public ContactProfileBean setPatBedNo(String patBedNo) {
        this.patBedNo = patBedNo;
        return this;
    }

    public ContactProfileBean setCanAddMedias(boolean canAddMedias) {
        this.canAddMedias = canAddMedias;
        return this;
    }

    public ContactProfileBean setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public ContactProfileBean setRead(boolean read) {
        this.read = read;
        return this;
    }

    public String getPatientGender() {
        return patientGender;
    }

    public ContactProfileBean setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
        return this;
    }

    public ContactProfileBean setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        return this;
    }

    public String getPatientPhone() {
        return patientPhone;
    }

    public ContactProfileBean setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
        return this;
    }

    public String getPatBedNo() {
        return patBedNo;
    }

    public ContactProfileBean setItemTitleList(String itemTitleList) {
        this.itemTitleList = itemTitleList;
        return this;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public ContactProfileBean setInvitedDoctorId(String invitedDoctorId) {
        this.invitedDoctorId = invitedDoctorId;
        return this;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public int getState() {
        return state;
    }

    public ContactProfileBean setInvitedDoctorName(String invitedDoctorName) {
        this.invitedDoctorName = invitedDoctorName;
        return this;
    }

    public ContactProfileBean setInvitedDoctorTitle(String invitedDoctorTitle) {
        this.invitedDoctorTitle = invitedDoctorTitle;
        return this;
    }

    public boolean isCanAddAdditionAdvice() {
        return canAddAdditionAdvice;
    }

    public ContactProfileBean setInvitedDoctorIcon(String invitedDoctorIcon) {
        this.invitedDoctorIcon = invitedDoctorIcon;
        return this;
    }

    public boolean isCanCallDoctor() {
        return canCallDoctor;
    }

    public ContactProfileBean setInvitedHospitalId(String invitedHospitalId) {
        this.invitedHospitalId = invitedHospitalId;
        return this;
    }

    public boolean isCanCallPatient() {
        return canCallPatient;
    }

    public ContactProfileBean setInvitedHospitalName(String invitedHospitalName) {
        this.invitedHospitalName = invitedHospitalName;
        return this;
    }

    public boolean isHasDicom() {
        return hasDicom;
    }

    public ContactProfileBean setInvitedDoctorDepts(String invitedDoctorDepts) {
        this.invitedDoctorDepts = invitedDoctorDepts;
        return this;
    }

    public boolean isHasEmr() {
        return hasEmr;
    }

    public ContactProfileBean setAppliedDoctorId(String appliedDoctorId) {
        this.appliedDoctorId = appliedDoctorId;
        return this;
    }

    public boolean isHasNewMedias() {
        return hasNewMedias;
    }

    public ContactProfileBean setAppliedDoctorName(String appliedDoctorName) {
        this.appliedDoctorName = appliedDoctorName;
        return this;
    }

    public boolean isHasNewDicom() {
        return hasNewDicom;
    }

    public ContactProfileBean setAppliedDoctorTitle(String appliedDoctorTitle) {
        this.appliedDoctorTitle = appliedDoctorTitle;
        return this;
    }

    public boolean isHasNewEmr() {
        return hasNewEmr;
    }

    public ContactProfileBean setAppliedDoctorIcon(String appliedDoctorIcon) {
        this.appliedDoctorIcon = appliedDoctorIcon;
        return this;
    }

    public boolean isCanAddMedias() {
        return canAddMedias;
    }

    public ContactProfileBean setAppliedHospitalId(String appliedHospitalId) {
        this.appliedHospitalId = appliedHospitalId;
        return this;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    private String draft;

    /**
     * Independent of setDraftUpdateTime. Changing the draft leaves draftUpdateTime at its old
     * value unless the caller also sets it.
     */
    public ContactProfileBean setDraft(String draft) {
        this.draft = draft;
        return this;
    }

    public String getDraft() {
        return draft;
    }
}
