/*
 * Decides at launch whether to show a privacy consent dialog or go straight on, then routes by
 * login state. The consent flag lives in its own preference file, while the token and the last
 * recorded crash text come from "qqhk_data". With consent stored, a non-empty token leads to
 * MainActivity and a missing token opens LoginActivity for a result. A successful login also
 * reaches MainActivity; refusing consent, or any other login result, closes every activity in the
 * task and ends the process. In debuggable builds a saved crash message is shown once before any
 * of this.
 */
package com.rennovan.xumu;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    private static final String PREF_NAME = "qqhk_privacy";
    private static final String KEY_AGREED = "privacy_agreed";
    /**
     * Set only by navigateToMain; both navigate methods return early once it is true.
     */
    private boolean navigated = false; // Prevent double navigation

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Show crash dialog from last session (debug mode only)
        showLastCrashDialog();

        // Consent is kept in a separate file from the token, so clearing the login data does not
        // bring the dialog back.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        boolean agreed = prefs.getBoolean(KEY_AGREED, false);

        if (agreed) {
            navigateByLoginState();
        } else {
            // First launch or not agreed yet -> show privacy dialog
            showPrivacyDialog();
        }
    }

    /**
     * Removes the saved crash text before showing it, so each recorded crash is shown at most
     * once; non-debuggable builds leave the entry untouched. Any Throwable is swallowed so a
     * failure here never blocks startup.
     */
    private void showLastCrashDialog() {
        try {
            SharedPreferences ps = getSharedPreferences("qqhk_data", MODE_PRIVATE);
            String crash = ps.getString("last_crash", "");
            boolean isDebuggable = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (isDebuggable && !crash.isEmpty()) {
                // Show in debug build only
                ps.edit().remove("last_crash").apply();
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle("⚠️ 崩溃诊断信息");
                b.setMessage("上次启动发生崩溃，请截图此弹窗发给开发者：\n\n" + crash);
                b.setPositiveButton("知道了", null);
                b.setCancelable(true);
                b.show();
            }
        } catch (Throwable ignored) {}
    }

    private void showPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("隐私政策提示");
        // Not cancelable, so back or an outside touch cannot dismiss it; the user must press one
        // of the three buttons.
        builder.setCancelable(false);

        TextView tv = new TextView(this);
        tv.setText("欢迎使用「乾乾畜牧」！\n\n" +
                "我们非常重视您的隐私。在使用本应用前，请仔细阅读并理解我们的《隐私政策》。\n\n" +
                "我们将收集以下必要信息以提供服务：\n" +
                "• 手机号和密码（用于账户注册和登录）\n" +
                "• 设备标识符（用于账户安全与防刷）\n\n" +
                "我们不会收集与提供服务无关的信息（如通讯录、通话记录、地理位置等）。\n" +
                "点击「同意」即表示您已阅读并同意《隐私政策》的全部条款。");
        tv.setPadding(40, 20, 40, 20);
        tv.setTextSize(14);
        tv.setLineSpacing(6, 1);

        builder.setView(tv);

        builder.setPositiveButton("同意", (dialog, which) -> {
            // apply() writes in the background and navigation goes ahead at once; from the next
            // launch on, onCreate skips this dialog.
            getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                    .edit().putBoolean(KEY_AGREED, true).apply();
            navigateByLoginState();
        });

        builder.setNegativeButton("拒绝", (dialog, which) -> {
            finishAffinity();
            // finishAffinity alone would only close the activities; System.exit also ends the
            // process.
            System.exit(0);
        });

        builder.setNeutralButton("查看隐私政策", (dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent(this, PrivacyActivity.class);
            startActivity(intent);
            // After going back, re-show the dialog
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                showPrivacyDialog();
            }, 500);
        });

        builder.show();
    }

    // Check login state and navigate accordingly
    private void navigateByLoginState() {
        SharedPreferences ps = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        // Any non-empty token counts as logged in; it is not checked against the server here.
        String token = ps.getString("token", "");
        if (!token.isEmpty()) {
            navigateToMain();
        } else {
            // Not logged in -> go to LoginActivity
            navigateToLogin();
        }
    }

    private void navigateToLogin() {
        if (navigated) return;
        Intent intent = new Intent(this, LoginActivity.class);
        // Request code 100 is the one onActivityResult matches.
        startActivityForResult(intent, 100);
    }

    private void navigateToMain() {
        if (navigated) return;
        navigated = true;
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish() drops the splash screen so back from MainActivity does not return here.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // Login successful -> go to MainActivity
                navigateToMain();
            } else {
                // Login cancelled or failed -> exit
                finishAffinity();
                System.exit(0);
            }
        }
    }
}
