/*
 * Lets a user sign in with an account and password. The account field is prefilled from the stored
 * login info, and afterTextChanged enables the login button once the account has at least 11
 * characters and the password at least 6. Pressing the button runs loginRequest. It trims both
 * fields, hashes the password twice with MD5 and posts to the login endpoint. On a success code it
 * stores the parsed UserInfo, returns the raw response with RESULT_OK and finishes. The other
 * links open registration, password reset or phone login, and the header's back button cancels.
 */
package com.luck.rent.passenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.luck.rent.passenger.utils.DdHttpClient;
import com.luck.rent.passenger.utils.DdPreference;
import com.luck.rent.passenger.utils.ExceptionUtil;
import com.luck.rent.passenger.utils.MD5Encrypt;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 账号登陆
 */
public class LoginByPwdActivity extends HeaderActivity implements View.OnClickListener,
        TextWatcher {
    private TextView tvForgotPwd;
    private TextView tvGoPhoneLogin;

    private TextView tvReg;
    private ClearEditText tvAccount;
    private ClearEditText tvPwd;
    private Button btnLogin;
    private Context mContext;

    private SwitchCompat switchPwdVisible;
    private BroadcastReceiver wxOAuthbdReceive;

    /**
     * Created on the main thread, so handleMessage runs on the UI thread; it toasts the JSONObject
     * carried by a message whose what is 0 and ignores every other message.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                JSONObject response = (JSONObject) msg.obj;
                Toast.makeText(LoginByPwdActivity.this, response.toString(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_bypwd);
        mContext = this;


        findView();
        listener();
        IntentFilter filter = new IntentFilter();
        filter.addAction("wxOAuth");


        // The button starts disabled. listener() has already attached the watcher, so the setText
        // below fires afterTextChanged, and with the password still empty the button stays
        // disabled.
        btnLogin.setEnabled(false);
        UserInfo userInfo = DdPreference.spReadLoginUserInfo(this);
        // The null check covers the case where no user is stored; a stored user with a null
        // account is shown as empty text.
        if (userInfo != null) {
            String username = userInfo.getAccount();
            tvAccount.setText(username == null ? "" : username);
        }

    }




    public void findView() {

        setActivityHeaderTitle("帐号密码登录");
        rightBntGone();
        btnLogin = (Button) findViewById(R.id.btn_login_login);
        tvAccount = (ClearEditText) findViewById(R.id.et_login_phonenumber);
        tvPwd = (ClearEditText) findViewById(R.id.et_login_pwd_real);
        tvForgotPwd = (TextView) findViewById(R.id.tv_login_forgetpwd);
        tvReg = (TextView) findViewById(R.id.tv_login_register);
        switchPwdVisible = (SwitchCompat) findViewById(R.id.switch_pwd_visible);
        tvGoPhoneLogin = (TextView) findViewById(R.id.tv_gophonelogin);
    }

    public void listener() {
        btnLogin.setOnClickListener(this);
        tvAccount.addTextChangedListener(this);
        tvPwd.addTextChangedListener(this);
        tvForgotPwd.setOnClickListener(this);
        tvReg.setOnClickListener(this);
        tvGoPhoneLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(LoginByPwdActivity.this, LoginByPhoneActivity.class);
                // With CLEAR_TOP plus SINGLE_TOP, an instance of LoginByPhoneActivity already in
                // the task is brought forward and receives the intent instead of being recreated.
                // The activities above it, this one included, are finished.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(it);
            }
        });
        switchPwdVisible.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked masks it again.
                if (isChecked) {
                    tvPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    tvPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are passed on to HeaderActivity; canceled results stop here.
        if (resultCode == RESULT_OK) {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void leftBtnClick(View srcView) {
        // Reports RESULT_CANCELED so the caller can tell a back-out from a successful login, which
        // returns RESULT_OK.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void loginRequest() {
        // Trimming means a field of only spaces counts as empty here, even though the enable check
        // in afterTextChanged counts the untrimmed length.
        String accountStr = tvAccount.getText().toString().trim();
        String passwordStr = tvPwd.getText().toString().trim();

        if (TextUtils.isEmpty(accountStr)) {
            Toast.makeText(this, "账号不能为空！", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(passwordStr)) {
            Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
        } else {

            showProgresDialog("正在登录中");
            RequestParams params = DdHttpClient.getRequestParam(this);
            params.put("account", accountStr);
            // The value sent is md5(md5(password) + fixed suffix), with both steps in UTF-8.
            // registerAccount's regInfoFinish builds it the same way, so one password yields the
            // same digest on both screens.
            String md5PwdStr = MD5Encrypt.md5(MD5Encrypt.md5(passwordStr, "utf-8") + "dadabus", "utf-8");
            params.put("password", md5PwdStr);
            DdHttpClient.postBase(this, "user/kbUser/userLogin.json", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        Log.d("user_login", response.toString());
                        String code = response.getString("code");
                        // The code is compared as a string. Any other code, together with msg,
                        // goes to ExceptionUtil.httpStatus; optString gives an empty msg when the
                        // field is absent.
                        if (code.equals(ResultEntity.ErrCode.SUCCESS)) {
                            UserInfo userInfo = JSON.parseObject(response.getString("data"), UserInfo.class);
                            // Marks the saved user with login type "kb" before it is written to
                            // preferences.
                            userInfo.setLoginType("kb");
                            DdPreference.spWriteLoginUserInfo(LoginByPwdActivity.this, userInfo);
                            showToast("登录成功");
                            Intent back = new Intent();
                            // The caller receives the whole server response as the "result" string
                            // extra.
                            back.putExtra("result", response.toString());
                            setResult(RESULT_OK, back);
                            finish();
                        } else {
                            String msg = response.optString("msg");
                            ExceptionUtil.httpStatus(code, msg, LoginByPwdActivity.this, 1110);
                        }
                    } catch (Exception e) {
                        ExceptionUtil.httpParceDataFailed(e, getApplicationContext());
                        Log.e(DbBaseActivity.TAG, "Exception: " + Log.getStackTraceString(e));
                    } finally {
                        hideProgresDialog();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // Covers transport and HTTP errors; the dialog opened in loginRequest is
                    // closed here because onSuccess never runs.
                    ExceptionUtil.httpFailed(throwable, getApplicationContext());
                    hideProgresDialog();
                    Log.e(DbBaseActivity.TAG, "Exception: " + Log.getStackTraceString(throwable));
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_login: {
                loginRequest();
                break;
            }
            case R.id.tv_login_register: {
                Intent register_account = new Intent(this, RegisterAccountActivity.class);
                startActivity(register_account);
                break;
            }
            case R.id.tv_login_forgetpwd: {
                Intent forget_password = new Intent(this, ResetPasswordActivity.class);
                startActivity(forget_password);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // 取消receiver的注册
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                wxOAuthbdReceive);

        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this watcher, so it rereads both on every edit. Example: with an
        // 11-character account and a 5-character password the button stays disabled, and typing a
        // sixth password character enables it.
        String strPhone = tvAccount.getText().toString();
        String strPwd = tvPwd.getText().toString();

        if (strPhone.length() >= 11 && strPwd.length() >= 6) {
            btnLogin.setEnabled(true);
        } else {
            btnLogin.setEnabled(false);
        }
    }
}
