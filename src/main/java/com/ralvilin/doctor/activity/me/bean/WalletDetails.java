/*
 * Plain mutable record of one wallet entry; status holds a numeric string.
 */
package com.ralvilin.doctor.activity.me.bean;

public class WalletDetails {
    public String ordeId;
    public String name;
    public double amount;
    public String status;
    public long date;
}
