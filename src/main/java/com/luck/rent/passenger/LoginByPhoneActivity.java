/*
 * Runs a phone-number login screen that uses a one-time code sent by text message or by voice
 * call. Tapping the get-code link posts the number to the send-code endpoint, and a text-code
 * success starts CountDownThread. That thread posts the remaining seconds to handler, which
 * relabels the link and re-enables it at zero. EditListener enables the login button once the
 * phone field has at least 11 characters and the code field at least 4. loginRequest posts both
 * values, saves the returned UserInfo and finishes with RESULT_OK. WeChat login (via a local
 * broadcast) and password login (via onActivityResult) also finish this screen with RESULT_OK,
 * passing a "result" extra.
 */
package com.luck.rent.passenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.luck.rent.passenger.utils.VerCodeTypeEntity;
import com.luck.rent.passenger.wxapi.WXEntryActivity;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LoginByPhoneActivity extends HeaderActivity implements View.OnClickListener {
    /**
     * When a RESULT_OK comes back under this request code, onActivityResult finishes this screen
     * with RESULT_OK and no extra data.
     */
    public static final int REQUEST_CODE_BIND = 221;

    private Context mContext;
    private ClearEditText cetvVercode;
    private TextView tvGetVerCode, tvNotReceive;
    private Button loginBtn;
    private ClearEditText account;
    /**
     * Seconds left in the code countdown, written only by handler from the thread's messages; 0
     * means the countdown has ended.
     */
    private int remainTime = 0;
    private TextView tvAgreement;
    private TextView tvGopwdLogin;
    /**
     * Stays null until the first text-code request succeeds; EditListener checks isAlive() on it
     * so a running countdown keeps the get-code link disabled.
     */
    private CountDownThread countDownThread;
    /**
     * Kept in a field so onDestroy can unregister the same receiver instance that onCreate
     * registered.
     */
    private BroadcastReceiver wxOAuthbdReceive;
    /**
     * Request code for the password-login screen; a RESULT_OK under it forwards that screen's
     * "result" extra to this screen's caller.
     */
    private int REQUEST_CODE_LOGINBYPHONE = 111;

    /**
     * This Handler is built while the activity is constructed on the main thread, so handleMessage
     * runs on the UI thread; that is why CountDownThread sends messages instead of touching views.
     * arg1 carries the seconds: 60 shows the retry label with 60 seconds, and 0 restores the plain
     * retry label and re-enables the link.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            remainTime = msg.arg1;
            if (remainTime == 0) {
                tvGetVerCode.setText("重新获取");
                tvGetVerCode.setEnabled(true);
                // The voice-code entry appears only after a countdown reaches zero, and only when
                // the stored voice-code switch is on.
                if (DdPreference.spReadSwitchVoiceCode(getApplicationContext())) {
                    tvNotReceive.setVisibility(View.VISIBLE);
                }
            } else {
                tvGetVerCode.setText("重新获取(" + remainTime + "秒)");
            }
        }
    };

    /**
     * Set by every getVerCode call, even one that fails validation, and read by loginRequest to
     * choose the "voiceLogin" or "login" type; so the last code mode requested decides how the
     * login is verified.
     */
    boolean isVoiceCodeMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_byphone);
        leftBntGone();
        mContext = this;
        findViews();
        listener();
        // 微信登录成功与其它登录一样结束本页
        wxOAuthbdReceive = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a LoginSuccess result acts; any other result leaves this screen open. The
                // broadcast's "response" extra is returned under the same "result" key that the
                // other login paths use.
                if (WXEntryActivity.WxLoginResult.LoginSuccess.equals(intent.getStringExtra("result"))) {
                    Intent back = new Intent();
                    back.putExtra("result", intent.getStringExtra("response"));
                    LoginByPhoneActivity.this.setResult(RESULT_OK, back);
                    finish();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        // The action string must match the one the WeChat entry activity broadcasts, or the
        // receiver never fires.
        intentFilter.addAction("wxOAuth");
        LocalBroadcastManager.getInstance(this).registerReceiver(wxOAuthbdReceive, intentFilter);
        // The button starts disabled; only EditListener turns it on once both fields are long
        // enough.
        loginBtn.setEnabled(false);

        // listener() has already attached the text watchers, so this setText runs EditListener for
        // the phone field: a saved 11-character account enables the get-code link at once.
        UserInfo userInfo = DdPreference.spReadLoginUserInfo(this);
        if(userInfo != null) {
            String username = userInfo.getAccount();
            account.setText(username == null ? "" : username);
        }
    }

    public void findViews() {
        setActivityHeaderTitle("短信快捷登录");
        rightBntGone();
        leftBntGone();
        tvNotReceive = (TextView) findViewById(R.id.tv_not_receive);
        loginBtn = (Button) findViewById(R.id.btn_login_login);
        account = (ClearEditText) findViewById(R.id.et_login_phonenumber);
        cetvVercode = (ClearEditText) findViewById(R.id.cetv_vercode);
        tvGetVerCode = (TextView) findViewById(R.id.tv_getverifycode);
        tvAgreement = (TextView) findViewById(R.id.tv_agreement);
        tvGopwdLogin = (TextView) findViewById(R.id.tv_gopwdlogin);
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the caller: it asks for confirmation, and the positive button
        // calls closeApp instead of finish.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("登录还未完成，您确定退出应用吗？");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                closeApp();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Validates the phone field, then asks the server to send a login code by text (false) or by
     * voice call (true). Only a successful text request starts the countdown.
     */
    public void getVerCode(final boolean isVoiceCode) {
        isVoiceCodeMode = isVoiceCode;
        String vPhone = account.getText().toString().trim();
        // The empty check comes first so that blank input gets its own message instead of the
        // invalid-number one.
        if (TextUtils.isEmpty(vPhone)) {
            Toast.makeText(this, "手机号为空，请输入再试", Toast.LENGTH_SHORT).show();
        } else if (!FormCheck.checkIsMobilePhone(vPhone)) {
            showToast("手机号码不合法！");
        } else {

            RequestParams params = DdHttpClient.getRequestParam(this);
            params.put("account", vPhone);

            showProgresDialog("获取验证码中...");
            // The type value tells the server which delivery to use; loginRequest must later send
            // the matching login type, which isVoiceCodeMode records.
            if (!isVoiceCode) {
                params.put("type", VerCodeTypeEntity.USER_LOGIN);
            } else {
                params.put("type", VerCodeTypeEntity.USER_LOGIN_VOICE);
            }
            DdHttpClient.postBase(this, "user/user/sendVerifyCode.json", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        Log.d("verifycode", response.toString());
                        String code = response.getString("code");
                        // Success for this endpoint is ResultEntity.ErrCode.DATA_SUCCESS; every
                        // other code goes to ExceptionUtil.httpStatus along with the server's msg.
                        if (code.equals(ResultEntity.ErrCode.DATA_SUCCESS)) {
                            // A voice request shows no toast and starts no countdown, so the link
                            // keeps its current state.
                            if (!isVoiceCode) {
                                Toast.makeText(getApplication(), "验证码已发送至您手机，请注意查收", Toast.LENGTH_LONG)
                                    .show();
                                // The link is disabled before the thread starts so that a second
                                // tap cannot start a parallel countdown.
                                tvGetVerCode.setEnabled(false);
                                countDownThread = new CountDownThread();
                                countDownThread.start();
                            }
                        }else{
                            String msg =response.optString("msg");
                            ExceptionUtil.httpStatus(code, msg, LoginByPhoneActivity.this, 1110);
                        }

                    } catch (Exception e) {
                        ExceptionUtil.httpParceDataFailed(e, getApplication());
                        Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
                        hideProgresDialog();
                    } finally {
                        // The finally block hides the progress dialog on every path, including
                        // after a parse exception.
                        hideProgresDialog();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                        JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ExceptionUtil.httpFailed(throwable, getApplication());
                    Log.e(TAG, "Exception: " + Log.getStackTraceString(throwable));
                    hideProgresDialog();
                }
            });
        }
    }


    /**
     * Builds styled text from two HTML fragments: black explanatory text, then a number in orange.
     * The line break comes from the br tag; the literal newline is collapsed to a space by
     * Html.fromHtml.
     */
    public static Spanned getHtmlVoiceText() {
        String textStr1 = "<font color=\"#000000\">" + "我们将以电话形式告知您 <br>" + "验证码，请留意以下来电：\n" + "</font>";
        String textMinu = "<font color=\"#FF9402\">400-0000-0000</font>";
        Spanned explainName = Html.fromHtml(textStr1 + textMinu);
        return explainName;
    }

    public void listener() {
        loginBtn.setOnClickListener(this);
        account.addTextChangedListener(new EditListener(account));
        cetvVercode.addTextChangedListener(new EditListener(cetvVercode));
        // The link stays off until EditListener sees at least 11 characters in the phone field.
        tvGetVerCode.setEnabled(false);
        tvGetVerCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerCode(false);
            }
        });

        tvNotReceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginByPhoneActivity.this);
                // The dialog shows the call-in number kept in preferences; confirming requests a
                // voice code through getVerCode(true).
                final View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_get_voicecode, null);
                TextView tvPhone = (TextView) view.findViewById(R.id.tv_phone);
                tvPhone.setText(DdPreference.spReadSwitchVoicePhone(getApplicationContext()));
                builder.setView(view);
                builder.setPositiveButton("接听", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getVerCode(true);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        tvAgreement.setText(getClickableSpan());
        // A highlight color of 0 is fully transparent, so tapping the agreement link draws no
        // highlight background.
        tvAgreement.setHighlightColor(0);
        // Without LinkMovementMethod the TextView does not send taps to the ClickableSpan.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        tvGopwdLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginByPhoneActivity.this,  LoginByPwdActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings back an existing password-login instance
                // instead of stacking a new one. Starting it for a result routes its login result
                // to onActivityResult.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, REQUEST_CODE_LOGINBYPHONE);
            }
        });
    }

    private SpannableString getClickableSpan() {
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The suffix is appended to the URL exactly as written; the web page reads it to
                // hide its own header.
                String param = "&hide_header=1";
                Intent intent = new Intent(LoginByPhoneActivity.this, WebViewActivity.class);
                intent.putExtra("key_edit_item", "用户协议及隐私条款");
                intent.putExtra("key_webview_url",
                        DdHttpClient.getCompleteH5Url(LoginByPhoneActivity.this, "/rent/common/user_protocol") + param);
                startActivity(intent);
            }
        };

        String csq = "点击「登录」 即表示已阅读并同意《示例出行用户协议及隐私条款》，未注册将自动创建示例出行帐户。";
        SpannableString spanableInfo = new SpannableString(csq);
        // The span runs from the opening 《 through the closing 》. The +1 is needed because
        // setSpan's end is exclusive: with 《 at index 15 and 》 at 27, the span is [15, 28). If
        // either bracket were removed from csq, indexOf would return -1 and setSpan would throw.
        int fstart = csq.indexOf("《");
        int fend = csq.indexOf("》") + 1;
        spanableInfo.setSpan(new Clickable(l), fstart, fend,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }

    /**
     * Wraps a plain click listener as a span that is drawn in the link color with no underline;
     * onClick(View) satisfies both ClickableSpan and View.OnClickListener.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.blue_link));
            ds.setUnderlineText(false);
        }

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored entirely, including the super call.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_BIND) {
                setResult(RESULT_OK);
                finish();
            } else if (requestCode == REQUEST_CODE_LOGINBYPHONE) {
                Intent back = new Intent();
                // With no data Intent, RESULT_OK is still returned, but without the "result"
                // extra.
                if (data != null) {
                    back.putExtra("result", data.getStringExtra("result"));
                }
                setResult(RESULT_OK, back);
                finish();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void leftBtnClick(View srcView) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 登录
     */
    public void loginRequest() {
        // Both values are trimmed, so input made only of spaces counts as empty.
        final String accountStr = account.getText().toString().trim();
        final String cetvVercodeStr = cetvVercode.getText().toString().trim();
        if (TextUtils.isEmpty(accountStr)) {
            Toast.makeText(this, "账号不能为空！", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(cetvVercodeStr)) {
            Toast.makeText(this, "验证码不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            showProgresDialog("正在登录中");
            RequestParams params = DdHttpClient.getRequestParam(this);
            params.put("account", accountStr);
            params.put("code", cetvVercodeStr);
            // Must match the delivery of the code the user actually received, which getVerCode
            // recorded.
            if (isVoiceCodeMode) {
                params.put("type", "voiceLogin");
            } else {
                params.put("type", "login");
            }

            DdHttpClient.postBase(this, "user/kbUser/verifyCodeLogin.json", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        Log.d("user_login", "code: " + response.optString("code"));
                        String code = response.getString("code");
                        // Login success is ResultEntity.ErrCode.SUCCESS, not the DATA_SUCCESS
                        // constant used for sending codes.
                        if (code.equals(ResultEntity.ErrCode.SUCCESS)) {
                            // The "data" object becomes UserInfo, tagged with login type "kb", and
                            // is saved; onCreate later reads it back to prefill the phone field.
                            UserInfo userInfo = JSON.parseObject(response.getString("data"), UserInfo.class);
                            userInfo.setLoginType("kb");
                            DdPreference.spWriteLoginUserInfo(LoginByPhoneActivity.this, userInfo);
                            showToast("登录成功");

                            Intent back = new Intent();
                            // The caller receives the whole response JSON as a string under
                            // "result".
                            back.putExtra("result", response.toString());
                            setResult(RESULT_OK, back);
                            finish();
                        }else{
                            String msg =response.optString("msg");
                            ExceptionUtil.httpStatus(code, msg, LoginByPhoneActivity.this, 1110);
                        }

                    } catch (Exception e) {
                        // A missing "code" or unparseable "data" lands here; the finally block
                        // still hides the progress dialog.
                        ExceptionUtil.httpParceDataFailed(e, getApplicationContext());
                        Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
                    } finally {
                        hideProgresDialog();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                        JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ExceptionUtil.httpFailed(throwable, getApplicationContext());
                    hideProgresDialog();
                    Log.e(TAG, "Exception: " + Log.getStackTraceString(throwable));
                }
            });
        }
    }

    // 监听事件
    @Override
    public void onClick(View v) {
        // listener() attaches this handler only to the login button, so in practice only the first
        // case runs from that setup.
        switch (v.getId()) {
        case R.id.btn_login_login:
            loginRequest();
            break;
        case R.id.tv_login_register:
            Intent register_account = new Intent(this, RegisterAccountActivity.class);
            startActivity(register_account);
            break;

        case R.id.tv_login_forgetpwd:
            Intent forget_password = new Intent(this, ResetPasswordActivity.class);
            startActivity(forget_password);
            break;
        default:
            break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Sends 61 messages, counting 60 down to 0, one per second. At 0 it interrupts itself, so the
     * next sleep throws at once and run returns; the outer while loop therefore runs only once. An
     * interrupt from EditListener or onDestroy ends it at the current or next sleep.
     */
    class CountDownThread extends Thread {
        public void run() {

            while (!this.isInterrupted()) {
                for (int i = 60; i >= 0; i--) {

                    try {
                        // A new Message is built each pass because a Message that has been sent
                        // cannot be sent again.
                        Message msg = new Message();
                        msg.arg1 = i;
                        handler.sendMessage(msg);

                        if (i == 0) {
                            this.interrupt();
                        }
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
                        return;
                    }

                }
            }

        }
    }

    /**
     * One instance watches each field; editView records which field fired, because only
     * phone-field edits change the get-code link.
     */
    private class EditListener implements TextWatcher {
        public EditText editView;

        public EditListener(EditText editView) {
            this.editView = editView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // 输入框字符检测
            String strPhone = account.getText().toString();
            String strVercode = cetvVercode.getText().toString();
            // Only the length is checked here; the mobile-number format is checked in getVerCode.
            // For example, 11 phone characters and 3 code characters leave login disabled, and a
            // fourth code character enables it.
            if (strPhone.length() >= 11) {
                // Only edits to the phone field itself turn the get-code link on or off, and not
                // while a countdown runs.
                if ((editView == account) && (countDownThread == null || !countDownThread.isAlive())) {
                    tvGetVerCode.setEnabled(true);
                }
                if (strVercode.length() >= 4) {
                    loginBtn.setEnabled(true);
                } else {
                    loginBtn.setEnabled(false);
                }
            } else {
                // Shortening the phone field below 11 characters disables both controls; for phone
                // edits it also stops any countdown and restores the initial get-code label.
                loginBtn.setEnabled(false);
                if ((editView == account)) {
                    tvGetVerCode.setEnabled(false);
                    if (countDownThread != null) {
                        countDownThread.interrupt();
                        tvGetVerCode.setText("获取验证码");
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows the JSONObject carried in msg.obj as a toast when what is 0; obj must be a JSONObject,
     * or the cast throws.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                JSONObject response = (JSONObject) msg.obj;
                Toast.makeText(LoginByPhoneActivity.this, response.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Unregisters the local broadcast receiver registered in onCreate and ends a running countdown,
     * so neither outlives the activity.
     */
    @Override
    protected void onDestroy() {
        // 注销广播
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wxOAuthbdReceive);
        if (countDownThread != null) {
            // Interrupting makes the thread's sleep throw, so it stops posting to handler after
            // the activity is gone.
            countDownThread.interrupt();
        }
        super.onDestroy();
    }
}
