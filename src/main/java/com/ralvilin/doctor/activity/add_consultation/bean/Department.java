/*
 * Plain holder for a department's id, name and type; DepartmentWrapper.isCenter compares deptType
 * with CENTER_DEPARTMENT.
 */
package com.ralvilin.doctor.activity.add_consultation.bean;

public class Department {
    //科室.
    public static final String NORMAL_DEPARTMENT = "DEPT";
    //特殊的,表示是一个中心,包含多个科室.
    public static final String CENTER_DEPARTMENT = "CENTER";

    public String deptId;
    public String deptName;
    public String deptType;
}
