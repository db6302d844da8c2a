/*
 * Holds the entry list that the wallet screen hands to its adapter.
 */
package com.ralvilin.doctor.activity.me.bean;

import java.util.List;

public class WalletDetailsData {
    public List<WalletDetails> details;
}
