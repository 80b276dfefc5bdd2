/*
 * Base screen for its subclasses. It registers itself in the application's activity list and
 * listens for DbApplication's local app-status broadcast, mapping it to the onBackToForeGround and
 * onGoBackGround hooks. It also owns a progress dialog that the helper methods show and hide.
 * Setup happens in onCreate and teardown in onDestroy, so subclasses must call super in both.
 */
package com.luck.rent.passenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.umeng.message.PushAgent;

public class DbBaseActivity extends AppCompatActivity {

    public static final String APP_STATUS = "APP_STATUS";
    /**
     * Same string as APP_STATUS, but used as the broadcast action while APP_STATUS is the extra
     * key, so the two do not clash.
     */
    public static final String ACTION_APP_STATUS = "APP_STATUS";
    public static final String GOTO_BACKGROUND = "goto_background";
    public static final String BACKTO_FOREGROUND = "backto_foreground";
    protected static String TAG = DbBaseActivity.class.getSimpleName();
    private DbApplication app;
    private BroadcastReceiver appStatusReceive;
    private DbPostDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(DbBaseActivity.this).onAppStart();
        app = (DbApplication) this.getApplication();
        app.activitys.add(this);
        // Climbs to the outermost parent so that, when this screen is embedded as a child, the
        // dialog is built on the parent activity's window.
        Activity ac = this;
        while (ac.getParent() != null) {
            ac = ac.getParent();
        }

        appStatusReceive = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String appStatus = intent.getStringExtra(APP_STATUS);
                // Status values other than the two known ones are ignored.
                if (appStatus.equals(BACKTO_FOREGROUND))
                    onBackToForeGround();
                else if (appStatus.equals(GOTO_BACKGROUND))
                    onGoBackGround();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_APP_STATUS);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered per instance, so every open screen receives each status change, not only the
        // one in front.
        localBroadcastManager.registerReceiver(appStatusReceive, intentFilter);
        progressDialog = new DbPostDialog(ac, "提交信息中...");
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Drops both the receiver and the list entry so neither refers to this screen after
        // destruction, and dismisses the dialog so its window does not outlive the activity.
        localBroadcastManager.unregisterReceiver(appStatusReceive);
        if (app.activitys.contains(this))
            app.activitys.remove(this);
        hideProgresDialog();
    }

    /**
     * Empty hooks for subclasses to override. LocalBroadcastManager delivers to the receiver on
     * the main thread.
     */
    public void onBackToForeGround() {

    }

    public void onGoBackGround() {


    }

    /**
     * Finishes every listed screen, then kills the process at once, so nothing after this call
     * runs.
     */
    public void closeApp() {
        for (Activity a : app.activitys)
            a.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void showProgresDialog(String str) {
        // A call made while the dialog is already showing is ignored, including its message.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setDialogMessage(str);
            progressDialog.show();
        }
    }

    public void hideProgresDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /***
     * 点击屏幕隐藏软键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every touch before normal dispatch, so a tap anywhere, even on the focused
        // field, closes the keyboard. The event still goes on to super.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = this.getWindow().getCurrentFocus();
        if (v != null && imm.isActive(v) && v.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
