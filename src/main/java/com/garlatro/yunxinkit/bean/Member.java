package com.garlatro.yunxinkit.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A call member: the IM account id with the name, avatar, hospital, title and department shown for
 * it. temp marks a placeholder made for an account the call did not know. Two members are equal when
 * their ids are, so list lookups find a member by account.
 */
public class Member implements Serializable {
    public String id;
    public String name;
    public String avatar;
    public String hName;
    public String title;
    public String deptName;
    public boolean temp;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Member)) {
            return false;
        }
        return TextUtils.equals(id, ((Member) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * The fields as a map for a message extension, leaving out the empty ones (sendInviteMessage
     * clears some to keep the payload small).
     */
    Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        putIfSet(map, "id", id);
        putIfSet(map, "name", name);
        putIfSet(map, "avatar", avatar);
        putIfSet(map, "hName", hName);
        putIfSet(map, "title", title);
        putIfSet(map, "deptName", deptName);
        if (temp) {
            map.put("temp", true);
        }
        return map;
    }

    static Member fromMap(Map<?, ?> map) {
        Member member = new Member();
        member.id = AVChatMsgBean.string(map.get("id"));
        member.name = AVChatMsgBean.string(map.get("name"));
        member.avatar = AVChatMsgBean.string(map.get("avatar"));
        member.hName = AVChatMsgBean.string(map.get("hName"));
        member.title = AVChatMsgBean.string(map.get("title"));
        member.deptName = AVChatMsgBean.string(map.get("deptName"));
        Object temp = map.get("temp");
        member.temp = temp instanceof Boolean ? (Boolean) temp : "true".equals(AVChatMsgBean.string(temp));
        return member;
    }

    private static void putIfSet(Map<String, Object> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
