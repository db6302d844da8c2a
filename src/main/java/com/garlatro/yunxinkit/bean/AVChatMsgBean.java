package com.garlatro.yunxinkit.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The call-signal payload sent as the remote extension of a custom IM message. type codes: 1001
 * invite, 1002 refuse, 1003 accept, 1004 interrupt invite, 1005 hangup, 1006 busy, 1007
 * exception/timeout, 1008 handled; 80008 marks a server common push. An invite's extension is also
 * its push payload, whose "type" the push click handler reads.
 */
public class AVChatMsgBean implements Serializable {
    public int type;
    public String roomId;
    public String consultationId;
    public String fromAvatar;
    public String fromName;
    public String fromAccount;
    public List<Member> members;

    /** The extension map; unset fields are left out and members become maps, as in JSON. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        putIfSet(map, "roomId", roomId);
        putIfSet(map, "consultationId", consultationId);
        putIfSet(map, "fromAvatar", fromAvatar);
        putIfSet(map, "fromName", fromName);
        putIfSet(map, "fromAccount", fromAccount);
        if (members != null) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Member member : members) {
                list.add(member.toMap());
            }
            map.put("members", list);
        }
        return map;
    }

    /**
     * Reads an extension map back. type may come as a number or as digits; members as maps (from
     * JSON) or as Member objects. Unknown keys are ignored; a missing type reads as 0.
     */
    public static AVChatMsgBean fromMap(Map<String, Object> map) {
        AVChatMsgBean bean = new AVChatMsgBean();
        if (map == null) {
            return bean;
        }
        Object type = map.get("type");
        if (type instanceof Number) {
            bean.type = ((Number) type).intValue();
        } else if (type != null) {
            try {
                bean.type = (int) Double.parseDouble(type.toString().trim());
            } catch (NumberFormatException e) {
                bean.type = 0;
            }
        }
        bean.roomId = string(map.get("roomId"));
        bean.consultationId = string(map.get("consultationId"));
        bean.fromAvatar = string(map.get("fromAvatar"));
        bean.fromName = string(map.get("fromName"));
        bean.fromAccount = string(map.get("fromAccount"));
        Object members = map.get("members");
        if (members instanceof List) {
            bean.members = new ArrayList<>();
            for (Object item : (List<?>) members) {
                if (item instanceof Member) {
                    bean.members.add((Member) item);
                } else if (item instanceof Map) {
                    bean.members.add(Member.fromMap((Map<?, ?>) item));
                }
            }
        }
        return bean;
    }

    static String string(Object value) {
        return value == null ? null : value.toString();
    }

    private static void putIfSet(Map<String, Object> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
