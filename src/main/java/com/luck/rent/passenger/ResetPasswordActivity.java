/*
 * Drives a screen where the user asks for a verification code for a phone number and then submits
 * that code with a new password. The "flag" intent extra chooses between a modify mode and a reset
 * mode. Text watchers on the three fields enable the code and submit buttons, and resetGetCode
 * posts the code request and may start a CountDownThread whose one-second ticks reach the UI
 * through the handler. onClick checks the fields and calls resetPwdFinish, which posts the hashed
 * password and logs the user off on success. isVoiceCodeMode is set by the last code request and
 * read again when submitting, so both requests carry matching types.
 */
package com.luck.rent.passenger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.luck.rent.passenger.utils.DdHttpClient;
import com.luck.rent.passenger.utils.DdPreference;
import com.luck.rent.passenger.utils.ExceptionUtil;
import com.luck.rent.passenger.utils.FormCheck;
import com.luck.rent.passenger.utils.MD5Encrypt;
import com.luck.rent.passenger.utils.ModelHelper;
import com.luck.rent.passenger.utils.VerCodeTypeEntity;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ResetPasswordActivity extends HeaderActivity implements View.OnClickListener {

    private Context mContext;
    private ClearEditText edtPwd;
    private ClearEditText edtPhone;
    private ClearEditText edtVercode;
    private TextView verifyCodeBtn;

    /**
     * Null until the first successful SMS code request. Its liveness decides whether a phone edit
     * may re-enable the code button, and it is interrupted when the phone gets shorter and on
     * destroy.
     */
    CountDownThread countDownThread;
    private Button reset_ensure;
    /**
     * Read from the intent extra "flag"; only a value equal to FLAG_MODIFY selects modify mode,
     * while null, empty or any other value selects reset mode.
     */
    private String flag;
    public static final String FLAG_MODIFY = "flag_modify";
    /**
     * Chosen in onCreate for the current mode and shown as a toast only after the server accepts
     * the new password.
     */
    private String postSuccedMsg;
    /**
     * Seconds left in the countdown, copied from each tick's arg1; zero means no countdown is
     * showing.
     */
    private int remainTime = 0;
    private SwitchCompat switchPwdVisible;

    private TextView tvNotReceive;
    // 定义 Handler 对象
    Handler handler = new Handler() {
        // Each message carries the seconds left in arg1; for example arg1 = 42 shows the label
        // with (42秒) appended. At 0 the button is enabled again, and the voice-code link may
        // appear.
        @Override
        public void handleMessage(Message msg) {
            // 更新 UI
            remainTime = msg.arg1;
            if (remainTime == 0) {
                verifyCodeBtn.setText("重新获取");
                verifyCodeBtn.setEnabled(true);
                // The voice fallback link appears only after a countdown reaches zero, and only
                // when the stored voice switch preference is on.
                if (DdPreference.spReadSwitchVoiceCode(getApplicationContext())) {
                    tvNotReceive.setVisibility(View.VISIBLE);
                }
            } else {
                verifyCodeBtn.setText("重新获取" + "(" + remainTime + "秒)");
            }

        }
    };
    /**
     *true 语音验证码模式； false 短信验证码模式
     */
    boolean isVoiceCodeMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);
        mContext = this;
        rightBntGone();
        Intent intent = getIntent();

        tvNotReceive = (TextView) findViewById(R.id.tv_not_receive);
        edtPhone = (ClearEditText) findViewById(R.id.act_reset_pwd_phone);

        edtPwd = (ClearEditText) findViewById(R.id.act_reset_pwd_password);
        edtVercode = (ClearEditText) findViewById(R.id.act_reset_pwd_verifycode);
        verifyCodeBtn = (TextView) findViewById(R.id.act_reset_pwd_codeBtn);
        reset_ensure = (Button) findViewById(R.id.reset_mobverifycode);
        switchPwdVisible = (SwitchCompat) findViewById(R.id.switch_pwd_visible);

        reset_ensure.setOnClickListener(this);

        // Checked shows the password as plain text; unchecked masks it again.
        switchPwdVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    edtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        // Both buttons start disabled; EditListener enables them once the field lengths reach
        // their thresholds.
        reset_ensure.setEnabled(false);
        verifyCodeBtn.setEnabled(false);
        verifyCodeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on the code button always asks for an SMS code; the voice mode is reached
                // only through the dialog below.
                resetGetCode(false);
            }
        });

        edtPhone.addTextChangedListener(new EditListener(edtPhone));
        edtPwd.addTextChangedListener(new EditListener(edtPwd));
        edtVercode.addTextChangedListener(new EditListener(edtVercode));

        // Builds a dialog showing the stored voice phone number; its positive button asks for the
        // code again in voice mode.
        tvNotReceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_get_voicecode, null);
                TextView tvPhone = (TextView) view.findViewById(R.id.tv_phone);

                tvPhone.setText(DdPreference.spReadSwitchVoicePhone(getApplicationContext()));
                builder.setView(view);
                builder.setPositiveButton("接听", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a successful voice request no countdown starts, because
                        // resetGetCode starts the thread only in SMS mode.
                        resetGetCode(true);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        if (intent != null) {
            flag = intent.getStringExtra("flag");
        }
        /**
         * *修改密码逻辑部分
         */
        if (!TextUtils.isEmpty(flag) && flag.equals(FLAG_MODIFY)) {
            setActivityHeaderTitle("修改密码");
            UserInfo userInfo = ModelHelper.getLoginUser(ResetPasswordActivity.this);
            edtPhone.setText(userInfo.getAccount());
            edtPhone.setEnabled(false);
            edtPhone.setFocusable(false);
            postSuccedMsg = "密码修改成功。";
        } else {
            /**
             * *重置密码逻辑部分
             */
            setActivityHeaderTitle("重置密码");
            edtPhone.setText("");
            edtPhone.setEnabled(true);
            edtPhone.setFocusable(true);
            postSuccedMsg = "密码重置成功。";

        }
    }

    /**
     * Stores the mode before it checks anything, so even a request rejected for an empty or
     * invalid phone changes the type that resetPwdFinish sends later. Checks run in order: empty
     * phone, then phone format, then the post with account and type.
     */
    public void resetGetCode(final boolean isVoiceCode) {

        this.isVoiceCodeMode = isVoiceCode;

        String vPhone = edtPhone.getText().toString().trim();
        if (TextUtils.isEmpty(vPhone)) {
            /**
             * *1.判断手机号
             */
            Toast.makeText(ResetPasswordActivity.this, "手机号为空，请输入再试", Toast.LENGTH_SHORT).show();
        } else if (!FormCheck.checkIsMobilePhone(vPhone)) {
            /**
             * *2.判断手机号合法性
             */
            showToast("手机号码不合法！");
        } else {
            /**
             * *3.post请求
             */
            showProgresDialog("获取验证码中...");
            RequestParams params = DdHttpClient.getRequestParam(this);
            params.put("account", vPhone);

            // The type tells the server whether to send the code by SMS or by voice call.
            if (!isVoiceCodeMode) {
                params.put("type", VerCodeTypeEntity.USER_RESETPWD);
            } else {
                params.put("type", VerCodeTypeEntity.USER_RESET_PWD_VOICE);
            }

            DdHttpClient.postBase(this, "user/user/sendVerifyCode.json", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        Log.d("verifycode", response.toString());

                        String code = response.getString("code");

                        // This request counts as successful on DATA_SUCCESS ("100"), while the
                        // password submit checks SUCCESS ("0").
                        if (code.equals(ResultEntity.ErrCode.DATA_SUCCESS)) {
                            // Only the SMS path disables the button and starts the 60-second
                            // countdown; a voice success just closes the progress dialog in
                            // finally.
                            if (!isVoiceCode) {
                                Toast.makeText(getApplication(), "验证码已发送至您手机，请注意查收", Toast.LENGTH_LONG).show();
                                verifyCodeBtn.setEnabled(false);
                                countDownThread = new CountDownThread();
                                countDownThread.start();
                            }

                        } else {
                            String msg = response.optString("msg");
                            // Any other code goes to ExceptionUtil.httpStatus together with the
                            // server's msg text.
                            ExceptionUtil.httpStatus(code, msg, ResetPasswordActivity.this, 1110);
                        }
                    } catch (Exception e) {
                        // Reached when, for example, the response has no "code" key, because
                        // getString throws JSONException in that case.
                        ExceptionUtil.httpParceDataFailed(e, getApplication());
                        Log.e(DbBaseActivity.TAG, "Exception: " + Log.getStackTraceString(e));
                        hideProgresDialog();
                    } finally {
                        hideProgresDialog();

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable arg3, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, arg3, errorResponse);
                    // Called for transport or HTTP failures, where no usable JSON body arrived.
                    ExceptionUtil.httpFailed(arg3, getApplication());
                    Log.e(DbBaseActivity.TAG, "Exception: " + Log.getStackTraceString(arg3));
                    hideProgresDialog();
                }
            });
        }

    }

    /**
     * Posts account, hashed password, code and type. The password goes through MD5 in UTF-8, gets
     * the fixed suffix appended, and goes through MD5 again, so the plain password is not put in
     * the params. Type is empty for an SMS code and voiceResetPwd for a voice code, following
     * isVoiceCodeMode.
     */
    public void resetPwdFinish(String phone, String pwd, String vercode) {

        showProgresDialog("提交信息中..");
        RequestParams params = DdHttpClient.getRequestParam(this);
        params.put("account", phone);
        String md5PwdStr = MD5Encrypt.md5(MD5Encrypt.md5(pwd, "utf-8") + "dadabus", "utf-8");
        params.put("password", md5PwdStr);
        params.put("code", vercode);
        if (!isVoiceCodeMode) {
            params.put("type", "");
        } else {
            params.put("type", "voiceResetPwd");
        }

        DdHttpClient.postBase(this, "user/kbUser/resetPwd.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Cleared on every parsed response, whether it succeeded or failed.
                remainTime = 0;
                try {
                    Log.d("resetpwd", response.toString());
                    // optString gives an empty string when "code" is missing, which falls into the
                    // error branch instead of throwing.
                    String code = response.optString("code");

                    // On success the user is logged off in both modes, then the toast shows and
                    // the screen closes.
                    if (code.equals(ResultEntity.ErrCode.SUCCESS)) {
                        /**
                         * *密码修改成功后退出登录
                         */
                        ModelHelper.logOff(ResetPasswordActivity.this);
                        Toast.makeText(ResetPasswordActivity.this, postSuccedMsg, Toast.LENGTH_SHORT).show();

                        finish();
                    } else {
                        String msg = response.optString("msg");
                        ExceptionUtil.httpStatus(code, msg, ResetPasswordActivity.this, 1110);
                    }

                } catch (Exception e) {
                    ExceptionUtil.httpParceDataFailed(e, getApplication());
                    Log.e(DbBaseActivity.TAG, "Exception: " + Log.getStackTraceString(e));
                    hideProgresDialog();
                } finally {
                    hideProgresDialog();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable arg3, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, arg3, errorResponse);
                ExceptionUtil.httpFailed(arg3, getApplication());
                Log.e(DbBaseActivity.TAG, "Exception: " + Log.getStackTraceString(arg3));
                hideProgresDialog();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Checks run in a fixed order and the first failure shows its toast: empty phone, bad
        // phone format, empty code, empty password, then length. For example "abc12" has length 5
        // and is rejected. Only the length is tested here, not the letter and digit mix.
        switch (v.getId()) {
            case R.id.reset_mobverifycode: {
                String pwdStr = edtPwd.getText().toString().trim();
                String phoneStr = edtPhone.getText().toString().trim();
                String vercodeStr = edtVercode.getText().toString().trim();
                if (TextUtils.isEmpty(phoneStr)) {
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
                    resetPwdFinish(phoneStr, pwdStr, vercodeStr);
                }
                break;
            }

            default:
                break;
        }
    }

    // 手机号,密码 监听事件
    private class EditListener implements TextWatcher {
        /**
         * Identifies which field fired, so that only edits to the phone field change the code
         * button.
         */
        public EditText editView;

        public EditListener(EditText editView) {
            this.editView = editView;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads all three fields on every change. With an 11-digit phone, code "1234" and
            // password "abc123", submit is enabled; shortening the code to "123" disables it. The
            // phone is checked only by length here, not by format.
            String strPhone = edtPhone.getText().toString();
            String strPwd = edtPwd.getText().toString();
            String strVercode = edtVercode.getText().toString();

            if (strPhone.length() >= 11) {
                // A phone edit re-enables the code button only when no countdown is running, so
                // typing cannot cut a countdown short.
                if (editView == edtPhone && (countDownThread == null || !countDownThread.isAlive())) {
                    verifyCodeBtn.setEnabled(true);
                }
                if (strVercode.length() >= 4 && strPwd.length() >= 6) {
                    reset_ensure.setEnabled(true);
                } else {
                    reset_ensure.setEnabled(false);
                }
            } else {
                reset_ensure.setEnabled(false);
                if (editView == edtPhone) {
                    verifyCodeBtn.setEnabled(false);
                    // Interrupting ends the thread during its sleep, and the label goes back to
                    // its first text.
                    if (countDownThread != null) {
                        countDownThread.interrupt();
                        verifyCodeBtn.setText("获取验证码");
                    }
                }
            }
        }

    }

    // 验证码计时内部类
    class CountDownThread extends Thread {
        @Override
        public void run() {
            // The loop counts from 60 down to 0 and sends one message per second, which makes 61
            // ticks over about 60 seconds. At 0 the thread interrupts itself, so the next sleep
            // throws and run returns; that is also how an outside interrupt stops it.
            while (!isInterrupted()) {
                try {
                    for (int i = 60; i >= 0; i--) {
                        // A new Message each tick, because one already sent to the handler cannot
                        // be sent again.
                        Message msg = new Message();
                        msg.arg1 = i;
                        handler.sendMessage(msg);
                        if (i == 0) {
                            interrupt();
                        }
                        Thread.sleep(1000);
                    }

                } catch (InterruptedException e) {
                    Log.e(DbBaseActivity.TAG, "Exception: " + Log.getStackTraceString(e));
                    return;
                }
            }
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
        // Stops the ticks so the handler no longer updates views after the activity is gone.
        if (countDownThread != null) {
            countDownThread.interrupt();
        }
        super.onDestroy();
    }

}
