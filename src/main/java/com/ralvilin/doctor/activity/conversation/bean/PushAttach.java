/*
 * Serializable holder for a single string field named json.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import java.io.Serializable;

public class PushAttach implements Serializable {
    public String json;
}
