/*
 * Pairs a push type string with its PushNotify body; both are public and null until assigned.
 */
package com.ralvilin.doctor.activity.conversation.bean;

public class ThroughPush {
    public String type;
    public PushNotify content;
}
