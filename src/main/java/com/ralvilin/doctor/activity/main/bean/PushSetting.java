/*
 * Holds two push preference flags for consultation requests.
 */
package com.ralvilin.doctor.activity.main.bean;

public class PushSetting {
    public boolean newConsultation;//有新的会诊申请
    public boolean unprocessedConsultation;//有未处理的会诊
}
