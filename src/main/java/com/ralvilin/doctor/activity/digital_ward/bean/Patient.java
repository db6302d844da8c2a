/*
 * Holds one patient's record as plain public fields with no behaviour. It also declares five
 * string constants for type values, but nothing in this class reads them.
 */
package com.ralvilin.doctor.activity.digital_ward.bean;

import com.garlatro.yunxinkit.bean.Member;

import java.io.Serializable;
import java.util.List;

/**
 * Because the class is Serializable, every non-transient field must be serializable too, including
 * the Tag and Member list elements and RemarkInfo, or writing an instance throws
 * NotSerializableException.
 */
public class Patient implements Serializable {
    public static final String TYPE_PATIENT = "PATIENT";
    public static final String TYPE_INPATIENT_WARD = "INPATIENT_WARD";
    public static final String TYPE_OUT_HOSPITAL_MEDICAL_RECORD = "OUT_HOSPITAL_MEDICAL_RECORD";
    public static final String TYPE_MEDICAL_RECORD = "MEDICAL_RECORD";
    public static final String TYPE_CONSULTATION = "CONSULTATION";

    public String patientName;
    public String patientBedNo;
    public String patientNo;
    public String sex;
    public String age;
    public String deptId;
    public String deptName;
    public String patientId;
    public String groupId;
    public String consultationId;
    public int inHospitalOrders;
    public String dischargeDay;
    public String second_type;
    public String first_type;
    public String group_name;
    public String diagnosis;
    public String inGroupDate;

    /**
     * patientType and patientsType are two separate int fields, and nothing in this class links
     * them, so code must read the one it actually means.
     */
    public int patientType;
    public long hospitalInfoId;

    public long gprId;

    public String commHName;
    public long admissionDate;//入院时间
    public long dischargeDate;//出院时间

    public int patientsType;

    public String hid;

    public String hospitalName;
    public long bindDate;

    public String uuid;
    public String conversationId;

    public List<Tag> labels;

    public RemarkInfo remarkInfo;

    public boolean isOutHospital;
    public String icon;

    public boolean doctorIsInGroup;

    public List<Member> members;

}
