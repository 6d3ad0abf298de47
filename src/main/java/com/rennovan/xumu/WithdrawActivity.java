package com.rennovan.xumu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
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
 * 申请提现 — 可提现余额 + 支付宝/微信收款 + 提交审核
 */
public class WithdrawActivity extends AppCompatActivity {
    private TextView tvBalance;
    private RadioGroup rgPayMethod;
    private EditText etAccount, etName, etAmount;
    private Button btnSubmit;
    /** The withdrawable balance from the last successful load; 0 until it arrives. */
    private double balance = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        tvBalance = findViewById(R.id.tv_balance);
        rgPayMethod = findViewById(R.id.rg_pay_method);
        etAccount = findViewById(R.id.et_account);
        etName = findViewById(R.id.et_name);
        etAmount = findViewById(R.id.et_amount);
        btnSubmit = findViewById(R.id.btn_submit);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        btnSubmit.setOnClickListener(v -> submitWithdraw());

        loadBalance();
    }

    /**
     * Reads maxWithdrawable from the wallet, the same figure WalletActivity shows as the balance.
     */
    private void loadBalance() {
        String token = getSharedPreferences("qqhk_data", MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) return;
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("https://app.example/api/user/wallet").openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) sb.append(line);
                rd.close();
                conn.disconnect();

                JSONObject json = new JSONObject(sb.toString());
                // As in WalletActivity, only a body code of 401 reaches the expiry handler.
                if (json.optInt("code") == 401) {
                    String msg = json.optString("message", "");
                    runOnUiThread(() -> AuthUtil.checkTokenExpiry(WithdrawActivity.this, 401, msg));
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                if (json.optInt("code") == 0 && data != null) {
                    double max = data.optDouble("maxWithdrawable", 0);
                    runOnUiThread(() -> {
                        balance = max;
                        tvBalance.setText("¥" + String.format("%.2f", max));
                    });
                }
            } catch (Exception e) { e.printStackTrace(); }
        }).start();
    }

    private void submitWithdraw() {
        String token = getSharedPreferences("qqhk_data", MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        String account = etAccount.getText().toString().trim();
        String name = etName.getText().toString().trim();
        double amount = 0;
        // Text that does not parse counts as 0 and is refused with the other non-positive amounts.
        try { amount = Double.parseDouble(etAmount.getText().toString().trim()); } catch (Exception ignored) {}
        if (amount <= 0) {
            Toast.makeText(this, "请输入正确的提现金额", Toast.LENGTH_SHORT).show();
            return;
        }
        if (amount > balance) {
            Toast.makeText(this, "提现金额不能超过可提现余额", Toast.LENGTH_SHORT).show();
            return;
        }
        if (account.isEmpty()) {
            Toast.makeText(this, "请填写收款账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (name.isEmpty()) {
            Toast.makeText(this, "请填写真实姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        String method = rgPayMethod.getCheckedRadioButtonId() == R.id.rb_wechat ? "wechat" : "alipay";
        double submitAmount = amount;

        // Disabled until the reply arrives so one tap makes one application; every outcome below
        // enables it again or closes the screen.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("提交中...");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("amount", submitAmount);
                body.put("method", method);
                body.put("account", account);
                body.put("name", name);
                HttpURLConnection conn = (HttpURLConnection) new URL("https://app.example/api/withdraw/apply").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.flush(); os.close();
                int code = conn.getResponseCode();
                // A non-200 reply is read from the error stream so its message can still be shown.
                InputStream is = code == 200 ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line; while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                conn.disconnect();

                JSONObject json = new JSONObject(sb.toString());
                int bodyCode = json.optInt("code", -1);
                String msg = json.optString("message", json.optString("msg", ""));
                runOnUiThread(() -> {
                    if (bodyCode == 0) {
                        Toast.makeText(WithdrawActivity.this, msg.isEmpty() ? "提现申请已提交，请等待审核" : msg, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    resetSubmitBtn();
                    if (bodyCode == 401) {
                        AuthUtil.checkTokenExpiry(WithdrawActivity.this, 401, msg);
                    } else {
                        Toast.makeText(WithdrawActivity.this, msg.isEmpty() ? "提现失败" : msg, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(WithdrawActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    resetSubmitBtn();
                });
            }
        }).start();
    }

    /** The label restored here must match the button's idle text in the layout. */
    private void resetSubmitBtn() { btnSubmit.setEnabled(true); btnSubmit.setText("提交申请"); }
}
