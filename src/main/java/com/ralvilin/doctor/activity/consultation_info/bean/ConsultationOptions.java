/*
 * Carries one media item of a consultation: ids, file label, description, thumbnail and
 * compressed-image references, size and type as text, plus boolean flags and a progress number.
 * Every setter returns this so an item can be built in one chained expression. The class only
 * stores values; nothing here links the fields to each other or checks them.
 */
package com.ralvilin.doctor.activity.consultation_info.bean;

/**
 * A consultation media row with chainable setters. started is true at first. firstInGroup and local start as
 * false, progress and id as 0, and the strings as null until they are set.
 */
public class ConsultationOptions{
        /**
         * A text identifier kept apart from the int id field; nothing here ties the two together.
         */
        private String mediaId;
        private String name;
        /**
         * compressImg and thumbnailUrl are separate strings; setting one does not fill the other.
         */
        private String compressImg;
        private int id;
        private String fileLabel;
        private String description;
        private String consultationId;
        private String thumbnailUrl;
        /**
         * Kept as text and never parsed into a number here, unlike the long size in
         * ConsultationAttachment.
         */
        private String size;
        private String patientId;
        /**
         * Kept as text, unlike the int type of ConsultationAttachment.
         */
        private String type;
        private String content;
        /**
         * firstInGroup and local are independent of started and of each other; each changes only
         * through its own setter.
         */
        private boolean firstInGroup;
        private boolean local;
        /**
         * Defaults to true, so a new instance counts as started unless setStarted(false) is
         * called.
         */
        private boolean started = true;
        private int progress;

        /**
         * progress and id are separate values, and neither setter bounds or checks the
         * number.
         */
        public ConsultationOptions setProgress(int progress) {
            this.progress = progress;
            return this;
        }
        public int getId() {
            return id;
        }

        public ConsultationOptions setId(int id) {
            this.id = id;
            return this;
        }

        public ConsultationOptions setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public ConsultationOptions setStarted(boolean started) {
            this.started = started;
            return this;
        }

        public String getMediaId() {
            return mediaId;
        }

        public ConsultationOptions setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public ConsultationOptions setFirstInGroup(boolean firstInGroup) {
            this.firstInGroup = firstInGroup;
            return this;
        }

        public String getConsultationId() {
            return consultationId;
        }

        public ConsultationOptions setSize(String size) {
            this.size = size;
            return this;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public ConsultationOptions setName(String name) {
            this.name = name;
            return this;
        }

        public String getSize() {
            return size;
        }

        public ConsultationOptions setDescription(String description) {
            this.description = description;
            return this;
        }

        public String getName() {
            return name;
        }

        public ConsultationOptions setType(String type) {
            this.type = type;
            return this;
        }

        public ConsultationOptions setLocal(boolean local) {
            this.local = local;
            return this;
        }
        public String getDescription() {
            return description;
        }

        public ConsultationOptions setContent(String content) {
            this.content = content;
            return this;
        }

        public String getType() {
            return type;
        }

        public ConsultationOptions setFileLabel(String fileLabel) {
            this.fileLabel = fileLabel;
            return this;
        }

        public String getContent() {
            return content;
        }

        public ConsultationOptions setPatientId(String patientId) {
            this.patientId = patientId;
            return this;
        }

        public boolean isLocal() {
            return local;
        }

        public ConsultationOptions setConsultationId(String consultationId) {
            this.consultationId = consultationId;
            return this;
        }
        public ConsultationOptions setCompressImg(String compressImg) {
            this.compressImg = compressImg;
            return this;
        }
        public boolean isStarted() {
            return started;
        }

        public String getFileLabel() {
            return fileLabel;
        }

        public boolean isFirstInGroup() {
            return firstInGroup;
        }
        public String getPatientId() {
            return patientId;
        }

        public int getProgress() {
            return progress;
        }

        public String getCompressImg() {
            return compressImg;
        }
    }
