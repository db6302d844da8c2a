package com.garlatro.yunxinkit.event;

/**
 * The invitation ended in an exception or timed out (signal 1007). account is the sender of the
 * signal, sessionId the call room it is about.
 */
public class InviteTimeOutEvent {
    public String account;
    public String sessionId;

    public InviteTimeOutEvent(String account, String sessionId) {
        this.account = account;
        this.sessionId = sessionId;
    }
}
