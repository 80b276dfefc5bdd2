/*
 * Hashes text as MD5 through wxapi.MD5 after encoding it in the caller's charset.
 */
package com.luck.rent.passenger.utils;

import com.luck.rent.passenger.wxapi.MD5;

import java.io.UnsupportedEncodingException;

public class MD5Encrypt {

    /**
     * 按给定字符集取文字的字节，返回小写十六进制的 MD5；字符集不支持时返回 null
     */
    public static String md5(String text, String charset) {
        try {
            // The same Chinese text hashes differently in utf-8 and gbk.
            return MD5.getMessageDigest(text.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
