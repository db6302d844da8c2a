/*
 * Carries three description-and-count pairs, for entry, out and manage, as plain public fields.
 */
package com.ralvilin.doctor.activity.digital_ward.bean;

public class WechatBindData {
    public String entryDesc;

    public int entryData;

    public String outDesc;

    public int outData;

    public String manageDesc;

    public int manageData;

}
