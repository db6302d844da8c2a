package com.ralvilin.doctor.activity.consultation_info.bean;

/**
 * Settings holder with chainable setters. enabled starts as true. visible and selected start as
 * false, priority and sortIndex as 0, and the strings as null until they are set.
 */
public class ConsultationOptions{
        private String fileName;
        private String extension;
        private String remark;
        private int sortIndex;
        private String createdAt;
        private String owner;
        private String mimeType;
        private String url;
        private String thumbnail;
        private String updatedAt;
        private String uploader;
        private String token;
        private boolean visible;
        private boolean selected;
        /**
         * Defaults to true, so a new instance counts as enabled unless setEnabled(false) is
         * called.
         */
        private boolean enabled = true;
        private int priority;

        /**
         * priority and sortIndex are separate values, and neither setter bounds or checks the
         * number.
         */
        public ConsultationOptions setPriority(int priority) {
            this.priority = priority;
            return this;
        }
        public int getSortIndex() {
            return sortIndex;
        }

        public ConsultationOptions setSortIndex(int sortIndex) {
            this.sortIndex = sortIndex;
            return this;
        }

        public ConsultationOptions setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public ConsultationOptions setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public String getFileName() {
            return fileName;
        }

        public ConsultationOptions setUrl(String url) {
            this.url = url;
            return this;
        }

        public ConsultationOptions setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public String getMimeType() {
            return mimeType;
        }

        public ConsultationOptions setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public ConsultationOptions setExtension(String extension) {
            this.extension = extension;
            return this;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public ConsultationOptions setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public String getExtension() {
            return extension;
        }

        public ConsultationOptions setUploader(String uploader) {
            this.uploader = uploader;
            return this;
        }

        public ConsultationOptions setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }
        public String getOwner() {
            return owner;
        }

        public ConsultationOptions setToken(String token) {
            this.token = token;
            return this;
        }

        public String getUploader() {
            return uploader;
        }

        public ConsultationOptions setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public String getToken() {
            return token;
        }

        public ConsultationOptions setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public boolean isSelected() {
            return selected;
        }

        public ConsultationOptions setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }
        public ConsultationOptions setRemark(String remark) {
            this.remark = remark;
            return this;
        }
        public boolean isEnabled() {
            return enabled;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public boolean isVisible() {
            return visible;
        }
        public String getUpdatedAt() {
            return updatedAt;
        }

        public int getPriority() {
            return priority;
        }

        public String getRemark() {
            return remark;
        }
    }
