/*
 * Plain serializable holder of url, content, dur and extra strings.
 */
package com.ralvilin.doctor.activity.conversation.bean;

import java.io.Serializable;

public class HistoryContent implements Serializable {
    public String url;
    public String content;
    public String dur;
    public String extra;
}
