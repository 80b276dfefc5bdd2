/*
 * Sets up push, analytics and the HTTP client once per process, then watches activity lifecycle
 * events to tell when the whole app moves to the background or comes back to the foreground. Each
 * change is broadcast locally under DbBaseActivity's status action so that open screens can react.
 * On a return to the foreground it also posts refresh and switch requests, but only once their
 * stored intervals have passed. The response handlers write timestamps, the interval and settings
 * back to DdPreference, and the next return reads them. It also holds the list of live activities
 * that DbBaseActivity fills and drains.
 */
package com.luck.rent.passenger;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.luck.rent.passenger.utils.DdHttpClient;
import com.luck.rent.passenger.utils.DdPreference;
import com.luck.rent.passenger.utils.VersionInfoEntity;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DbApplication extends Application {

    /**
     * The Camera folder under the external storage root, resolved once when the class loads.
     */
    public static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
    /**
     * Registry of open screens: DbBaseActivity adds each one in onCreate and removes it in
     * onDestroy, and closeApp walks the list to finish them all.
     */
    public List<Activity> activitys = new ArrayList<Activity>();
    private PushAgent pushAgent;


    @Override
    public void onCreate() {
        super.onCreate();
        // Push is enabled and analytics configured here, before the first activity is created.
        pushAgent = PushAgent.getInstance(this);
        pushAgent.setDebugMode(false);
        pushAgent.enable();
        youmengAnalyticConf();
        DdHttpClient.initDdHttpClient(this);

        // One callback sees the lifecycle of every activity, so app-wide foreground state is
        // tracked here instead of in each screen.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Starts true so the first resume after launch is not treated as a return from the
            // background and sends no refresh requests.
            private boolean isActive = true;

            @Override
            public void onActivityStopped(Activity activity) {
                // Checked on stop rather than pause because, when one screen opens another, the
                // new one is already resumed by the time the old one stops. If no process of this
                // package is at foreground importance, the whole app has left the screen.
                if (!isAppOnForeground()) {
                    isActive = false;
                    // The isActive flag is not tested here, so every stop seen while the app is in
                    // the background sends this broadcast again.
                    Intent intent = new Intent();
                    intent.setAction(DbBaseActivity.ACTION_APP_STATUS);
                    intent.putExtra(DbBaseActivity.APP_STATUS, DbBaseActivity.GOTO_BACKGROUND);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                    localBroadcastManager.sendBroadcast(intent);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the first resume after going to the background counts, because the flag is
                // set again here and later resumes pass without action.
                if (!isActive) {
                    // Called before the broadcast, so the refresh requests are already queued when
                    // screens receive BACKTO_FOREGROUND.
                    doBackToForeground();
                    isActive = true;

                    Intent intent = new Intent();
                    intent.setAction(DbBaseActivity.ACTION_APP_STATUS);
                    intent.putExtra(DbBaseActivity.APP_STATUS, DbBaseActivity.BACKTO_FOREGROUND);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                    localBroadcastManager.sendBroadcast(intent);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }
        });

    }

    /**
     * Turns off automatic per-activity duration tracking, loads the online config and disables
     * analytics encryption.
     */
    private void youmengAnalyticConf() {
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
        AnalyticsConfig.enableEncrypt(false);
    }

    /**
     * All times here are seconds since the epoch. For example, with the last refresh stored at
     * 1000 and refresh_period 600, refreshApi is posted only once nowTime reaches 1600. The switch
     * request follows the same rule using the interval the server sent. The two checks are
     * independent, so either, both or neither request may go out.
     */
    protected void doBackToForeground() {
        long nowTime = System.currentTimeMillis() / 1000;
        long insertTime = DdPreference.spReadRefreshTime(getApplicationContext());
        int defRefreshTime = this.getResources().getInteger(R.integer.refresh_period);
        if (nowTime >= insertTime + defRefreshTime) {
            RequestParams params = DdHttpClient.getRequestParam(this);
            DdHttpClient.postBase(this, "user/baseData/refreshApi.json", params, refreshHandler);
        }
        // spReadSwitchInterVal returns the value that refreshHandler stores from the server.
        long switchInsertTime = DdPreference.spReadSwitchInsertTime(getApplicationContext());
        long switchInterVal = DdPreference.spReadSwitchInterVal(getApplicationContext());
        if (nowTime >= switchInsertTime + switchInterVal) {
            RequestParams params = DdHttpClient.getRequestParam(this);
            DdHttpClient.postBase(this, "user/baseData/switchSet.json", params, switchHandler);
        }

    }

    /**
     * True only if a running process named after this package is at IMPORTANCE_FOREGROUND. A null
     * process list counts as not in the foreground.
     */
    public boolean isAppOnForeground() {
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String packageName = getPackageName();
        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return result;
        }
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * Handles switchSet replies. On the success code it reads data.switch_voice_code, a
     * flag-pipe-value string: "true|x" splits into "true" and "x", which gives voice on with value
     * "x". Any first part other than exactly "true" means off.
     */
    JsonHttpResponseHandler switchHandler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            try {
                Log.d("switchset", response.toString());
                String retCode = response.getString("code");
                if (ResultEntity.ErrCode.SUCCESS.equals(retCode)) {
                    String switchVoiceCode = response.getJSONObject("data").getString("switch_voice_code").trim();
                    // split takes a regex, so the pipe must be escaped. A string with no pipe has
                    // no index 1, so the ArrayIndexOutOfBoundsException goes to the generic catch
                    // and nothing is written.
                    String[] switchVoiceStrs = switchVoiceCode.split("\\|");
                    boolean switchVoiceOn = switchVoiceStrs[0].equals("true");
                    String voicePhoneStr = switchVoiceStrs[1];
                    // Stores the current time in seconds together with the parsed flag and value
                    // in a single call.
                    DdPreference.spWriteSwitchSuccess(getApplicationContext(), System.currentTimeMillis() / 1000, switchVoiceOn, voicePhoneStr);
                }
            } catch (JSONException e) {
                Log.e("switchset", "Exception: " + Log.getStackTraceString(e));
            } catch (Exception e) {
                Log.e("switchset", "Exception: " + Log.getStackTraceString(e));
            }

        }


        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Log.e("switchset", "Exception: " + Log.getStackTraceString(throwable));
        }
    };


    JsonHttpResponseHandler versionHandler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            try {
                String retCode = response.getString("code");
                Log.d("app_version", response.toString());
                if (ResultEntity.ErrCode.SUCCESS.equals(retCode)) {
                    String dataStr = response.getString("data");
                    if (!TextUtils.isEmpty(dataStr)) {
                        VersionInfoEntity vsinfo = JSON.parseObject(dataStr, VersionInfoEntity.class);
                        DdPreference.spWriteVersionInfo(getApplicationContext(), vsinfo);
                    }
                }
            } catch (JSONException e) {
                Log.e("app_version", "Exception: " + Log.getStackTraceString(e));
            } catch (Exception e) {
                Log.e("app_version", "Exception: " + Log.getStackTraceString(e));
            }

        }


        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Log.e("app_version", "Exception: " + Log.getStackTraceString(throwable));
        }
    };

    /**
     * Handles refreshApi replies. On success it stamps the refresh time first, then stores the
     * clock offset and the switch interval that the server sends.
     */
    JsonHttpResponseHandler refreshHandler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            try {
                Log.d("refreshapi", response.toString());
                String retCode = response.getString("code");
                if (ResultEntity.ErrCode.SUCCESS.equals(retCode)) {
                    // Written before data is parsed, so even a malformed data block counts as a
                    // refresh and blocks the next attempt for a full refresh_period.
                    DdPreference.spWriteRefreshTime(getApplicationContext(), System.currentTimeMillis() / 1000);
                    JSONObject data = response.getJSONObject("data");
                    data.getString("app");
                    String serverTime = data.getString("serverTime");
                    // The offset is local milliseconds minus serverTime: a local time of 1000500
                    // and a serverTime of "1000000" give 500. A non-numeric serverTime throws
                    // NumberFormatException, which is caught below, so the interval is not
                    // written.
                    long diff = System.currentTimeMillis() - Long.parseLong(serverTime);
                    DdPreference.spWriteServerTimeDiff(getApplicationContext(), diff);
                    // doBackToForeground adds this value to a timestamp in seconds.
                    long switchTimeInterval = data.getLong("switchTimeInterval");
                    DdPreference.spWriteSwitchInterVal(getApplicationContext(), switchTimeInterval);
                }
            } catch (JSONException e) {
                Log.e("app basedata", "Exception: " + Log.getStackTraceString(e));
            } catch (Exception e) {
                Log.e("app basedata", "Exception: " + Log.getStackTraceString(e));
            }

        }


        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Log.e("app basedata", "Exception: " + Log.getStackTraceString(throwable));
        }
    };


}
