/*
 * Holds the WeChat app id and private generators for a nonce, a Unix timestamp in seconds and a
 * trade number. The nonce and the trade number each hash the decimal text of a random integer from
 * 0 to 9999 with MD5.getMessageDigest.
 */
package com.luck.rent.passenger.wxapi;

import java.util.Random;

public class WXPayHelper {

    public static final String APP_ID = "YOUR_WX_APP_ID";

    private static String genNonceStr() {
        Random random = new Random();
        return MD5.getMessageDigest(String.valueOf(random.nextInt(10000)).getBytes());
    }

    private static long genTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    private static String genOutTradNo() {
        Random random = new Random();
        return MD5.getMessageDigest(String.valueOf(random.nextInt(10000)).getBytes());
    }
}
