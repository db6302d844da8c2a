package com.garlatro.yunxinkit.event;

/**
 * The invitation was answered on another device of this account (signal 1008). account is the
 * sender of the signal, sessionId the call room it is about.
 */
public class HandledEvent {
    public String account;
    public String sessionId;

    public HandledEvent(String account, String sessionId) {
        this.account = account;
        this.sessionId = sessionId;
    }
}
