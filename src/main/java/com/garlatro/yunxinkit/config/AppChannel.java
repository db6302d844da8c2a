package com.garlatro.yunxinkit.config;

/**
 * The app's distribution channel; YunXinManager.init compares values to pick the vendor push
 * certificate names.
 */
public enum AppChannel {
    UCOM(1), XXY(2), YDYC(3);

    private final int value;

    AppChannel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
