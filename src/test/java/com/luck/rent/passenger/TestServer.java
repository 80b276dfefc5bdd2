package com.luck.rent.passenger;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.luck.rent.passenger.utils.DdHttpClient;
import com.luck.rent.passenger.utils.DdPreference;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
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

    /** Sends the app's further requests in this test to a closed port, once each, as if the network were down. */
    static void failRequests() throws Exception {
        Field base = DdHttpClient.class.getDeclaredField("urlApiBase");
        base.setAccessible(true);
        base.set(null, "http://127.0.0.1:1/");
        Field client = DdHttpClient.class.getDeclaredField("client");
        client.setAccessible(true);
        ((AsyncHttpClient) client.get(null)).setMaxRetriesAndTimeout(0, 0);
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

    /** Posts a form to the server as another client would, and gives its JSON answer. */
    static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8089/" + path).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Logs the account in on the server by SMS code and stores it as the app's login user. */
    static UserInfo login(Context context, String account) throws Exception {
        post("user/user/sendVerifyCode.json", "account=" + account + "&type=5");
        JSONObject answer = post("user/kbUser/verifyCodeLogin.json",
                "account=" + account + "&type=login&code=" + lastCode(account, 5));
        UserInfo user = answer.getObject("data", UserInfo.class);
        user.setLoginType("kb");
        DdPreference.spWriteLoginUserInfo(context, user);
        return user;
    }

    /** Registers the account on the server with the password hash worked out here. */
    static void register(String account, String password) throws Exception {
        post("user/user/sendVerifyCode.json", "account=" + account + "&type=0");
        post("user/kbUser/userRegister.json", "account=" + account + "&code=" + lastCode(account, 0)
                + "&password=" + hex(hex(password) + "dadabus"));
    }

    static String hex(String text) throws Exception {
        return String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Ends the screens' countdown threads, which would otherwise post into the next test's main
     * looper for a minute; each is interrupted until it ends.
     */
    static void endCountdowns() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith("com.luck.rent.passenger.") && frame.getMethodName().equals("run")) {
                    while (thread.isAlive()) {
                        thread.interrupt();
                        thread.join(5);
                    }
                    break;
                }
            }
        }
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
