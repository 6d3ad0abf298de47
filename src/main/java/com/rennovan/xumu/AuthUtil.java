package com.rennovan.xumu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Handles a body code 401 (token expired or unknown): drops the stored token and sends the user
 * to login.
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
}
