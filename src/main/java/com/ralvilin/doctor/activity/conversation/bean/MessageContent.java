/*
 * Holds a message body plus an optional ExtraInfo of four consultation fields, and writes them as
 * the JSON that Message2.setContentJson parses. The extra part is nested as a JSON string inside
 * the outer object, not as an object.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessageContent {
    private String content;
    private ExtraInfo extra;

    public MessageContent setExtra(ExtraInfo extra) {
        this.extra = extra;
        return this;
    }

    public MessageContent setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return this.content;
    }

    /**
     * Creates and keeps an empty ExtraInfo on the first call, so callers can fill it in place;
     * after that, toJson always includes an extra entry, even if no field was set.
     */
    public ExtraInfo getExtra() {
        if (extra == null)
            extra = new ExtraInfo();
        return extra;
    }

    /**
     * Example: content "hi" with only hospital "A" set gives
     * {"content":"hi","extra":"{\"HOSPITAL\":\"A\"}"}. Null fields are left out, and with no
     * ExtraInfo the extra key is absent. Exceptions are swallowed.
     */
    public String toJson() {
        JSONObject content = new JSONObject();
        JSONObject extra = new JSONObject();
        try {
            content
                .put("content", this.content);
            if (this.extra != null) {
                extra.put("ICON", this.extra.getIcon())
                        .put("APPLIED_ID", this.extra.getAppliedId())
                        .put("HOSPITAL", this.extra.getHospital())
                        .put("CONSULTATION_ID", this.extra.getConsultationId());
                content
                        .put("extra", extra.toString());
            }
        } catch (Exception e) {

        }
        return content.toString();
    }

    public static class ExtraInfo {
        private String icon;
        private String appliedId;
        private String hospital;
        private String consultationId;

        public ExtraInfo setIcon (String icon) {
            this.icon = icon;
            return this;
        }

        public String getIcon () {
            return this.icon;
        }

        public ExtraInfo setAppliedId (String appliedId) {
            this.appliedId = appliedId;
            return this;
        }

        public String getAppliedId () {
            return this.appliedId;
        }

        public ExtraInfo setHospital (String hospital) {
            this.hospital = hospital;
            return this;
        }

        public String getHospital () {
            return this.hospital;
        }

        public ExtraInfo setConsultationId (String consultationId) {
            this.consultationId = consultationId;
            return this;
        }

        public String getConsultationId () {
            return this.consultationId;
        }

        /**
         * Unlike toJson, this keeps keys whose values are null, since HashMap accepts null values;
         * a new map is built on each call.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> body = new HashMap<>();
            body.put("HOSPITAL", hospital);
            body.put("ICON", icon);
            body.put("APPLIED_ID", appliedId);
            body.put("CONSULTATION_ID", consultationId);
            return body;
        }
    }
}
