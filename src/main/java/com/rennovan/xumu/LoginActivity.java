/*
 * Shows one screen that switches between phone/password login and registration. On success it
 * stores the returned token and user id in SharedPreferences, then finishes with RESULT_OK. Button
 * handlers check the privacy checkbox and that both fields are non-empty. doLogin or doRegister
 * then disables the button and sends a JSON POST on a new background Thread using
 * HttpURLConnection. A response with code 0 and a data object counts as success; every other
 * outcome posts a toast back through runOnUiThread and re-enables the button. Registration also
 * sends a stored device id and an optional promoter code.
 */
package com.rennovan.xumu;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 独立登录注册页面
 * 登录或注册成功后 RESULT_OK 返回
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etPhone, etPassword, etPromoterCode;
    private Button btnLogin, btnRegister;
    private ImageView ivTogglePassword;
    private CheckBox cbAgreePrivacy;
    private TextView tvPrivacy, tvAgreement, tvToggleMode, tvForgotPassword, tvPromoterLabel;
    private boolean passwordVisible = false;
    /**
     * Only changes which button and which promoter fields are visible; both click handlers stay
     * attached either way.
     */
    private boolean isLoginMode = true; // true=登录模式, false=注册模式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etPhone = findViewById(R.id.et_phone);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);
        btnRegister = findViewById(R.id.btn_register);
        cbAgreePrivacy = findViewById(R.id.cb_agree_privacy);
        tvPrivacy = findViewById(R.id.tv_privacy);
        tvAgreement = findViewById(R.id.tv_agreement);
        tvToggleMode = findViewById(R.id.tv_toggle_mode);
        tvForgotPassword = findViewById(R.id.tv_forgot_password);
        etPromoterCode = findViewById(R.id.et_promoter_code);
        tvPromoterLabel = findViewById(R.id.tv_promoter_label);

        // 密码可见切换
        ivTogglePassword = findViewById(R.id.iv_toggle_password);
        ivTogglePassword.setOnClickListener(v -> {
            passwordVisible = !passwordVisible;
            // Switches between the visible and masked password variations; the next line puts the
            // cursor back at the end of the text.
            etPassword.setInputType(
                passwordVisible
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            );
            etPassword.setSelection(etPassword.getText().length());
            ivTogglePassword.setImageResource(passwordVisible ? R.drawable.ic_eye_open : R.drawable.ic_eye_close);
        });

        // 忘记密码跳转
        tvForgotPassword.setOnClickListener(v -> {
            startActivity(new Intent(this, ForgotPasswordActivity.class));
        });

        // 用户协议跳转
        tvAgreement.setOnClickListener(v -> {
            startActivity(new Intent(this, UserAgreementActivity.class));
        });

        // 隐私政策跳转
        tvPrivacy.setOnClickListener(v -> {
            startActivity(new Intent(this, PrivacyActivity.class));
        });

        // 切换登录/注册模式
        tvToggleMode.setOnClickListener(v -> {
            isLoginMode = !isLoginMode;
            if (isLoginMode) {
                // 登录模式：显示登录按钮，隐藏注册按钮和推广员
                btnLogin.setVisibility(View.VISIBLE);
                btnRegister.setVisibility(View.GONE);
                etPromoterCode.setVisibility(View.GONE);
                tvPromoterLabel.setVisibility(View.GONE);
                tvToggleMode.setText("没有账号？点此注册");
            } else {
                // 注册模式：隐藏登录按钮，显示注册按钮和推广员
                btnLogin.setVisibility(View.GONE);
                btnRegister.setVisibility(View.VISIBLE);
                etPromoterCode.setVisibility(View.VISIBLE);
                tvPromoterLabel.setVisibility(View.VISIBLE);
                tvToggleMode.setText("已有账号？点此登录");
            }
        });

        // 登录按钮
        btnLogin.setOnClickListener(v -> {
            // The agreement is checked before the fields, so an unchecked box is reported even
            // when the fields are empty.
            if (!cbAgreePrivacy.isChecked()) {
                Toast.makeText(this, "请先阅读并同意隐私政策", Toast.LENGTH_SHORT).show();
                return;
            }
            String phone = etPhone.getText().toString().trim();
            // Both fields are trimmed, so a password made only of spaces counts as empty.
            String password = etPassword.getText().toString().trim();
            if (phone.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "请填写手机号和密码", Toast.LENGTH_SHORT).show();
                return;
            }
            doLogin(phone, password);
        });

        // 注册按钮
        btnRegister.setOnClickListener(v -> {
            if (!cbAgreePrivacy.isChecked()) {
                Toast.makeText(this, "请先阅读并同意隐私政策", Toast.LENGTH_SHORT).show();
                return;
            }
            String phone = etPhone.getText().toString().trim();
            String password = etPassword.getText().toString().trim();
            if (phone.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "请填写手机号和密码", Toast.LENGTH_SHORT).show();
                return;
            }
            // The promoter code may be empty; doRegister then leaves it out of the request body.
            String promoterCode = etPromoterCode.getText().toString().trim();
            doRegister(phone, password, promoterCode);
        });
    }

    /**
     * 登录请求
     */
    private void doLogin(String phone, String password) {
        // Disabling the button keeps a second tap from starting another request while this one
        // runs.
        btnLogin.setEnabled(false);
        btnLogin.setText("登录中...");

        // Network I/O runs off the main thread; every UI change inside goes back through
        // runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://app-server.example/api/user/login");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // 10-second connect and read timeouts; a timeout lands in the catch block and is
                // shown as a network error.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("phone", phone);
                body.put("password", password);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                // Non-200 responses are still read, from the error stream, so the server's JSON
                // message can be shown.
                InputStream is = (responseCode == 200) ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                // A body that is not JSON throws here and is reported through the catch block as a
                // network error.
                JSONObject json = new JSONObject(response.toString());
                // optInt returns 0 when code is absent, so a response without a code field takes
                // the success branch.
                int code = json.optInt("code");

                if (code == 0) {
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        // 空data兜底，提示响应异常
                        runOnUiThread(() -> {
                            Toast.makeText(LoginActivity.this,
                                "登录响应异常，请稍后重试", Toast.LENGTH_SHORT).show();
                            btnLogin.setEnabled(true);
                            btnLogin.setText("登录");
                        });
                        conn.disconnect();
                        return;
                    }
                    String token = data.optString("token", "");
                    JSONObject user = data.optJSONObject("user");
                    // A missing user object stores user_id as "0", provided a token was returned.
                    int userId = user != null ? user.optInt("id", 0) : 0;

                    // 保存到 SharedPreferences
                    if (!token.isEmpty()) {
                        android.content.SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
                        prefs.edit()
                            .putString("token", token)
                            .putString("user_id", String.valueOf(userId))
                            .apply();
                    }

                    runOnUiThread(() -> {
                        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    });
                } else {
                    // Error text prefers message, then msg, then the fixed fallback; for example,
                    // a body of code 1 with msg "x" shows x.
                    String msg = json.optString("message", json.optString("msg", "登录失败"));
                    runOnUiThread(() -> {
                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                        btnLogin.setEnabled(true);
                        btnLogin.setText("登录");
                    });
                }
                conn.disconnect();

            } catch (Exception e) {
                // Covers connection, timeout and JSON parse errors alike, and restores the login
                // button.
                runOnUiThread(() -> {
                    Toast.makeText(LoginActivity.this, "网络错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    btnLogin.setEnabled(true);
                    btnLogin.setText("登录");
                });
            } finally {
                // Runs on every path, including the early return for missing data.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * 注册请求
     */
    private void doRegister(String phone, String password, String promoterCode) {
        btnRegister.setEnabled(false);
        btnRegister.setText("注册中...");

        // Same flow as doLogin against the register endpoint; only the request body, button and
        // texts differ.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://app-server.example/api/user/register");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("phone", phone);
                body.put("password", password);
                // 传入设备ID
                String deviceId = getSharedPreferences("qqhk_data", MODE_PRIVATE)
                        .getString("device_id", "");
                if (!deviceId.isEmpty()) {
                    body.put("deviceId", deviceId);
                }
                if (!promoterCode.isEmpty()) {
                    body.put("promoterCode", promoterCode);
                }

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                InputStream is = (responseCode == 200) ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(response.toString());
                int code = json.optInt("code");

                // Success needs both code 0 and a non-null data object, exactly as in doLogin.
                if (code == 0) {
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        // 空data兜底，提示响应异常
                        runOnUiThread(() -> {
                            Toast.makeText(LoginActivity.this,
                                "注册响应异常，请稍后重试", Toast.LENGTH_SHORT).show();
                            btnRegister.setEnabled(true);
                            btnRegister.setText("注册");
                        });
                        conn.disconnect();
                        return;
                    }
                    String token = data.optString("token", "");
                    JSONObject user = data.optJSONObject("user");
                    int userId = user != null ? user.optInt("id", 0) : 0;

                    // 保存到 SharedPreferences
                    if (!token.isEmpty()) {
                        android.content.SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
                        prefs.edit()
                            .putString("token", token)
                            .putString("user_id", String.valueOf(userId))
                            .apply();
                    }

                    // Registration success stores the returned token the same way login does and
                    // also finishes with RESULT_OK.
                    runOnUiThread(() -> {
                        Toast.makeText(LoginActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    });
                } else {
                    String msg = json.optString("message", json.optString("msg", "注册失败"));
                    runOnUiThread(() -> {
                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                        btnRegister.setEnabled(true);
                        btnRegister.setText("注册");
                    });
                }
                conn.disconnect();

            } catch (Exception e) {
                // Restores the register button, not the login one.
                runOnUiThread(() -> {
                    Toast.makeText(LoginActivity.this, "网络错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    btnRegister.setEnabled(true);
                    btnRegister.setText("注册");
                });
            } finally {
                // Runs on every path, including the early return for missing data.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
