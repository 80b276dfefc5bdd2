/*
 * Covers account registration under Robolectric against the local test server, with views looked
 * up fresh for each test. The main test sends an SMS code, enters that code as read back from the
 * server, and registers. It checks that the agreement box is required and that the new user ends
 * up stored as logged in. Another test walks through the local field checks and the server's
 * answer for an existing account. The last test checks that the protocol link opens
 * WebViewActivity with a title and the agreement URL.
 */
package com.luck.rent.passenger;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.luck.rent.passenger.utils.ModelHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, and its agreement link. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAccountActivityTest {
    private RegisterAccountActivity activity;
    private TextView phone, pwd, code;
    /**
     * codeButton requests the SMS code; ensure submits the registration.
     */
    private Button codeButton, ensure;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        activity = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
        phone = activity.findViewById(R.id.register_account_phone);
        pwd = activity.findViewById(R.id.register_account_pwd);
        code = activity.findViewById(R.id.register_account_vercode_edt);
        codeButton = activity.findViewById(R.id.register_account_vercode_btn);
        ensure = activity.findViewById(R.id.register_account_ensure);
    }

    @After
    public void tearDown() throws Exception {
        // Sending a code starts a countdown on the code button, so countdowns are ended after
        // every test.
        TestServer.endCountdowns();
    }

    @Test
    public void registerWithCodeAndAgreementStoresTheUser() throws Exception {
        // The code button stays disabled until a phone number is entered.
        assertFalse(codeButton.isEnabled());
        phone.setText("13900000030");
        assertTrue(codeButton.isEnabled());
        codeButton.performClick();
        // The countdown label appears only after the send succeeds, and the button stays disabled
        // while it runs.
        TestServer.waitFor(() -> codeButton.getText().toString().startsWith("重新获取("));
        assertFalse(codeButton.isEnabled());

        // lastCode reads back the code the server issued for this number; type 0 is the one
        // registration uses here.
        code.setText(TestServer.lastCode("13900000030", 0));
        pwd.setText("abc123");
        assertTrue(ensure.isEnabled());
        ensure.performClick();
        // The submit button is enabled, but without the agreement box checked the click only shows
        // a toast.
        assertEquals("没有同意使用协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) activity.findViewById(R.id.checkagreeBox)).setChecked(true);
        ensure.performClick();
        TestServer.waitFor(activity::isFinishing);
        assertEquals("账号注册成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(ModelHelper.checkLoginStatus(activity));
        // Registration leaves the new account stored as the logged-in user.
        assertEquals("13900000030", ModelHelper.getLoginUser(activity).getAccount());
    }

    @Test
    public void fieldChecksAndAnExistingAccount() throws Exception {
        ((CheckBox) activity.findViewById(R.id.checkagreeBox)).setChecked(true);
        // This number has 11 digits but still fails the local phone check; that toast appears at
        // once, with no server round trip.
        phone.setText("12345678901");
        code.setText("1234");
        pwd.setText("abc123");
        ensure.performClick();
        assertEquals("手机号码不合法！", ShadowToast.getTextOfLatestToast());
        phone.setText("13900000031");
        code.setText("");
        // performClick runs the listener even on a disabled button, so the checks still produce
        // their toasts.
        ensure.performClick();
        assertEquals("验证码为空", ShadowToast.getTextOfLatestToast());
        assertFalse(ensure.isEnabled());
        code.setText("1234");
        pwd.setText("abc12");
        assertFalse(ensure.isEnabled());
        ensure.performClick();
        assertEquals("密码最少为6位数字和字母组合", ShadowToast.getTextOfLatestToast());

        // Registering the number here makes the next submit reach the server, which reports that
        // the account already exists.
        TestServer.register("13900000031", "abc123");
        pwd.setText("abc123");
        ensure.performClick();
        TestServer.waitFor(() -> "账号已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void protocolLinkOpensTheAgreementPage() {
        activity.findViewById(R.id.register_account_protocol).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // KEY_EDIT_ITEM carries the page title and KEY_WEBVIEW_URL the page address, with
        // hide_header=1 in the query.
        assertEquals("注册服务协议", page.getStringExtra(WebViewActivity.KEY_EDIT_ITEM));
        assertEquals("http://127.0.0.1:8089/h5/rent/common/user_protocol?opsrc=haoyun&hide_header=1",
                page.getStringExtra(WebViewActivity.KEY_WEBVIEW_URL));
    }
}
