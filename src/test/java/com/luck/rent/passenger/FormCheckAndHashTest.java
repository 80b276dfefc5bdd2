/*
 * Plain JUnit tests without Robolectric: FormCheck's phone pattern at its edges, and MD5Encrypt's
 * output format.
 */
package com.luck.rent.passenger;

import com.luck.rent.passenger.utils.FormCheck;
import com.luck.rent.passenger.utils.MD5Encrypt;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The phone-number rule of every login form, and the password hash that goes to the server. */
public class FormCheckAndHashTest {

    @Test
    public void mobileNumbersAreElevenDigitsStartingWithOne() {
        assertTrue(FormCheck.checkIsMobilePhone("13800138000"));
        assertTrue(FormCheck.checkIsMobilePhone("19912345678"));
        // Ten digits, twelve digits, a leading 2, a letter and a leading space all fail, because
        // the pattern must match the whole string.
        assertFalse(FormCheck.checkIsMobilePhone("1380013800"));
        assertFalse(FormCheck.checkIsMobilePhone("138001380001"));
        assertFalse(FormCheck.checkIsMobilePhone("23800138000"));
        assertFalse(FormCheck.checkIsMobilePhone("1380013800a"));
        assertFalse(FormCheck.checkIsMobilePhone(" 13800138000"));
    }

    @Test
    public void md5IsLowercaseHexOfTheTextInTheCharset() {
        // The known MD5 values of "abc" and of the empty string pin down the lowercase
        // 32-character hex format.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Encrypt.md5("abc", "utf-8"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Encrypt.md5("", "utf-8"));
        // Chinese text encodes to different bytes in utf-8 and gbk, so the charset argument
        // decides the hash.
        assertFalse(MD5Encrypt.md5("密码", "utf-8").equals(MD5Encrypt.md5("密码", "gbk")));
    }
}
