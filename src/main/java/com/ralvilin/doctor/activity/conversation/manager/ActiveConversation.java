package com.ralvilin.doctor.activity.conversation.manager;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the keys (conversation ids, or notice types such as HAVE_MONEY_NOTICE) whose screen is in
 * the foreground: a screen enters its key when it resumes and leaves it when it pauses.
 */
public class ActiveConversation {

    private static ActiveConversation instance;

    private final Set<String> activeKeys = new HashSet<>();

    public static synchronized ActiveConversation getInstance() {
        if (instance == null) {
            instance = new ActiveConversation();
        }
        return instance;
    }

    public synchronized void enter(String key) {
        activeKeys.add(key);
    }

    public synchronized void leave(String key) {
        activeKeys.remove(key);
    }
}
