/*
 * Holds a WeChat binding's subscribed and bound flags and its nick name. MyWalletActivity allows
 * withdrawal only when both flags are true and shows a non-empty nick name in the wallet title.
 */
package com.ralvilin.doctor.activity.me.wallet;

public class WexinBind {

    private boolean subscribed;
    private boolean binded;
    /**
     * May be null or empty; the wallet title then keeps its current text.
     */
    private String nickName;

    public WexinBind(boolean subscribed, boolean binded, String nickName) {
        this.subscribed = subscribed;
        this.binded = binded;
        this.nickName = nickName;
    }

    public String getNickName() {
        return nickName;
    }

    public boolean isBinded() {
        return binded;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setBinded(boolean binded) {
        this.binded = binded;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
