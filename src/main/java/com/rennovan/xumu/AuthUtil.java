package com.rennovan.xumu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Handles a body code 401 (token expired or unknown): drops the stored token and sends the user
 * to login. Also sends the account screens' JSON POSTs, with the login token where they need one.
 */
public final class AuthUtil {

    private AuthUtil() {}

    public static void checkTokenExpiry(Context context, int code, String msg) {
        if (code != 401 || context == null) return;
        context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE)
                .edit().remove("token").apply();
        Toast.makeText(context, msg == null || msg.isEmpty() ? "登录已过期，请重新登录" : msg,
                Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(context, LoginActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * POSTs a JSON body, with the token as Bearer login when it is not null, and returns the JSON
     * answer. Runs on a worker thread.
     */
    static JSONObject postJson(String url, String token, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String l;
            while((l=br.readLine())!=null)sb.append(l);
            br.close();
            return new JSONObject(sb.toString());
        } finally {
            conn.disconnect();
        }
    }
}
