/*
 * Robolectric tests of ExceptionUtil. They check how httpStatus reacts to server codes with a
 * toast, a logoff or a re-login, and which toast httpFailed and httpParceDataFailed show for each
 * kind of failure.
 */
package com.luck.rent.passenger;

import android.app.Activity;

import com.luck.rent.passenger.utils.DdPreference;
import com.luck.rent.passenger.utils.ExceptionUtil;
import com.luck.rent.passenger.utils.ModelHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.SocketException;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Server answers: the code branches and transport failures every request goes through. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionUtilTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Checks that the login screen was started for a result with the given request code, which is
     * the code passed to httpStatus.
     */
    private void assertLoginScreenAsked(int requestCode) {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginByPhoneActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(requestCode, login.requestCode);
    }

    @Test
    public void messagesAndLogOff() throws Exception {
        // 105 shows a fixed message and ignores the server's text "x".
        ExceptionUtil.httpStatus("105", "x", activity, 1110);
        assertEquals("服务异常，请稍后再试", ShadowToast.getTextOfLatestToast());
        // 312 shows the server's message unchanged.
        ExceptionUtil.httpStatus("312", "验证码错误", activity, 1110);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        TestServer.login(activity, "13900000070");
        // 108 logs off, clearing the token and keeping the account, and asks for login with the
        // caller's request code 1110.
        ExceptionUtil.httpStatus("108", "x", activity, 1110);
        assertFalse(ModelHelper.checkLoginStatus(activity));
        assertEquals("13900000070", ModelHelper.getLoginUser(activity).getAccount());
        assertLoginScreenAsked(1110);
    }

    @Test
    public void expiredSessionReLogsInByTokenElseAsksForLogin() throws Exception {
        UserInfo user = TestServer.login(activity, "13900000071");
        String[] result = new String[1];
        // With a valid token, 304 logs in again by token and hands the server's answer to the
        // callback; no screen opens.
        ExceptionUtil.httpStatus("304", "x", activity, 111, retVal -> result[0] = retVal);
        TestServer.waitFor(() -> result[0] != null);
        assertTrue(result[0].contains("\"code\":\"0\""));
        // Logging in again by token stores the user with login type "kb".
        assertEquals("kb", ModelHelper.getLoginUser(activity).getLoginType());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a stale token the token re-login fails, which ends in logoff and the login screen
        // with code 111.
        user.setToken("stale");
        DdPreference.spWriteLoginUserInfo(activity, user);
        ExceptionUtil.httpStatus("304", "x", activity, 111);
        TestServer.waitFor(() -> !ModelHelper.checkLoginStatus(activity));
        assertLoginScreenAsked(111);
    }

    @Test
    public void transportFailuresAndBadData() {
        // Each transport failure type maps to its own toast; any other IOException falls back to
        // the generic service message.
        ExceptionUtil.httpFailed(new ConnectTimeoutException(), activity);
        assertEquals("服务器繁忙,请稍候再试", ShadowToast.getTextOfLatestToast());
        ExceptionUtil.httpFailed(new SocketException(), activity);
        assertEquals("网络异常,请检查你的网络再试", ShadowToast.getTextOfLatestToast());
        ExceptionUtil.httpFailed(new IOException(), activity);
        assertEquals("服务异常，请稍后再试", ShadowToast.getTextOfLatestToast());
        // A parse failure gets the data-error toast.
        ExceptionUtil.httpParceDataFailed(new IllegalStateException(), activity);
        assertEquals("数据异常。", ShadowToast.getTextOfLatestToast());
    }
}
