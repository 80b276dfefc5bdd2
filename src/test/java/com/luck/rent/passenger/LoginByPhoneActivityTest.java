/*
 * Robolectric tests of LoginByPhoneActivity with TestServer started. They cover an SMS code
 * request with its countdown, login that stores the user and finishes with RESULT_OK, and phone
 * and code checks that enable or disable the buttons. They also cover the voice-code path shown
 * when the countdown ends, the agreement link, and the WeChat login result broadcast.
 */
package com.luck.rent.passenger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.luck.rent.passenger.utils.DdPreference;
import com.luck.rent.passenger.utils.ModelHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS-code login, voice code, the agreement page, and the WeChat login ending this screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginByPhoneActivityTest {
    private LoginByPhoneActivity activity;
    /**
     * The phone field, the code field, and the text button that requests a code.
     */
    private TextView phone, code, getCode;
    private Button login;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        activity = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
        phone = activity.findViewById(R.id.et_login_phonenumber);
        code = activity.findViewById(R.id.cetv_vercode);
        getCode = activity.findViewById(R.id.tv_getverifycode);
        login = activity.findViewById(R.id.btn_login_login);
    }

    @After
    public void tearDown() throws Exception {
        TestServer.endCountdowns();
    }

    @Test
    public void smsCodeLoginStoresTheUserAndReturnsOk() throws Exception {
        phone.setText("13900000001");
        // A valid 11-digit number alone is enough to enable the get-code button.
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        TestServer.waitFor(() -> "验证码已发送至您手机，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
        // The label turns into the retry countdown, and the button stays disabled while it runs.
        TestServer.waitFor(() -> getCode.getText().toString().startsWith("重新获取("));
        assertFalse(getCode.isEnabled());

        // Once the issued code is typed in, the login button is enabled.
        code.setText(TestServer.lastCode("13900000001", 5));
        assertTrue(login.isEnabled());
        login.performClick();
        TestServer.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries a "result" string extra.
        assertNotNull(shadowOf(activity).getResultIntent().getStringExtra("result"));
        // The user is saved with a token and with this phone as the account.
        assertTrue(ModelHelper.checkLoginStatus(activity));
        assertEquals("13900000001", ModelHelper.getLoginUser(activity).getAccount());
    }

    @Test
    public void wrongCodeShowsTheServersMessage() throws Exception {
        phone.setText("13900000003");
        // The code is sent without requesting one first, and the server's error text is shown as
        // the toast.
        code.setText("0000");
        login.performClick();
        TestServer.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void phoneChecksAndButtonRules() throws Exception {
        // getVerCode(false) checks the phone before any request: first for empty, then against the
        // pattern.
        activity.getVerCode(false);
        assertEquals("手机号为空，请输入再试", ShadowToast.getTextOfLatestToast());
        // "12345678901" has 11 digits, but its second digit, 2, is outside FormCheck's 3–9.
        phone.setText("12345678901");
        activity.getVerCode(false);
        assertEquals("手机号码不合法！", ShadowToast.getTextOfLatestToast());

        phone.setText("13900000004");
        code.setText("123");
        // Three code characters keep login disabled; four enable it.
        assertFalse(login.isEnabled());
        code.setText("1234");
        assertTrue(login.isEnabled());

        getCode.performClick();
        TestServer.waitFor(() -> getCode.getText().toString().startsWith("重新获取("));
        // Changing the phone to an invalid 10-digit value disables both buttons and resets the
        // countdown label to its initial text.
        phone.setText("1390000000");
        assertFalse(login.isEnabled());
        assertFalse(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());
    }

    @Test
    public void voiceCodeAfterTheCountdownLogsInByVoice() throws Exception {
        // Voice switch on, fetched just now, with the phone number the dialog will show.
        DdPreference.spWriteSwitchSuccess(activity, System.currentTimeMillis() / 1000, true, "400-1234-5678");
        TextView notReceived = activity.findViewById(R.id.tv_not_receive);
        assertEquals(View.GONE, notReceived.getVisibility());
        Message end = new Message();
        end.arg1 = 0;
        // A message with arg1 set to 0 is handled as the end of the countdown.
        activity.handler.handleMessage(end);
        assertEquals("重新获取", getCode.getText().toString());
        // When the countdown ends, the label reads "重新获取" and, with voice on, the not-received
        // link appears.
        assertEquals(View.VISIBLE, notReceived.getVisibility());

        phone.setText("13900000005");
        notReceived.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("400-1234-5678", ((TextView) dialog.findViewById(R.id.tv_phone)).getText().toString());
        // Confirming the dialog requests a voice code for the current phone.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> TestServer.lastCode("13900000005", 6) != null);

        code.setText(TestServer.lastCode("13900000005", 6));
        login.performClick();
        TestServer.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void agreementLinkOpensTheProtocolPage() {
        TextView agreement = activity.findViewById(R.id.tv_agreement);
        Spanned text = (Spanned) agreement.getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        // The first clickable span covers exactly the bracketed agreement title.
        assertEquals("《示例出行用户协议及隐私条款》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(agreement);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("用户协议及隐私条款", page.getStringExtra(WebViewActivity.KEY_EDIT_ITEM));
        // Protocol page URL: the H5 base, the protocol path, opsrc, then hide_header=1 appended
        // with '&'.
        assertEquals("http://127.0.0.1:8089/h5/rent/common/user_protocol?opsrc=haoyun&hide_header=1",
                page.getStringExtra(WebViewActivity.KEY_WEBVIEW_URL));
    }

    @Test
    public void weChatLoginSuccessEndsThisScreenOthersDoNot() throws Exception {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // This screen ignores "needBind" and stays open.
        broadcasts.sendBroadcast(new Intent("wxOAuth").putExtra("result", "needBind"));
        TestServer.waitFor(() -> true);
        assertFalse(activity.isFinishing());
        broadcasts.sendBroadcast(new Intent("wxOAuth").putExtra("result", "loginSuccess").putExtra("response", "{\"code\":\"0\"}"));
        TestServer.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The broadcast's response text is passed back unchanged as the result extra.
        assertEquals("{\"code\":\"0\"}", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
