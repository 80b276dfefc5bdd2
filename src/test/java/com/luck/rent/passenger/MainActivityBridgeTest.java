/*
 * Exercises the JavaScript bridge object that MainActivity registers on its web view under
 * "kuaiba_driverrent", together with the back key and the payment result handler. Tests call
 * bridge methods directly, as page script would. Each test starts the local test server. open()
 * builds the activity, takes the shadow web view and the bridge, and reports a page start for the
 * service's main page, which is the page the bridge treats as the caller. Outcomes are read from
 * the last javascript: URL loaded into the web view, and from toasts, dialogs, started intents and
 * the stored login state. One test moves to a page on another site and checks that update, loc,
 * LoginOut and quitApp all leave no trace.
 */
package com.luck.rent.passenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.luck.rent.passenger.pullToRefresh.PullToRefreshLayout;
import com.luck.rent.passenger.utils.DdHttpClient;
import com.luck.rent.passenger.utils.DdPreference;
import com.luck.rent.passenger.utils.ModelHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import cz.msebera.android.httpclient.Header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Page bridge, back key and pay, through MainActivity as a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBridgeTest {
    /**
     * Built anew by open() in each test that needs the screen.
     */
    private MainActivity main;
    private WebView webView;
    private ShadowWebView web;
    /**
     * Taken from the shadow web view, so tests call bridge methods directly without any JavaScript
     * engine.
     */
    private MainActivity.JsObject js;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /** Opens the screen with the service's main page started in it, the page that calls the bridge. */
    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = main.findViewById(R.id.pullview);
        web = shadowOf(webView);
        js = (MainActivity.JsObject) web.getJavascriptInterface("kuaiba_driverrent");
        // Robolectric loads no pages, so the page start is reported by hand; this URL becomes the
        // page the bridge sees as current.
        web.getWebViewClient().onPageStarted(webView, "http://127.0.0.1:8089/h5/rent?opsrc=haoyun", null);
    }

    @Test
    public void locationGoesToTheCallbackOrNoArgumentsWithoutAFix() throws Exception {
        open();
        // With no location known yet, loc invokes the named callback with no arguments.
        js.loc("onLoc");
        // loc answers asynchronously by loading a javascript: URL, so the test polls the web
        // view's last loaded URL.
        TestServer.waitFor(() -> "javascript:onLoc()".equals(web.getLastLoadedUrl()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        // Sets a last known GPS fix on the shadow LocationManager; the next loc call then passes
        // it as two quoted strings, e.g. '31.25' and '121.5'.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        js.loc("onLoc", 3000, 10);
        TestServer.waitFor(() -> "javascript:onLoc('31.25' , '121.5' )".equals(web.getLastLoadedUrl()));
        js.stopLoc();
    }

    @Test
    public void playGetInfoAndUpdate() throws Exception {
        open();
        js.play("1");
        // soundPool is private, so it is read by reflection to ask its shadow whether play("1")
        // played R.raw.test.
        Field pool = MainActivity.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(main)).wasResourcePlayed(R.raw.test));

        // getInfo must return this exact JSON text, so key order and the version string both
        // matter.
        assertEquals("{\"os\":\"android\",\"type\":\"KuaibaRentPassenger\",\"version\":\"1.0.0\"}", js.getInfo());

        js.update("http://127.0.0.1:8089/app.apk");
        // update starts UpdateAppService with the URL under KEY_APKURL rather than fetching
        // anything in the activity.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(UpdateAppService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/app.apk", service.getStringExtra(UpdateAppService.KEY_APKURL));
    }

    @Test
    public void aPageOfAnotherSiteCannotUpdateLocateLogOutOrQuit() throws Exception {
        // Logging in first lets the final check show that LoginOut from the foreign page did not
        // log off.
        TestServer.login(RuntimeEnvironment.getApplication(), "13900000055");
        open();
        // A new page start on another site replaces the page the bridge compares calls against.
        web.getWebViewClient().onPageStarted(webView, "https://elsewhere.example/page", null);
        webView.loadUrl("https://elsewhere.example/page");
        js.update("https://elsewhere.example/app.apk");
        js.loc("onLoc");
        js.LoginOut();
        js.quitApp();
        // Idling the main looper runs anything the four calls posted, so the assertions below see
        // all of their effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedService());
        // The last loaded URL is still the page itself, so loc loaded no callback.
        assertEquals("https://elsewhere.example/page", web.getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(ModelHelper.checkLoginStatus(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void setPullToRefreshTurnsPullingOffAndOn() {
        open();
        PullToRefreshLayout pull = main.findViewById(R.id.pull_to_refreshlayout);
        // "0" turns pulling off and an empty string turns it back on; pullDown from
        // WebViewActivityTest simulates the drag gesture.
        js.setPullToRefresh("0");
        WebViewActivityTest.pullDown(pull);
        assertFalse(pull.isRefreshing());
        js.setPullToRefresh("");
        WebViewActivityTest.pullDown(pull);
        assertTrue(pull.isRefreshing());
    }

    @Test
    public void quitAppClosesEveryScreen() {
        open();
        js.quitApp();
        assertTrue(main.isFinishing());
        // quitApp both finishes the activity and kills the process, as recorded by ShadowProcess.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void loginOutEndsTheSessionAndLogsOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Logs in by SMS code through DdHttpClient: it asks the server for a code, reads that code
        // back with lastCode, then stores the user parsed from the reply's data field.
        TestServer.post("user/user/sendVerifyCode.json", "account=13900000050&type=5");
        RequestParams params = DdHttpClient.getRequestParam(app);
        params.put("account", "13900000050");
        params.put("type", "login");
        params.put("code", TestServer.lastCode("13900000050", 5));
        DdHttpClient.postBase(app, "user/kbUser/verifyCodeLogin.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DdPreference.spWriteLoginUserInfo(app, com.alibaba.fastjson.JSON.parseObject(response.optString("data"), UserInfo.class));
            }
        });
        // postBase completes off the main thread, so the test polls until the login is stored.
        TestServer.waitFor(() -> ModelHelper.checkLoginStatus(app));
        // Keeps the uid and token so they can be replayed after the log-out.
        UserInfo user = ModelHelper.getLoginUser(app);
        open();
        js.LoginOut();
        TestServer.waitFor(() -> "您已退出账户".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ModelHelper.checkLoginStatus(main));
        assertTrue(new PersistentCookieStore(main).getCookies().isEmpty());
        // An auto-login with the old uid and token is expected to get code "304" once LoginOut has
        // run.
        assertEquals("304", TestServer.post("user/kbUser/autoLogin.json",
                "uid=" + user.getUid() + "&oAuthType=kb&token=" + user.getToken()).getString("code"));
    }

    @Test
    public void autoLoginByTokenOrByTheLoginScreen() throws Exception {
        TestServer.login(RuntimeEnvironment.getApplication(), "13900000051");
        open();
        // With a stored login, autoLogin asks the server and hands the whole reply JSON,
        // containing code "0", to the named callback.
        js.autoLogin("onLogin");
        TestServer.waitFor(() -> web.getLastLoadedUrl().startsWith("javascript:onLogin('{"));
        assertTrue(web.getLastLoadedUrl().contains("\"code\":\"0\""));
        assertEquals("kb", ModelHelper.getLoginUser(main).getLoginType());

        // After logOff, autoLogin opens the phone login screen with request code 1110 instead, and
        // passes that screen's "result" extra to the callback on RESULT_OK.
        ModelHelper.logOff(main);
        js.autoLogin("onLogin");
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginByPhoneActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1110, login.requestCode);
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("result", "done"));
        assertEquals("javascript:onLogin('done')", web.getLastLoadedUrl());
    }

    @Test
    public void backKeyOnMainPageTwiceQuitsInHistoryGoesBackElseQuits() {
        open();
        // "0" marks a non-main page, where back walks the web history.
        js.isMainPage("0");
        web.pushEntryToHistory("http://127.0.0.1:8089/h5/rent?opsrc=haoyun");
        web.pushEntryToHistory("http://127.0.0.1:8089/h5/rent/trip");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        // After goBack, the activity calls KBRent.onBack with the URL of the entry now current.
        assertEquals("javascript:KBRent.onBack('http://127.0.0.1:8089/h5/rent?opsrc=haoyun')", web.getLastLoadedUrl());

        web.setCanGoBack(false);
        // On a non-main page with no history, back shows the press-again toast instead of
        // finishing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次，退出程序", ShadowToast.getTextOfLatestToast());

        // The padded " 1 " still counts as the main page, as the asserts below show.
        js.isMainPage(" 1 ");
        web.setCanGoBack(true);
        ShadowToast.reset();
        // Resetting lastPressTime to 0 puts the first press far outside the double-press window,
        // so it only shows the toast.
        main.lastPressTime = 0;
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次，退出程序", ShadowToast.getTextOfLatestToast());
        // goBack is still counted once: on the main page back ignores history even when canGoBack
        // is true.
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second press right after the first finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aliPayCancelledByTheUserCancelsTheOrder() throws Exception {
        UserInfo user = TestServer.login(RuntimeEnvironment.getApplication(), "13900000052");
        open();
        js.aliPay("A100");
        // In the test host, aliPay ends on the cancel path: a DbPostDialog shows its cancelling
        // message and closes when the cancel request returns.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DbPostDialog
                && "取消支付中...".equals(((DbPostDialog) ShadowDialog.getLatestDialog()).messageTxt.getText().toString()));
        TestServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A repeated cancel for the same order is expected to get code "252".
        assertEquals("252", TestServer.post("newOrder/cancelPay.json",
                "isClose=1&orderId=A100&userId=" + user.getUserid()).getString("code"));
    }

    @Test
    public void wxPayWithoutWeChatShowsItsErrorAndUnknownUserTheServersDesc() throws Exception {
        TestServer.login(RuntimeEnvironment.getApplication(), "13900000053");
        open();
        js.wxPay("W100");
        // No payment app is installed under Robolectric, so wxPay ends in its own error toast.
        TestServer.waitFor(() -> "调用微信支付异常，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));

        UserInfo stranger = ModelHelper.getLoginUser(main);
        // Storing an unknown userid makes the server reject the next payment; the toast shows the
        // server's description.
        stranger.setUserid("nobody");
        DdPreference.spWriteLoginUserInfo(main, stranger);
        js.aliPay("A101");
        TestServer.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void payHandlerResultCodes() throws Exception {
        TestServer.login(RuntimeEnvironment.getApplication(), "13900000054");
        open();
        // PayHandler is a private inner class, so it is built by reflection, with the activity as
        // the outer instance.
        Constructor<?> make = Class.forName(MainActivity.class.getName() + "$PayHandler").getDeclaredConstructor(MainActivity.class);
        make.setAccessible(true);
        Handler payHandler = (Handler) make.newInstance(main);
        // Each row holds a resultStatus, the expected toast or null, and the expected dialog
        // message or null. The last three statuses also send a cancel request shown in a dialog,
        // and 6001 shows no toast.
        String[][] cases = {
                {"9000", "订单支付成功", null},
                {"8000", "支付结果确认中", null},
                {"4000", "支付失败:", null},
                {"6002", "网络异常，请检查网络后重试！", "取消支付中..."},
                {"6001", null, "取消支付中..."},
                {"5000", "调用支付异常，请稍后重试！", "取消支付中..."}};
        for (String[] c : cases) {
            ShadowToast.reset();
            ShadowDialog.reset();
            // The handler takes what 1 with a result string in the
            // resultStatus={...};result={};memo={} form.
            payHandler.handleMessage(Message.obtain(null, 1, "resultStatus={" + c[0] + "};result={};memo={}"));
            // The status is used as the assertion message, so a failing row names itself.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            DbPostDialog dialog = (DbPostDialog) ShadowDialog.getLatestDialog();
            assertEquals(c[0], c[2], dialog == null ? null : dialog.messageTxt.getText().toString());
            if (dialog != null) {
                // the cancel request ends the dialog
                TestServer.waitFor(() -> !dialog.isShowing());
            }
        }
    }
}
