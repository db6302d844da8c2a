package com.ralvilin.doctor.activity.me.bean;

/**
 * Wallet summary shown in the header of MyWalletNewActivity: the amount that can be withdrawn now,
 * the frozen amount and the total income, each with the server's label, and the payout channel.
 * HomeActivity reads money for the "me" tab red point.
 */
public class MyWallet {
    public double money;
    public double freeze;
    public double total;
    public String moneyDesc;
    public String freezeDesc;
    public String totalDesc;
    public String channelName;
}
