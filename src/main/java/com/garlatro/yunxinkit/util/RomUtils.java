/*
 * Detects the phone's ROM: Huawei from the build manufacturer string, MIUI from a system property
 * read by running getprop in a child process.
 */
package com.garlatro.yunxinkit.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RomUtils {

    /**
     * Returns the first output line, or null on an IOException. The process is destroyed and the
     * reader closed in finally either way.
     */
    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        java.lang.Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            line = null;
        } finally {
            if (p != null) {
                p.destroy();
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    public static boolean isHuawei() {
        // Case-sensitive substring match, so a manufacturer reported in lower case does not match.
        return Build.MANUFACTURER.contains("HUAWEI");
    }

    public static boolean isMiui() {
        // True when the property has a non-empty value; a failed read gives null, which counts as
        // not MIUI.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

}
