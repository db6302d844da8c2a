/*
 * Holds a user's id, name and icon as public fields with chaining accessors, and writes them as
 * the JSON that Message2.setSender(String) reads back.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import org.json.JSONObject;

public class UserInfo2 implements java.io.Serializable {
    public String userId;
    public String name;
    public String icon;

    public UserInfo2 setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return this.userId;
    }

    public UserInfo2 setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public UserInfo2 setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public String getIcon() {
        return this.icon;
    }

    /**
     * The keys userId, name and icon match Message2.setSender(String). Null fields are omitted,
     * and any exception from put is swallowed.
     */
    public String toJson() {
        JSONObject sender = new JSONObject();
        try {
            sender
                    .put("userId", userId)
                    .put("name", name)
                    .put("icon", icon);
        } catch (Exception e) { }
        return sender.toString();
    }

    /**
     * Same JSON as toJson, under the name the message stores use.
     */
    public String toJsonString() {
        return toJson();
    }
}
