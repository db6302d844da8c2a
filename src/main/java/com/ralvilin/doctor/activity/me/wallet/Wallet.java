/*
 * Holds a wallet's id, channel name and balance in a plain mutable object. MyWalletActivity reads
 * the balance to enable withdrawal and to choose the amount sent to the server.
 */
package com.ralvilin.doctor.activity.me.wallet;

public class Wallet {

    private String purseId;
    private String channelName;
    /**
     * The constructor always sets this, so the zero start value only matters if the object is
     * built another way.
     */
    private float money = 0;

    public Wallet(String purseId, String channelName, float money) {
        this.purseId = purseId;
        this.channelName = channelName;
        this.money = money;
    }

    public String getChannelName() {
        return channelName;
    }

    public float getMoney() {
        return money;
    }

    public String getPurseId() {
        return purseId;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public void setPurseId(String purseId) {
        this.purseId = purseId;
    }
}
