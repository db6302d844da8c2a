/*
 * Wraps a department with either its doctors or its sub-departments; unpack flattens that tree
 * into one doctor list by recursing through center departments.
 */
package com.ralvilin.doctor.activity.add_consultation.bean;

import android.text.TextUtils;

import com.ralvilin.doctor.activity.contacts.bean.DoctorInfoBean;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DepartmentWrapper {
    private static final Logger logger = LoggerFactory.getLogger(DepartmentWrapper.class);
    public Department dept;
    /**
     * 是科室的话, 这里返回该科室下面的医生列表.
     */
    public List<DoctorInfoBean> doctors;
    /**
     * 是中心科室的话, 这里返回科室列表.
     */
    public List<DepartmentWrapper> depts;

    /**
     * 去掉多余的结构, 返回自己需要的值.
     *
     * @param w 要展开的科室
     * @return 该科室(含下级科室)下的医生列表
     */
    public static List<DoctorInfoBean> unpack(DepartmentWrapper w) {
        List<DoctorInfoBean> doctors = new ArrayList<>();
        // Depth first, in list order: a center holding a department with 2 doctors and then one
        // with 3 yields those 5 doctors, the first department's coming first.
        if (w.isCenter()) {
            for (DepartmentWrapper d : w.depts) {
                logger.debug("中心科室,返回科室列表:{}", w.dept.deptName);
                doctors.addAll(unpack(d));
            }
        } else {
            logger.debug("最底层科室,返回医生列表:{}", w.dept.deptName);
            doctors.addAll(w.doctors);
        }
        return doctors;
    }

    public boolean isCenter() {
        // TextUtils.equals treats a null deptType as unequal, so such a department is handled as a
        // leaf and its doctors list is read.
        return TextUtils.equals(dept.deptType, Department.CENTER_DEPARTMENT);
    }
}
