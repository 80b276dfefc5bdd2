/*
 * Drives WebViewActivity under Robolectric and checks several things: the title and first URL, and
 * a pull-to-refresh that reloads the URL the client was last asked to follow. It also checks the
 * error view and its retry button, that JavaScript bridge calls do nothing until a page from the
 * local server has started, and that tel: links ask before calling. The helpers fake a finger drag
 * and the end of the refresh spinner's animation, which the host never draws.
 */
package com.luck.rent.passenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.luck.rent.passenger.pullToRefresh.PullToRefreshLayout;
import com.luck.rent.passenger.utils.DdPreference;
import com.luck.rent.passenger.utils.ModelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web page screen. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Both extras are always put, even when url is null; the last check of the first test relies
     * on that to reach the default page.
     */
    private static WebViewActivity open(String title, String url) {
        Intent intent = new Intent().putExtra(WebViewActivity.KEY_EDIT_ITEM, title).putExtra(WebViewActivity.KEY_WEBVIEW_URL, url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** A finger drags the page down by the given distance. */
    static void pullDown(View layout) {
        // All events share the down time t. The drag starts at y=50, and moves go from 60 to 630
        // in steps of 30 (20 events, each with event time t+y), then the finger is lifted at 650.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 650; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
    }

    /**
     * The spinner tells the listener once its animation has run as drawn, which the host does not
     * draw: hand on to the listener as that animation's end would.
     */
    static void spinnerDone(PullToRefreshLayout layout) throws Exception {
        // This reads SwipeRefreshLayout's private listener by reflection, so it depends on the
        // support library keeping the field name mListener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void showsTitleLoadsTheUrlAndPullReloadsIt() throws Exception {
        WebViewActivity activity = open("行程", "http://127.0.0.1:8089/h5/rent/trip");
        assertEquals("行程", activity.getActivityHeaderTitle());
        ShadowWebView web = shadowOf(activity.<WebView>findViewById(R.id.pullview));
        assertEquals("http://127.0.0.1:8089/h5/rent/trip", web.getLastLoadedUrl());

        WebView webView = activity.findViewById(R.id.pullview);
        PullToRefreshLayout pull = activity.findViewById(R.id.pull_to_refreshlayout);
        // Following /next records it as the page to reload. about:blank is then loaded directly,
        // so the check below shows that the reload uses the followed URL rather than the last
        // loaded one.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:8089/h5/rent/next");
        webView.loadUrl("about:blank");
        pullDown(pull);
        // The drag alone sets the refreshing state; the reload happens only when spinnerDone hands
        // on to the listener.
        assertTrue(pull.isRefreshing());
        spinnerDone(pull);
        assertEquals("http://127.0.0.1:8089/h5/rent/next", web.getLastLoadedUrl());
        // A finished page load is what ends the refreshing state.
        web.getWebViewClient().onPageFinished(webView, "http://127.0.0.1:8089/h5/rent/next");
        assertFalse(pull.isRefreshing());

        // Opening with a null URL loads the default page on the local server.
        assertEquals("http://127.0.0.1:8089/h5/rent/", shadowOf(open("首页", null).<WebView>findViewById(R.id.pullview)).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsErrorViewWhoseButtonRetries() {
        WebViewActivity activity = open("行程", "http://127.0.0.1:8089/h5/rent/trip");
        WebView webView = activity.findViewById(R.id.pullview);
        // The error is reported for /fail, and idling runs the main-looper work that swaps in the
        // error view.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "无法连接", "http://127.0.0.1:8089/h5/rent/fail");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, webView.getVisibility());
        Button retry = null;
        // The retry button is found by its text among the window's touchables. If none matches,
        // retry stays null and performClick throws.
        for (View v : activity.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && "点击重试".equals(((Button) v).getText().toString())) {
                retry = (Button) v;
            }
        }
        retry.performClick();
        assertEquals(View.VISIBLE, webView.getVisibility());
        // Retry reloads the URL that failed, not the /trip URL the screen opened with.
        assertEquals("http://127.0.0.1:8089/h5/rent/fail", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onlyTheServicesOwnPagesMayLocateLogInOrOutOrQuit() {
        WebViewActivity activity = open("行程", "https://elsewhere.example/page");
        WebView webView = activity.findViewById(R.id.pullview);
        ShadowWebView web = shadowOf(webView);
        WebViewActivity.JsObject js = (WebViewActivity.JsObject) web.getJavascriptInterface("kuaiba_driverrent");
        // The bridge's decisions follow the page the client last saw start, so this makes a
        // foreign page the current one.
        web.getWebViewClient().onPageStarted(webView, "https://elsewhere.example/page", null);
        js.loc("onLoc");
        js.autoLogin("onLogin");
        js.quitApp();
        shadowOf(Looper.getMainLooper()).idle();
        // None of loc, autoLogin or quitApp loaded a URL, started an activity for a result or
        // finished the screen.
        assertEquals("https://elsewhere.example/page", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());

        // A stored user with a token counts as logged in, so the effect of LoginOut can be seen.
        UserInfo user = new UserInfo();
        user.setToken("t1");
        DdPreference.spWriteLoginUserInfo(activity, user);
        js.LoginOut();
        // From the foreign page, LoginOut leaves the login in place.
        assertTrue(ModelHelper.checkLoginStatus(activity));
        // Once a page of the local server has started, the same LoginOut call clears the login.
        web.getWebViewClient().onPageStarted(webView, "http://127.0.0.1:8089/h5/rent/trip", null);
        js.LoginOut();
        assertFalse(ModelHelper.checkLoginStatus(activity));
    }

    @Test
    public void telLinkAsksThenCalls() {
        WebViewActivity activity = open("行程", "http://127.0.0.1:8089/h5/rent/trip");
        WebView webView = activity.findViewById(R.id.pullview);
        // Returning true keeps the WebView from loading tel:. A dialog shows the number first, and
        // no call has started yet.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:4000000000"));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("4000000000", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Only pressing the positive button starts an ACTION_CALL with the same tel: URI.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getData().toString());
    }
}
