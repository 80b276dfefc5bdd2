/*
 * Robolectric tests of DbApplication with TestServer started. They cover the background and
 * foreground calls into the page's KBRent object, the timed refresh and voice-switch requests on
 * return to the foreground, and how the switch handler parses switch_voice_code. Times are
 * compared in seconds, the unit DdPreference stores.
 */
package com.luck.rent.passenger;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.luck.rent.passenger.utils.DdPreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background and foreground, with DbApplication's refresh timing and voice-switch parsing. */
@RunWith(RobolectricTestRunner.class)
public class DbApplicationTest {
    private DbApplication app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = (DbApplication) RuntimeEnvironment.getApplication();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void leavingAndComingBackTellsThePageAndRefreshesBaseData() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.pullview);
        // With an empty process list, stopping the only activity is expected to make the page
        // receive onEnterBackground.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:KBRent.onEnterBackground('')", shadowOf(webView).getLastLoadedUrl());

        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:KBRent.onEnterForeground('')", shadowOf(webView).getLastLoadedUrl());
        // These are the values the test server's answers bring back: voice switch on, an interval
        // of 3600, and the phone checked next.
        TestServer.waitFor(() -> DdPreference.spReadSwitchVoiceCode(app) && DdPreference.spReadSwitchInterVal(app) == 3600);
        assertEquals("400-0000-0000", DdPreference.spReadSwitchVoicePhone(app));
        assertTrue(now() - DdPreference.spReadRefreshTime(app) < 5);
        assertTrue(now() - DdPreference.spReadSwitchInsertTime(app) < 5);
    }

    @Test
    public void eachCallRunsOnlyOnceItsPeriodHasPassed() throws Exception {
        // 599 s since the last refresh is one short of the 600 s that the second half shows is
        // enough for a new refresh.
        long notYet = now() - 599;
        DdPreference.spWriteRefreshTime(app, notYet);
        app.doBackToForeground();
        TestServer.waitFor(() -> DdPreference.spReadSwitchVoiceCode(app));
        // Extra looper time and a real-time sleep give any refresh call time to land before the
        // stored time is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(notYet, DdPreference.spReadRefreshTime(app));

        // A switch fetched 10 s ago with a 60 s interval is not due yet; its voice flag is set to
        // false so that any new fetch would show.
        DdPreference.spWriteSwitchSuccess(app, now() - 10, false, "1");
        DdPreference.spWriteSwitchInterVal(app, 60);
        DdPreference.spWriteRefreshTime(app, now() - 600);
        app.doBackToForeground();
        TestServer.waitFor(() -> DdPreference.spReadRefreshTime(app) >= now() - 5);
        // The refresh answer rewrites the switch interval to 3600.
        assertEquals(3600, DdPreference.spReadSwitchInterVal(app));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Still false: only 10 s of the 60 s interval had passed, so no switch request was made.
        assertFalse(DdPreference.spReadSwitchVoiceCode(app));
    }

    @Test
    public void voiceSwitchIsOnOnlyForTrueAndNeedsThePhonePart() throws Exception {
        // Surrounding spaces are trimmed, so " true|400-1 " turns voice on with phone "400-1".
        app.switchHandler.onSuccess(200, null, new JSONObject("{\"code\":\"0\",\"data\":{\"switch_voice_code\":\" true|400-1 \"}}"));
        assertTrue(DdPreference.spReadSwitchVoiceCode(app));
        assertEquals("400-1", DdPreference.spReadSwitchVoicePhone(app));
        app.switchHandler.onSuccess(200, null, new JSONObject("{\"code\":\"0\",\"data\":{\"switch_voice_code\":\"TRUE|400-2\"}}"));
        // Only lowercase true counts, but the phone part is still stored.
        assertFalse(DdPreference.spReadSwitchVoiceCode(app));
        assertEquals("400-2", DdPreference.spReadSwitchVoicePhone(app));
        app.switchHandler.onSuccess(200, null, new JSONObject("{\"code\":\"0\",\"data\":{\"switch_voice_code\":\"true\"}}"));
        // Without the '|' and phone part, voice stays off.
        assertFalse(DdPreference.spReadSwitchVoiceCode(app));
        app.switchHandler.onSuccess(200, null, new JSONObject("{\"code\":\"105\",\"data\":{\"switch_voice_code\":\"true|400-3\"}}"));
        // A code other than "0" writes nothing, so the phone is still the one from "TRUE|400-2".
        assertEquals("400-2", DdPreference.spReadSwitchVoicePhone(app));
    }
}
