/*
 * Turns bytes into a 32-character lowercase hex MD5 digest, or returns null if the platform has no
 * MD5.
 */
package com.luck.rent.passenger.wxapi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * 字节的 MD5，小写十六进制
     */
    public static String getMessageDigest(byte[] buffer) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(buffer);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff keeps negative bytes from sign-extending, so byte -1 gives "ff", and
                // %02x keeps leading zeros, so 0x0a gives "0a" rather than "a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
