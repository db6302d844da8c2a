package com.ralvilin.doctor.activity.conversation.bean;

/**
 * Pairs a name with a listened flag. Listened is false until set, and the setters return this for
 * chaining.
 */
public class ListenState {
    private String name;
    private boolean listened;

    public ListenState setName (String name) {
        this.name = name;
        return this;
    }

    public ListenState setListened (boolean listened) {
        this.listened = listened;
        return this;
    }

    public String getName () {
        return this.name;
    }

    public boolean isListened () {
        return this.listened;
    }
}
