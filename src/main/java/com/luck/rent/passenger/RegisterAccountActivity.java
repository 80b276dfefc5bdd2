/*
 * Registers a new account from a phone number, a password and an SMS code. Typing an 11-character
 * phone enables the code button. onClickSendVerifyCode then posts a request and, on success,
 * starts a 60-second countdown thread that reports each second through handler, which updates the
 * button. remainTime is shared by these steps: it is 1 while a request is in flight, reset by the
 * callbacks, and then driven by the countdown, and it gates new requests. The submit button
 * validates the agreement box and the fields. regInfoFinish then posts the hashed password and the
 * code, stores the returned UserInfo, returns RESULT_OK and finishes.
 */
package com.luck.rent.passenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.luck.rent.passenger.utils.DdHttpClient;
import com.luck.rent.passenger.utils.DdPreference;
import com.luck.rent.passenger.utils.ExceptionUtil;
import com.luck.rent.passenger.utils.FormCheck;
import com.luck.rent.passenger.utils.MD5Encrypt;
import com.luck.rent.passenger.utils.VerCodeTypeEntity;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 注册账号界面
 */
public class RegisterAccountActivity extends HeaderActivity implements
        View.OnClickListener {
    private final static String TAG = "page_Registration";

    private TextView protocol;
    private CheckBox checkagreeBox;
    private Button account_ensure;
    private ClearEditText edtPhone;
    private ClearEditText edtPwd;
    private ClearEditText edtVercode;
    private Button verifyCodeBtn;
    private String textType;
    private Context mContext;
    /**
     * 0 means a code may be requested, 1 means a send request is pending, and 60 down to 1 are the
     * seconds left in the countdown.
     */
    private int remainTime = 0;
    /**
     * Kept so onDestroy can interrupt a countdown that is still running.
     */
    private Thread countDownThread;


    /**
     * Built on the main thread, so the background countdown can safely change the button from
     * here. arg1 becomes remainTime; at 0 the button is re-enabled with "重新获取", otherwise it shows
     * the seconds left.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            remainTime = msg.arg1;
            if (remainTime == 0) {
                verifyCodeBtn.setEnabled(true);
                verifyCodeBtn.setText("重新获取");
            } else {
                verifyCodeBtn.setText("重新获取(" + remainTime + "秒)");
            }
        }
    };
    Runnable updateCodeTime = new Runnable() {
        @Override
        public void run() {
            // Sends 61 messages, 60 down to 0, one second apart, so the button comes back after
            // about 60 seconds. An interrupt during sleep throws, and the run returns without
            // sending 0.
            for (int second = 60; second >= 0; second--) {
                Message msg = new Message();
                msg.arg1 = second;
                handler.sendMessage(msg);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
                    return;
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_account);
        mContext = this;
        setActivityHeaderTitle("注册账号");
        rightBntGone();
        initView();
        // Both buttons start disabled; EditListener enables them as the fields fill in.
        account_ensure.setEnabled(false);
        verifyCodeBtn.setEnabled(false);
    }

    public void initView() {

        edtPhone = (ClearEditText) findViewById(R.id.register_account_phone);

        edtPwd = (ClearEditText) findViewById(R.id.register_account_pwd);
        edtVercode = (ClearEditText) findViewById(R.id.register_account_vercode_edt);
        verifyCodeBtn = (Button) findViewById(R.id.register_account_vercode_btn);

        protocol = (TextView) findViewById(R.id.register_account_protocol);
        checkagreeBox = (CheckBox) findViewById(R.id.checkagreeBox);
        // Unchecked by default; the submit branch in onClick refuses to register until it is
        // ticked.
        checkagreeBox.setChecked(false);
        protocol.setOnClickListener(this);
        account_ensure = (Button) findViewById(R.id.register_account_ensure);
        account_ensure.setOnClickListener(this);
// 使用EditText的TextWatcher来实现验证逻辑
        edtPhone.addTextChangedListener(new EditListener(edtPhone));
        edtPwd.addTextChangedListener(new EditListener(edtPwd));
        edtVercode.addTextChangedListener(new EditListener(edtVercode));


    }

    public void onClickSendVerifyCode(View view) {

        String vPhone = edtPhone.getText().toString();
        if (TextUtils.isEmpty(vPhone)) {
            Toast.makeText(this, "手机号为空，请输入再试", Toast.LENGTH_SHORT).show();
        } else if (!FormCheck.checkIsMobilePhone(vPhone)) {
            showToast("手机号码不合法！");

        } else if (remainTime == 0) {
            // Set before posting, so repeated taps during the request cannot send a second code.
            remainTime = 1;
            showProgresDialog("正在验证手机号..");

            RequestParams params = DdHttpClient.getRequestParam(this);
            params.put("account", vPhone);
            params.put("type", VerCodeTypeEntity.USER_REGISTER);
            DdHttpClient.postBase(this, "user/user/sendVerifyCode.json", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // Reset before parsing, so a bad response or an error code allows another try.
                    // On success the first countdown message soon sets it to 60.
                    remainTime = 0;
                    try {
                        Log.d("verifycode", response.toString());
                        String code = response.getString("code");
                        // getString throws when msg is absent, so such a response goes to the
                        // catch block even if the code is a success code.
                        String msg = response.getString("msg");
                        // Sending a code succeeds on DATA_SUCCESS, while registration below checks
                        // SUCCESS.
                        if (code.equals(ResultEntity.ErrCode.DATA_SUCCESS)) {

                            Toast.makeText(getApplication(), "验证码已发送至您手机，请注意查收", Toast.LENGTH_LONG).show();
                            // 显示重新获取信息
                            countDownThread = new Thread(updateCodeTime);
                            countDownThread.start(); // 启动线程
                            // Stays disabled until the handler receives the final 0.
                            verifyCodeBtn.setEnabled(false);
                        } else {
                            ExceptionUtil.httpStatus(code, msg, RegisterAccountActivity.this, 1110);
                        }

                    } catch (Exception e) {
                        ExceptionUtil.httpParceDataFailed(e, getApplication());
                        Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
                    } finally {
                        hideProgresDialog();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    remainTime = 0;
                    ExceptionUtil.httpFailed(throwable, getApplication());
                    Log.e(TAG, "Exception: " + Log.getStackTraceString(throwable));
                    hideProgresDialog();
                }
            });
        }
    }

    public void regInfoFinish(String phoneNum, String passwordStr, String vercodeStr) {
        showProgresDialog("提交注册中..");
        RequestParams params = DdHttpClient.getRequestParam(this);
        params.put("account", phoneNum);
        // The same double MD5 with the fixed suffix as in LoginByPwdActivity, so the account can
        // later log in with this password.
        String md5PwdStr = MD5Encrypt.md5(MD5Encrypt.md5(passwordStr, "utf-8") + "dadabus", "utf-8");
        params.put("password", md5PwdStr);
        params.put("code", vercodeStr);
        DdHttpClient.postBase(this, "user/kbUser/userRegister.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("user_register", response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // Unlike the login screen, the stored UserInfo gets no login type here.
                    if (code.equals(ResultEntity.ErrCode.SUCCESS)) {
                        Toast.makeText(RegisterAccountActivity.this, "账号注册成功！", Toast.LENGTH_SHORT).show();
                        UserInfo userInfo = JSON.parseObject(response.getString("data"), UserInfo.class);
                        DdPreference.spWriteLoginUserInfo(RegisterAccountActivity.this, userInfo);
                        Intent back = new Intent();
                        back.putExtra("result", response.toString());
                        setResult(RESULT_OK, back);
                        finish();
                    } else {
                        ExceptionUtil.httpStatus(code, msg, RegisterAccountActivity.this, 1110);
                    }
                } catch (Exception e) {
                    ExceptionUtil.httpParceDataFailed(e, getApplicationContext());
                    Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
                } finally {
                    hideProgresDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                hideProgresDialog();
                ExceptionUtil.httpFailed(throwable, getApplicationContext());
                Log.e(TAG, "Exception: " + Log.getStackTraceString(throwable));
            }
        });
    }


    @Override
    protected void onDestroy() {
//        通知绑定用户更新登录状态
        Intent updateStatus = new Intent("updateUserStatus");
        // Sent with a global sendBroadcast on every destroy, whether registration succeeded or was
        // abandoned.
        sendBroadcast(updateStatus);
        if (countDownThread != null) {
            // The interrupt wakes the sleeping countdown, whose run then returns, so no further
            // messages reach the handler.
            countDownThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * One instance per field. It remembers its field so that only edits to the phone field toggle
     * the code button.
     */
    private class EditListener implements TextWatcher {
        public EditText editView;

        public EditListener(EditText editView) {
            this.editView = editView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String strPhone = edtPhone.getText().toString();
            String strPwd = edtPwd.getText().toString();
            String strVercode = edtVercode.getText().toString();

            // Example: an 11-character phone, a 4-character code and a 6-character password enable
            // submit. Editing the phone during a countdown can re-enable the code button, but the
            // remainTime check still blocks a new send.
            if (strPhone.length() >= 11) {
                if (editView == edtPhone) {
                    verifyCodeBtn.setEnabled(true);
                }
                if (strVercode.length() >= 4
                        && strPwd.length() >= 6
                        ) {
                    account_ensure.setEnabled(true);

                } else {
                    account_ensure.setEnabled(false);
                }


            } else {
                account_ensure.setEnabled(false);
                if (editView == edtPhone) {
                    verifyCodeBtn.setEnabled(false);
                }
            }
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.register_account_protocol: {
                Intent goWebViewIntent = new Intent(this,
                        WebViewActivity.class);
                // Appended after the URL built by getCompleteH5Url.
                String param = "&hide_header=1";
                goWebViewIntent.putExtra("key_edit_item", "注册服务协议");
                goWebViewIntent.putExtra("key_webview_url", DdHttpClient.getCompleteH5Url(this, "/rent/common/user_protocol") + param);
                goWebViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goWebViewIntent);

                break;
            }
            case R.id.register_account_ensure: {
                String pwdStr = edtPwd.getText().toString().trim();
                String phoneStr = edtPhone.getText().toString().trim();
                String vercodeStr = edtVercode.getText().toString().trim();


                // Checks run in order and the first failure shows its toast. The password length
                // test uses the trimmed text, so "abcde " enables the button through the watcher
                // but is rejected here.
                if (!checkagreeBox.isChecked()) {
                    Toast.makeText(this, "没有同意使用协议", Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(phoneStr)) {
                    showToast("手机号码不能为空！");


                } else if (!FormCheck.checkIsMobilePhone(phoneStr)) {
                    showToast("手机号码不合法！");


                } else if (TextUtils.isEmpty(vercodeStr)) {
                    showToast("验证码为空");
                } else if (TextUtils.isEmpty(pwdStr)) {
                    showToast("密码不能为空！");

                } else if (pwdStr.length() < 6) {
                    showToast("密码最少为6位数字和字母组合");
                } else {
                    // 请求服务器完成注册
                    regInfoFinish(phoneStr, pwdStr, vercodeStr);
                }
                break;
            }

            default:
                break;
        }
    }
}
