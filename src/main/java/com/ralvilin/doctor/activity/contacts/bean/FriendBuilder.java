/*
 * Fluent holder for a friend entry. It carries identity, remark, hospital, department and title
 * strings plus icon, item id, type and short-name strings, and only id and name can be read back
 * through getters. Setters store their arguments as given and return this.
 */
package com.ralvilin.doctor.activity.contacts.bean;

public class FriendBuilder {
    private String id;
    private String name;
    private String remark;
    private String hospital;
    private String department;
    private String title;
    private boolean expert = false;
    private boolean friend = false;
    private boolean verified = false;//被认证
    private boolean blocked = false;//被拉黑

    public FriendBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public FriendBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public FriendBuilder setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public FriendBuilder setHospital(String hospital) {
        this.hospital = hospital;
        return this;
    }

    public FriendBuilder setDepartment(String department) {
        this.department = department;
        return this;
    }

    public FriendBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * This second group of fields is independent of the first. itemId and id are separate keys,
     * and setting one leaves the other as it was.
     */
    private String icon;
    private String itemId;
    private String type;
    private String shortName;

    public FriendBuilder setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public FriendBuilder setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public FriendBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public FriendBuilder setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }
}
