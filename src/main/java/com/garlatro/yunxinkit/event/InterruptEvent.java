package com.garlatro.yunxinkit.event;

/**
 * The inviter cancelled the call before it was answered (signal 1004). account is the sender of
 * the signal, sessionId the call room it is about.
 */
public class InterruptEvent {
    public String account;
    public String sessionId;

    public InterruptEvent(String account, String sessionId) {
        this.account = account;
        this.sessionId = sessionId;
    }
}
