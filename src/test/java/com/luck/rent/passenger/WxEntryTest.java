/*
 * Starts the WeChat pay and login/share entry screens with intents whose wx_* extras describe
 * WeChat's answer, and checks what each screen broadcasts and what it tells the local server. Pay
 * results are read from the application's sent broadcasts. Login and share results are caught by a
 * receiver on the local broadcast manager, which keeps them in arrival order. The server is
 * started once per JVM, so its users and orders carry over from one test to the next.
 */
package com.luck.rent.passenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.luck.rent.passenger.utils.ModelHelper;
import com.luck.rent.passenger.wxapi.WXEntryActivity;
import com.luck.rent.passenger.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat pay result and WeChat login and share result, started as WeChat starts them. */
@RunWith(RobolectricTestRunner.class)
public class WxEntryTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty each time and index 0 is
     * this test's first broadcast.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // After the first call, start() does nothing, so accounts and orders from earlier tests
        // stay on the server.
        TestServer.start();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        // Only wxOAuth and wxShare are heard here; wxPayResult is checked through the
        // application's sent broadcasts instead.
        IntentFilter filter = new IntentFilter("wxOAuth");
        filter.addAction("wxShare");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /**
     * wx_type picks the answer (1 login, 2 share, 5 pay), and wx_errStr is always "err", which
     * shows up in the failure toast.
     */
    private static Intent fromWeChat(int type, int errCode) {
        return new Intent().putExtra("wx_type", type).putExtra("wx_errCode", errCode).putExtra("wx_errStr", "err");
    }

    /**
     * This looks only at the newest broadcast of the whole app, so call it right after the pay
     * screen being checked has finished.
     */
    private static String payResult() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("wxPayResult", last.getAction());
        return last.getStringExtra("result");
    }

    @Test
    public void payOkIsConfirmedWithTheServerAndCancelCancelsTheOrder() throws Exception {
        UserInfo user = TestServer.login(RuntimeEnvironment.getApplication(), "13900000060");
        // Order W200 is created as a WeChat payment (payMethod 3). The server never marks an order
        // paid, so the ok answer's confirmation comes back unpaid and the screen reports failure.
        TestServer.post("newOrder/pay.json", "payMethod=3&orderId=W200&userId=" + user.getUserid());
        String extData = "{\"isClose\":\"1\",\"orderId\":\"W200\",\"payMethod\":\"3\"}";

        WXPayEntryActivity ok = Robolectric.buildActivity(WXPayEntryActivity.class,
                fromWeChat(5, 0).putExtra("wx_extData", extData)).setup().get();
        TestServer.waitFor(() -> "订单支付失败！".equals(ShadowToast.getTextOfLatestToast()));
        // Advancing the main-looper clock by one second runs work posted with a delay before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ok.isFinishing());
        assertEquals("fail", payResult());

        WXPayEntryActivity cancel = Robolectric.buildActivity(WXPayEntryActivity.class,
                fromWeChat(5, -2).putExtra("wx_extData", extData)).setup().get();
        TestServer.waitFor(cancel::isFinishing);
        assertEquals("cancel", payResult());
        // A second cancelPay answers 252 because the screen's cancel already moved the order out
        // of awaiting, which proves that cancel reached the server.
        assertEquals("252", TestServer.post("newOrder/cancelPay.json", "orderId=W200&userId=" + user.getUserid()).getString("code"));

        // From here on, requests go to a closed port with no retries. A cancel still broadcasts
        // cancel, and the screen shows the network-error toast.
        TestServer.failRequests();
        WXPayEntryActivity cancelNotSent = Robolectric.buildActivity(WXPayEntryActivity.class,
                fromWeChat(5, -2).putExtra("wx_extData", extData)).setup().get();
        TestServer.waitFor(cancelNotSent::isFinishing);
        assertEquals("cancel", payResult());
        assertEquals("网络异常,请检查你的网络再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatLoginOfABoundIdentityLogsInAndEndsThePhoneLogin() throws Exception {
        // The phone login screen is opened first, so the test can see the WeChat login end it with
        // RESULT_OK and pass on the server's response.
        LoginByPhoneActivity phoneScreen = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(1, 0).putExtra("wx_code", "wx-demo-user")).setup().get();
        TestServer.waitFor(entry::isFinishing);
        assertEquals("loginSuccess", heard.get(0).getStringExtra("result"));
        assertEquals("13800138000", ModelHelper.getLoginUser(entry).getAccount());
        assertEquals("wx", ModelHelper.getLoginUser(entry).getLoginType());
        assertTrue(phoneScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(phoneScreen).getResultCode());
        assertEquals(heard.get(0).getStringExtra("response"), shadowOf(phoneScreen).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void unboundIdentityCancelAndFailBroadcastTheirResults() throws Exception {
        // An unbound code gets code 308 from the server's appOAuth, and the screen answers by
        // broadcasting needBind.
        WXEntryActivity unbound = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(1, 0).putExtra("wx_code", "someone-else")).setup().get();
        // Waiting for this screen to finish before starting the next two keeps heard in the order
        // the screens were started.
        TestServer.waitFor(unbound::isFinishing);
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(1, -2)).setup();
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(1, -4)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest toast comes from the -4 failure and carries errStr from fromWeChat.
        assertEquals("授权失败:err", ShadowToast.getTextOfLatestToast());
        assertEquals("needBind", heard.get(0).getStringExtra("result"));
        assertEquals("authcancel", heard.get(1).getStringExtra("result"));
        assertEquals("authfail", heard.get(2).getStringExtra("result"));
    }

    @Test
    public void shareResultsGoOutOnWxShare() {
        String[] expected = {"success", "cancel", "fail"};
        int[] codes = {0, -2, -3};
        for (int i = 0; i < codes.length; i++) {
            // Share answers finish their screen during setup, without any server call.
            assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(2, codes[i])).setup().get().isFinishing());
        }
        // Local broadcasts are delivered through a handler on the main looper, so heard is read
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < codes.length; i++) {
            assertEquals("wxShare", heard.get(i).getAction());
            assertEquals(expected[i], heard.get(i).getStringExtra("result"));
        }
    }
}
