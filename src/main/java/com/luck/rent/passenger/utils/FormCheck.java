/*
 * Checks phone numbers against one precompiled pattern.
 */
package com.luck.rent.passenger.utils;

import java.util.regex.Pattern;

public class FormCheck {

    /**
     * The second digit must be 3–9, so "12345678901" fails; matches() has to cover the whole
     * string.
     */
    private static final Pattern MOBILE_PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 大陆手机号：以 1 开头的 11 位数字
     */
    public static boolean checkIsMobilePhone(String phone) {
        return phone != null && MOBILE_PHONE.matcher(phone).matches();
    }
}
