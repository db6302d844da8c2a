package com.ralvilin.doctor.activity.conversation.bean;

/**
 * Pairs a consultation id with a listened flag. Listened is false until set, and the setters
 * return this for chaining.
 */
public class ListenState {
    private String consultationId;
    private boolean listened;

    public ListenState setConsultationId (String consultationId) {
        this.consultationId = consultationId;
        return this;
    }

    public ListenState setListened (boolean listened) {
        this.listened = listened;
        return this;
    }

    public String getConsultationId () {
        return this.consultationId;
    }

    public boolean isListened () {
        return this.listened;
    }
}
