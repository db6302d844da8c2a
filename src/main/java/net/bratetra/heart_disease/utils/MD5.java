/*
 * Hashes a string with MD5 into 32 uppercase hex characters; null or empty input, or an
 * unavailable algorithm, yields null.
 */
package net.bratetra.heart_disease.utils;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /**
     * 生成md5
     */
    public static String md5(String str) {
        String mdString = null;
        if (str != null && !"".equals(str)) {
            try {
                MessageDigest md = MessageDigest.getInstance("md5");
                md.update(str.getBytes());
                byte[] bytes = md.digest();
                StringBuffer buffer = new StringBuffer(bytes.length * 2);
                // Masking maps each byte to 0 to 255, and values below 16 get a leading zero: byte
                // -1 gives ff and byte 10 gives 0a, uppercased at the end.
                for (byte b : bytes) {
                    int c = b & 0xff;
                    if (c < 0x10) {
                        buffer.append(0);
                    }
                    buffer.append(Integer.toHexString(c));
                }
                mdString = buffer.toString().toUpperCase();
            } catch (NoSuchAlgorithmException e) {
                Log.e("MD5", "md5", e);
            }
        }

        return mdString;
    }
}
