/*
 * Checks that the update service downloads an APK from a local HTTP server while showing an
 * ongoing download notification, and then leaves no file, notification or started activity behind.
 * The handler sends half the bytes, flushes, records notification 0, and only then sends the rest,
 * so the recorded snapshot is taken during the transfer.
 */
package com.luck.rent.passenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppServiceTest {

    @Test
    public void downloadsWithProgressThenDropsAnApkNotSignedLikeTheApp() throws Exception {
        // The build's resource archive is the file being downloaded, so this test needs that build
        // output to exist.
        byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // This is a one-element array because the handler lambda can only capture effectively
        // final locals; it is how the midway notification gets back to the test.
        Notification[] midway = new Notification[1];
        // Port 0 lets the system pick a free port, and the URL below reads it back through
        // getAddress().getPort().
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk, 0, apk.length / 2);
            exchange.getResponseBody().flush();
            // At this point only half the body has been flushed, so this captures notification id
            // 0 while the download is still running.
            midway[0] = notifications.getNotification(0);
            exchange.getResponseBody().write(apk, apk.length / 2, apk.length - apk.length / 2);
            exchange.close();
        });
        files.start();
        try {
            Intent intent = new Intent().putExtra(UpdateAppService.KEY_APKURL,
                    "http://127.0.0.1:" + files.getAddress().getPort() + "/app.apk");
            // the service's work, check included, is done when its intent has been handled
            Robolectric.buildIntentService(UpdateAppService.class, intent).create().handleIntent();
            // The midway notification must carry the ongoing flag and use the custom download
            // layout.
            assertTrue((midway[0].flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals(R.layout.download_notification_layout, midway[0].contentView.getLayoutId());
            assertEquals(0, notifications.size());
            assertFalse(new File("/sdcard/download/快巴.apk").exists());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // A delay of 0 frees the port at once, and the finally block does this even when an
            // assertion fails.
            files.stop(0);
        }
    }
}
