/*
 * Answers questions about login, network and app version. Login state is read fresh from
 * DdPreference on every call, with no cached copy.
 */
package com.luck.rent.passenger.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.luck.rent.passenger.UserInfo;

public class ModelHelper {

    /**
     * 已登录：保存有用户且带 token
     */
    public static boolean checkLoginStatus(Context context) {
        UserInfo userInfo = getLoginUser(context);
        // A user saved after logOff is present but has no token, so it counts as logged out.
        return userInfo != null && !TextUtils.isEmpty(userInfo.getToken());
    }

    /**
     * 退出登录：去掉 token，保留帐号，登录页可预填手机号
     */
    public static void logOff(Context context) {
        UserInfo userInfo = getLoginUser(context);
        // With no saved user, nothing is written.
        if (userInfo != null) {
            userInfo.setToken(null);
            DdPreference.spWriteLoginUserInfo(context, userInfo);
        }
    }

    public static UserInfo getLoginUser(Context context) {
        return DdPreference.spReadLoginUserInfo(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network, and also when one exists but is not yet
        // connected.
        return info != null && info.isConnected();
    }

    public static String getAppVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "" if the package info lookup fails.
            return "";
        }
    }
}
