/*
 * Robolectric tests of app start. They cover the welcome screen's delay before it opens
 * MainActivity, and MainActivity sending a logged-out user to LoginByPhoneActivity while loading
 * nothing until that result arrives. They also cover the page loaded for a logged-in user, with or
 * without a push parameter.
 */
package com.luck.rent.passenger;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.loopj.android.http.PersistentCookieStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start, the login gate and the main page. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Expected main page URL: the H5 base, then "rent", then the opsrc query that getCompleteH5Url
     * appends.
     */
    static final String MAIN_PAGE = "http://127.0.0.1:8089/h5/rent?opsrc=haoyun";

    @Test
    public void welcomeShowsItsImageForTwoSecondsThenMain() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNotNull(((ImageView) welcome.findViewById(R.id.imv_wel_image)).getDrawable());
        long shown = System.currentTimeMillis();
        TestServer.waitFor(welcome::isFinishing);
        // 1900 ms rather than 2000 leaves 100 ms of slack around the two-second delay.
        assertTrue(System.currentTimeMillis() - shown >= 1900);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutLoginMainAsksForLoginThenSyncsCookiesAndLoadsMainPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginByPhoneActivity.class.getName(), login.intent.getComponent().getClassName());
        // Until login returns, the WebView has loaded no URL.
        assertNull(shadowOf(main.<android.webkit.WebView>findViewById(R.id.pullview)).getLastLoadedUrl());

        BasicClientCookie cookie = new BasicClientCookie("SESSIONID", "s1");
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/");
        // The cookie is saved through a PersistentCookieStore on the activity's context, the same
        // store type in which DdHttpClient keeps login cookies.
        new PersistentCookieStore(main).addCookie(cookie);
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        // After RESULT_OK, the cookie must appear in the WebView CookieManager for the main page
        // URL, and the main page must be loaded.
        assertTrue(CookieManager.getInstance().getCookie(MAIN_PAGE).contains("SESSIONID=s1"));
        assertEquals(MAIN_PAGE, shadowOf(main.<android.webkit.WebView>findViewById(R.id.pullview)).getLastLoadedUrl());
    }

    @Test
    public void loggedInMainLoadsMainPageOrThePushPage() throws Exception {
        TestServer.start();
        TestServer.login(RuntimeEnvironment.getApplication(), "13900000002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a stored login, no activity is started at all.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(MAIN_PAGE, shadowOf(main.<android.webkit.WebView>findViewById(R.id.pullview)).getLastLoadedUrl());

        Intent push = new Intent(main, MainActivity.class).putExtra("pushParams", "orderId=9");
        MainActivity pushed = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        // The pushParams value goes into the URL unchanged, after opsrc and an '&', on the
        // pushredirect path.
        assertEquals("http://127.0.0.1:8089/h5/rent/pushredirect?opsrc=haoyun&orderId=9",
                shadowOf(pushed.<android.webkit.WebView>findViewById(R.id.pullview)).getLastLoadedUrl());
    }
}
