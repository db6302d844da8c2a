package com.garlatro.yunxinkit.event;

/**
 * An invited member refused the call (signal 1002). account is the sender of the signal, sessionId
 * the call room it is about.
 */
public class RefuseEvent {
    public String account;
    public String sessionId;

    public RefuseEvent(String account, String sessionId) {
        this.account = account;
        this.sessionId = sessionId;
    }
}
