package com.rennovan.xumu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Starts the server replacement for each test and helps wait for the app's background calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // A new app process starts without the AdManager singleton; an earlier test's one would
        // keep that test's context.
        java.lang.reflect.Field f = AdManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences data() {
        return context().getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
    }

    /** Runs the main looper (and its delayed posts) until cond holds; fails after 20 s. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs r with System.exit refused; gives the status it tried to exit with, or -1. */
    protected static int exitStatusOf(Runnable r) {
        SecurityManager previous = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkPermission(Permission p, Object c) {}
            @Override public void checkExit(int s) { status[0] = s; throw new SecurityException("exit refused"); }
        });
        try {
            r.run();
        } catch (SecurityException refused) { // the exit
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    /** Sends one JSON request to the server replacement, as a second device would. */
    protected static JSONObject call(String method, String url, String token, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers an account on the server (promoterCode may be null) and returns the answer's data. */
    protected static JSONObject register(String phone, String password, String promoterCode) throws Exception {
        JSONObject body = new JSONObject().put("phone", phone).put("password", password).put("deviceId", "TESTDEVICE");
        if (promoterCode != null) body.put("promoterCode", promoterCode);
        return call("POST", "https://app-server.example/api/user/register", null, body).getJSONObject("data");
    }

    /** Registers an account and stores its token and user id as the login screen does. */
    protected static String loginAs(String phone) throws Exception {
        return loginAs(phone, null);
    }

    /** As loginAs(phone), registering with promoterCode (may be null). */
    protected static String loginAs(String phone, String promoterCode) throws Exception {
        JSONObject d = register(phone, "secret123", promoterCode);
        String token = d.getString("token");
        data().edit().putString("token", token)
                .putString("user_id", String.valueOf(d.getJSONObject("user").getInt("id"))).commit();
        return token;
    }
}
