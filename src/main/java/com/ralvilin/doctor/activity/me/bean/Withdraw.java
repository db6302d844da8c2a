package com.ralvilin.doctor.activity.me.bean;

/**
 * Data of the withdraw answer. MyWalletNewActivity only takes its arrival as the sign of success and
 * reloads the wallet and the details, so no member is read.
 */
public class Withdraw {
}
