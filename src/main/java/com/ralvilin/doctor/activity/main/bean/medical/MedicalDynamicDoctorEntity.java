/*
 * Holds the doctor attached to a consultation entry, with the doctor's hospital and departments as
 * id-and-name pairs. It is reached through the doctor field of MedicalDynamicListEntity.
 */
package com.ralvilin.doctor.activity.main.bean.medical;

import java.io.Serializable;
import java.util.List;

/**
 * 通知单基础信息
 */

public class MedicalDynamicDoctorEntity implements Serializable {
    private static final long serialVersionUID = -1162423141359628497L;

    //头像
    public String icon;

    //医生id
    public String id;

    //姓名
    public String name;

    //性别
    public String sex;

    //职称
    public String title;

    public String opType;

    //理疗，治疗等信息
    public String info;

    public BaseInfo hospital;

    public List<BaseInfo> depts;

    /**
     * A non-static inner class, so each BaseInfo instance needs an enclosing
     * MedicalDynamicDoctorEntity. toString prints only id and name.
     */
    public class BaseInfo implements Serializable {
        private static final long serialVersionUID = -5062406153255002653L;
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
}
