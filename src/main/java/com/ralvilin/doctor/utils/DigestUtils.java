/*
 * Turns a string into a short base-36 form of its MD5 hash.
 */
package com.ralvilin.doctor.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    public static String hashToBase36(String message) {
        // getBytes uses the platform default charset, so the same text can hash differently on
        // systems whose charsets differ.
        byte[] digest = md5Digest(message.getBytes());
        // BigInteger reads the 16 digest bytes as a signed number, and abs drops the sign. The
        // text then has no minus and runs to at most 25 base-36 digits, fewer when the leading
        // digits are zero.
        BigInteger bigInt = new BigInteger(digest);
        bigInt = bigInt.abs();
        return bigInt.toString(36);
    }

    /**
     * Compute MD5 digest.
     *
     * @param data message for digest
     * @return the data digested
     */
    private static byte[] md5Digest(byte[] data) {
        // Stays null if no MD5 provider exists; the exception is only printed.
        byte[] digest = null;
        try {
            MessageDigest md5Md = MessageDigest.getInstance("MD5");
            md5Md.update(data);
            digest = md5Md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }
}
