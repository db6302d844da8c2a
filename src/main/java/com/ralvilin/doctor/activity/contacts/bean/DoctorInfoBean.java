/*
 * Holds one doctor's profile in public Serializable fields, with departments, hospital and
 * diseases held as id/name BaseInfo entries. It also declares string constants for consultation
 * states and agreement answers. getDeptStr flattens the department list into one display string.
 * equals and hashCode both key on the doctor id together with the hospital id, so one doctor
 * listed under two hospitals counts as two distinct entries in sets and maps.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 医生详情
 */
public class DoctorInfoBean implements Serializable {
    /**
     * 没有会诊权限
     */
    public static final String CONSULTATION_STATUS_NEVER_ACCEPTS = "NEVER_ACCEPTS";
    /**
     * 暂不接受会诊
     */
    public static final String CONSULTATION_STATUS_SUSPEND_ACCEPTS = "SUSPEND_ACCEPTS";
    /**
     * 会诊人数已满
     */
    public static final String CONSULTATION_STATUS_HAVE_FULL = "HAVE_FULL";
    /**
     * 正常医生
     */
    public static final String CONSULTATION_STATUS_NORMAL = "NORMAL";

    /**
     * 同意：AGREED，
     */
    public static final String AGREED = "AGREED";
    /**
     * 不同意：NOT_AGREE
     */
    public static final String NOT_AGREE = "NOT_AGREE";

    private static final long serialVersionUID = -5866561870170696620L;


    public String id;

    /**
     * 医生姓名
     */
    public String name;

    /**
     * 头像标识
     */
    public String iconurl;

    /**
     * 医生职称
     */
    public String title;

    /**
     * 所属科室
     */
    public List<BaseInfo> depts;

    /**
     * 所属医院
     */
    public BaseInfo hospital;

    /**
     * 专长信息
     */
    public String info;

    /**
     * 擅长疾病
     */
    public List<BaseInfo> diseases;
    /**
     * 加入会诊我数量、会诊人数
     */
    public int joinConsultation;

    /**
     * 是否是好友
     */
    public boolean isFriend;
    /**
     * 是否是专家
     */
    public boolean isExpert;


    /*额外的信息*/

    /**
     * 手机
     */
    public String phone;

    /**
     * 分组标签名
     */
    public String tag;
    /**
     * 备注信息
     */
    public String remark;

    /**
     * 医生头像
     */
    public String icon;
    /**
     * 关联状态
     */
    public String relativeStatus;
    /**
     * 会诊状态
     * CONSULTATION_STATUS_NEVER_ACCEPTS = "NEVER_ACCEPTS";
     * CONSULTATION_STATUS_SUSPEND_ACCEPTS = "SUSPEND_ACCEPTS";
     * CONSULTATION_STATUS_HAVE_FULL = "HAVE_FULL";
     * CONSULTATION_STATUS_NORMAL = "NORMAL";
     */
    public String doctorConsultationStatus;

    /**
     * These times are longs that stay 0 when never assigned. stopStartTime and stopEndTime bound a
     * stop period.
     */
    public long createTime;
    public long stopEndTime;
    public long stopStartTime;

    /**
     * BaseInfo is a non-static inner class, so each instance holds a reference to an enclosing
     * DoctorInfoBean. Because both are Serializable, serializing a BaseInfo also serializes that
     * outer bean.
     */
    public class BaseInfo implements Serializable {
        private static final long serialVersionUID = 8385410958814705697L;
        public String id;
        public String name;

        @Override
        public String toString() {
            return "BaseInfo{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    public String getDeptStr() {
        // Names are joined with the ideographic comma 、 between them and none after the last.
        // Names A, B and C give "A、B、C", a single name gives just that name, and a null or empty
        // list gives "".
        StringBuilder s = new StringBuilder("");
        if (depts != null) {
            for (int i = 0; i < depts.size(); i++) {
                s.append(depts.get(i).name);
                if (i != depts.size() - 1) {
                    s.append("、");
                }
            }
        }
        return s.toString();
    }


    @Override
    public String toString() {
        return "DoctorInfoBean{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", iconurl='" + iconurl + '\'' +
                ", title='" + title + '\'' +
                ", depts=" + depts +
                ", hospital=" + hospital +
                ", info='" + info + '\'' +
                ", diseases=" + diseases +
                ", joinConsultation=" + joinConsultation +
                ", friend=" + isFriend +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs both the doctor id and hospital.id to match, and TextUtils.equals treats
        // two null ids as equal.
        if (o != null && o instanceof DoctorInfoBean && TextUtils.equals(id, ((DoctorInfoBean) o).id) && TextUtils.equals(hospital.id, ((DoctorInfoBean) o).hospital.id)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two keys that equals compares, mapping a missing hospital or a null id
        // to 0. Example: id "a" (hash 97) with no hospital gives 31 * 97 + 0 = 3007.
        int result = id != null ? id.hashCode() : 0;
        String hospitalId = hospital != null ? hospital.id : null;
        result = 31 * result + (hospitalId != null ? hospitalId.hashCode() : 0);
        return result;
    }
}
