package com.ralvilin.doctor.activity.digital_ward.bean;

import java.io.Serializable;

/**
 * The doctor's remark on a patient: when it was written (epoch ms, 0 when never) and its text.
 */
public class RemarkInfo implements Serializable {
    public long time;
    public String content;

    public RemarkInfo() {
    }

    public RemarkInfo(long time, String content) {
        this.time = time;
        this.content = content;
    }
}
