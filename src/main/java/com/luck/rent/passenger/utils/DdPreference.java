/*
 * Stores login, refresh and voice-switch state in one private SharedPreferences file, with a
 * static read or write for each key. Objects are kept as fastjson strings. Every write uses
 * commit(), which stores the change synchronously before it returns, so a read right after sees
 * the new value.
 */
package com.luck.rent.passenger.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.luck.rent.passenger.UserInfo;

/**
 * 应用的本地存储；时间均以秒计，未写入时读出 0
 */
public class DdPreference {

    private static final String PREF_NAME = "dd_preference";
    private static final String KEY_LOGIN_USER = "login_user";
    private static final String KEY_REFRESH_TIME = "refresh_time";
    private static final String KEY_SWITCH_INSERT_TIME = "switch_insert_time";
    private static final String KEY_SWITCH_INTERVAL = "switch_interval";
    private static final String KEY_SWITCH_VOICE_CODE = "switch_voice_code";
    private static final String KEY_SWITCH_VOICE_PHONE = "switch_voice_phone";
    private static final String KEY_SERVER_TIME_DIFF = "server_time_diff";
    private static final String KEY_VERSION_INFO = "version_info";

    /**
     * Looks the file up on every call, so callers hold no SharedPreferences reference.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void spWriteLoginUserInfo(Context context, UserInfo userInfo) {
        // Replaces the whole stored user; logOff saves it again with a null token instead of
        // removing the key.
        sp(context).edit().putString(KEY_LOGIN_USER, JSON.toJSONString(userInfo)).commit();
    }

    public static UserInfo spReadLoginUserInfo(Context context) {
        String json = sp(context).getString(KEY_LOGIN_USER, null);
        // A missing or empty value gives null, which ModelHelper reads as not logged in.
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, UserInfo.class);
    }

    public static void spWriteRefreshTime(Context context, long time) {
        sp(context).edit().putLong(KEY_REFRESH_TIME, time).commit();
    }

    public static long spReadRefreshTime(Context context) {
        return sp(context).getLong(KEY_REFRESH_TIME, 0);
    }

    public static long spReadSwitchInsertTime(Context context) {
        return sp(context).getLong(KEY_SWITCH_INSERT_TIME, 0);
    }

    /**
     * Interval in seconds between voice-switch fetches; DbApplicationTest shows no fetch when 10 s
     * of a 60 s interval have passed.
     */
    public static void spWriteSwitchInterVal(Context context, long interval) {
        sp(context).edit().putLong(KEY_SWITCH_INTERVAL, interval).commit();
    }

    public static long spReadSwitchInterVal(Context context) {
        return sp(context).getLong(KEY_SWITCH_INTERVAL, 0);
    }

    /**
     * Writes the insert time, voice flag and voice phone in one edit, so all three change together
     * or none do.
     */
    public static void spWriteSwitchSuccess(Context context, long time, boolean switchVoiceOn, String voicePhone) {
        sp(context).edit().putLong(KEY_SWITCH_INSERT_TIME, time)
                .putBoolean(KEY_SWITCH_VOICE_CODE, switchVoiceOn)
                .putString(KEY_SWITCH_VOICE_PHONE, voicePhone).commit();
    }

    public static boolean spReadSwitchVoiceCode(Context context) {
        return sp(context).getBoolean(KEY_SWITCH_VOICE_CODE, false);
    }

    public static String spReadSwitchVoicePhone(Context context) {
        // Returns "" rather than null when nothing has been written.
        return sp(context).getString(KEY_SWITCH_VOICE_PHONE, "");
    }

    public static void spWriteServerTimeDiff(Context context, long diff) {
        sp(context).edit().putLong(KEY_SERVER_TIME_DIFF, diff).commit();
    }

    public static void spWriteVersionInfo(Context context, VersionInfoEntity versionInfo) {
        sp(context).edit().putString(KEY_VERSION_INFO, JSON.toJSONString(versionInfo)).commit();
    }
}
