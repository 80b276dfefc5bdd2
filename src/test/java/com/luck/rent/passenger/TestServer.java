package com.luck.rent.passenger;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rentserver.RentServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server replacement, started once in this JVM on the port the app's settings name. */
final class TestServer {
    private static RentServer server;
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    static synchronized void start() throws Exception {
        if (server == null) {
            server = new RentServer(8089, "stubs/server/wx-bindings.properties",
                    new PrintStream(console, true, "UTF-8"));
            server.start();
        }
    }

    /** The last code the server's console shows as sent to that number for that purpose. */
    static String lastCode(String account, int type) {
        Matcher m = Pattern.compile("verify code " + account + " type " + type + ": (\\d+)")
                .matcher(new String(console.toByteArray(), StandardCharsets.UTF_8));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** Runs the main looper until the condition holds (answers of the real server arrive there). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
