/*
 * Holds one patient's filled-in form: identity, birth date, phase, disease names, form name,
 * diagnosis and finish times, height and weight, a result id, and the form's questions and
 * attachments. The two lists start as empty ArrayLists, so an object built with the no-argument
 * constructor can be looped over without null checks. The full constructor and the setters replace
 * those lists with whatever is passed, including null.
 */
package net.bratetra.heart_disease.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * PatientInfo
 * 患者基本信息实体类
 */
public class PatientDetail implements Serializable {
    private ArrayList<Attachment> attachments = new ArrayList<>();
    private String birthDate;
    private String diagnoseDate;
    private String diseaseNames;
    private String finishTime;
    private String formName;
    private String gender;
    /**
     * Height and weight are floats here, while Patient keeps them as strings.
     */
    private float height;
    private String name;
    private int patientId;
    private String phase;
    private ArrayList<Question> questions = new ArrayList<>();
    private int resultId;
    private float weight;

    /**
     * Leaves every field at its default: the two lists empty, the strings null, and the numbers 0.
     */
    public PatientDetail() {
    }

    /**
     * Sets every field except diagnoseDate, finishTime and resultId, which stay null, null and 0.
     * The lists passed in are stored as given, so the caller and this object share them.
     */
    public PatientDetail(int patientId, String name, String gender, String birthDate, String phase, String diseaseNames, String formName, float weight, float height, ArrayList<Question> questions, ArrayList<Attachment> attachments) {
        this.patientId = patientId;
        this.name = name;
        this.gender = gender;
        this.birthDate = birthDate;
        this.phase = phase;
        this.diseaseNames = diseaseNames;
        this.formName = formName;
        this.weight = weight;
        this.height = height;
        this.questions = questions;
        this.attachments = attachments;
    }

    /**
     * Declared to return List while the field and setter use ArrayList, so callers of this getter
     * see only the List interface.
     */
    public List<Attachment> getAttachments() {
        return this.attachments;
    }

    public String getBirthDate() {
        return this.birthDate;
    }

    public String getDiagnoseDate() {
        return this.diagnoseDate;
    }

    public String getDiseaseNames() {
        return this.diseaseNames;
    }

    public String getFinishTime() {
        return this.finishTime;
    }

    public String getFormName() {
        return this.formName;
    }

    public String getGender() {
        return this.gender;
    }

    public float getHeight() {
        return this.height;
    }

    public String getName() {
        return this.name;
    }

    public int getPatientId() {
        return this.patientId;
    }

    public String getPhase() {
        return this.phase;
    }

    /**
     * Returns the ArrayList itself, so adding or removing through it changes this object's
     * questions.
     */
    public ArrayList<Question> getQuestions() {
        return this.questions;
    }

    public int getResultId() {
        return this.resultId;
    }

    public float getWeight() {
        return this.weight;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setDiagnoseDate(String diagnoseDate) {
        this.diagnoseDate = diagnoseDate;
    }

    public void setDiseaseNames(String diseaseNames) {
        this.diseaseNames = diseaseNames;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public void setQuestions(ArrayList<Question> questions) {
        this.questions = questions;
    }

    public void setResultId(int resultId) {
        this.resultId = resultId;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
