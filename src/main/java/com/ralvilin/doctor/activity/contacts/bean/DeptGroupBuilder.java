/*
 * Fluent holder for a department group: a title, a name, a dept id and name, and a list of
 * HospitalBuilder items, the only field with a getter. Setters store their arguments as given and
 * return this.
 */
package com.ralvilin.doctor.activity.contacts.bean;

import java.util.List;

public class DeptGroupBuilder {
    private String title;
    private String name;
    private List<HospitalBuilder> items;

    public DeptGroupBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The list reference itself is stored, so later changes the caller makes to that list show
     * through getItems.
     */
    public DeptGroupBuilder setItems(List<HospitalBuilder> items) {
        this.items = items;
        return this;
    }

    public List<HospitalBuilder> getItems() {
        return items;
    }

    public DeptGroupBuilder setName(String name) {
        this.name = name;
        return this;
    }

    private String deptId;
    private String deptName;

    public DeptGroupBuilder setDeptId(String deptId) {
        this.deptId = deptId;
        return this;
    }

    public DeptGroupBuilder setDeptName(String deptName) {
        this.deptName = deptName;
        return this;
    }
}
