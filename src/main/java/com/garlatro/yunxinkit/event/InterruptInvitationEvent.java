package com.garlatro.yunxinkit.event;

/**
 * The invited member is busy in another call (signal 1006). account is the sender of the signal,
 * sessionId the call room it is about.
 */
public class InterruptInvitationEvent {
    public String account;
    public String sessionId;

    public InterruptInvitationEvent(String account, String sessionId) {
        this.account = account;
        this.sessionId = sessionId;
    }
}
