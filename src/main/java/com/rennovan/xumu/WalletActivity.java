/*
 * Shows the user's wallet figures from the server and lets them exchange all their coins, open the
 * withdraw screen, open three history views or share an invite text. loadWalletInfo runs on a
 * background thread with the stored token, then posts the parsed numbers to the text views on the
 * UI thread; it runs at creation and again on every resume. The exchange button reads the coin
 * count back from tvCoins, so it depends on the last successful load. submitExchange disables the
 * button until one of its result paths re-enables it, and on success it reloads the wallet.
 */
package com.rennovan.xumu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
 * 钱包主页 — 余额/金币/提现/兑换/分享
 */
public class WalletActivity extends AppCompatActivity {
    /**
     * Filled only by loadWalletInfo's UI-thread callback; until a load succeeds these keep
     * whatever text the layout gives them.
     */
    private TextView tvBalance, tvCoins, tvTodayIncome, tvMonthIncome, tvTotalEarned;
    /**
     * The three detail views all open WithdrawHistoryActivity and differ only in the "mode" extra
     * they pass.
     */
    private TextView tvWithdrawBtn, tvExchangeBtn, tvIncomeDetail, tvExchangeDetail, tvWithdrawDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        tvBalance = findViewById(R.id.tv_balance);
        tvCoins = findViewById(R.id.tv_coins);
        tvTodayIncome = findViewById(R.id.tv_today_income);
        tvMonthIncome = findViewById(R.id.tv_month_income);
        tvTotalEarned = findViewById(R.id.tv_total_earned);
        tvWithdrawBtn = findViewById(R.id.btn_withdraw);
        tvExchangeBtn = findViewById(R.id.btn_exchange);
        tvIncomeDetail = findViewById(R.id.tv_income_detail);
        tvExchangeDetail = findViewById(R.id.tv_exchange_detail);
        tvWithdrawDetail = findViewById(R.id.tv_withdraw_detail);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // Sends a fixed plain-text invite through the system chooser so the user picks the target
        // app; no server call is made.
        findViewById(R.id.btn_share).setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "乾乾畜牧 - 看广告赚金币");
            share.putExtra(Intent.EXTRA_TEXT, "💎 每天看视频赚金币，邀请好友拿10%佣金，金币满10000可兑换余额！\n\n下载：https://app.example/download\n\n— 来自「乾乾畜牧」APP");
            startActivity(Intent.createChooser(share, "分享到"));
        });

        tvWithdrawBtn.setOnClickListener(v -> startActivity(new Intent(WalletActivity.this, WithdrawActivity.class)));
        tvExchangeBtn.setOnClickListener(v -> {
            // The count comes from the displayed text rather than a field, so commas are stripped
            // first; "12,345" becomes 12345, which passes the 10000 check and is sent whole.
            String coinsText = tvCoins.getText().toString().replace(",", "");
            int coins = 0;
            // Text that is not a whole number, such as layout text before any load, leaves coins
            // at 0 and falls into the shortage toast.
            try { coins = Integer.parseInt(coinsText); } catch (Exception ignored) {}
            if (coins < 10000) {
                Toast.makeText(this, "金币不足10000，无法兑换", Toast.LENGTH_SHORT).show();
                return;
            }
            // The full displayed coin count is submitted, not an amount the user chooses.
            submitExchange(coins);
        });
        tvIncomeDetail.setOnClickListener(v -> {
            Intent intent = new Intent(WalletActivity.this, WithdrawHistoryActivity.class);
            intent.putExtra("mode", "income");
            startActivity(intent);
        });
        tvExchangeDetail.setOnClickListener(v -> {
            Intent intent = new Intent(WalletActivity.this, WithdrawHistoryActivity.class);
            intent.putExtra("mode", "exchange");
            startActivity(intent);
        });
        tvWithdrawDetail.setOnClickListener(v -> {
            Intent intent = new Intent(WalletActivity.this, WithdrawHistoryActivity.class);
            intent.putExtra("mode", "withdraw");
            startActivity(intent);
        });

        loadWalletInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so the first showing sends two requests; later resumes
        // refresh the figures after returning from the withdraw or history screens.
        loadWalletInfo();
    }

    private void loadWalletInfo() {
        SharedPreferences sp = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        String token = sp.getString("token", "");
        // With no stored token nothing is requested, and the views keep their current text.
        if (token.isEmpty()) return;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://app.example/api/user/wallet");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                // An HTTP-level 401 goes to the expiry handler like a body code of 401.
                if (conn.getResponseCode() == 401) {
                    runOnUiThread(() -> AuthUtil.checkTokenExpiry(WalletActivity.this, 401, ""));
                    return;
                }

                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) sb.append(line);
                rd.close();

                JSONObject json = new JSONObject(sb.toString());
                // The status check reads the JSON body's code. Other HTTP error statuses make
                // getInputStream throw and end in the catch, which tells the user.
                if (json.optInt("code") == 401) {
                    String msg = json.optString("message", "");
                    runOnUiThread(() -> AuthUtil.checkTokenExpiry(WalletActivity.this, 401, msg));
                    conn.disconnect();
                    return;
                }
                // Any other body code, or a missing data object, leaves the views unchanged and
                // shows no message.
                if (json.optInt("code") == 0) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        // The balance shown is the server's maxWithdrawable value, not a separate
                        // balance field.
                        double balance = data.optDouble("maxWithdrawable", 0);
                        int coins = data.optInt("coins", 0);
                        double todayIncome = data.optDouble("today_income", 0);
                        double monthIncome = data.optDouble("month_income", 0);
                        double totalYuan = data.optDouble("total_earned_yuan", 0);
                        // Yuan values become coin counts at 10000 coins per yuan, rounded half up
                        // by adding 0.5 before truncating: 0.12345 yuan gives 1234.5 + 0.5 = 1235
                        // coins.
                        int totalCoins = (int) (totalYuan * 10000 + 0.5);
                        // 转成整数
                        int todayCoins = (int) (todayIncome * 10000 + 0.5);
                        int monthCoins = (int) (monthIncome * 10000 + 0.5);
                        runOnUiThread(() -> {
                            // The balance always shows two decimals, so 3.5 displays as ¥3.50.
                            tvBalance.setText("¥" + String.format("%.2f", balance));
                            // Written without separators, which the exchange parser also accepts.
                            tvCoins.setText(String.valueOf(coins));
                            tvTodayIncome.setText(todayCoins + " 金币");
                            tvMonthIncome.setText(monthCoins + " 金币");
                            tvTotalEarned.setText(totalCoins + " 金币");
                        });
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                // Connection failures, non-401 error statuses and malformed JSON all end here with
                // one generic toast.
                runOnUiThread(() -> Toast.makeText(WalletActivity.this, "钱包加载失败", Toast.LENGTH_SHORT).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void submitExchange(int coins) {
        // Disabling blocks a second exchange while this one is in flight; each branch below ends
        // in resetExchangeBtn.
        tvExchangeBtn.setEnabled(false);
        tvExchangeBtn.setText("兑换中...");
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                SharedPreferences sp = getSharedPreferences("qqhk_data", MODE_PRIVATE);
                // Unlike loadWalletInfo, this method still sends an empty token and leaves any
                // rejection to the server.
                String token = sp.getString("token", "");
                JSONObject param = new JSONObject();
                param.put("coins", coins);
                URL url = new URL("https://app.example/api/user/exchange");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                OutputStream os = conn.getOutputStream();
                os.write(param.toString().getBytes(StandardCharsets.UTF_8));
                os.flush(); os.close();
                int code = conn.getResponseCode();
                // On a non-200 status the error stream is read so the server's message can be
                // shown; if there is no body, the null stream throws and the network-error toast
                // appears.
                InputStream is = code == 200 ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line; while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                JSONObject json = new JSONObject(sb.toString());
                if (json.optInt("code") == 0) {
                    // The success toast works out yuan locally at the same rate: 12000 coins gives
                    // 1.20.
                    double yuan = coins / 10000.0;
                    runOnUiThread(() -> {
                        Toast.makeText(WalletActivity.this, "兑换成功，" + coins + "金币 → ¥" + String.format("%.2f", yuan), Toast.LENGTH_LONG).show();
                        // Reloading replaces the displayed coin count, so a follow-up exchange
                        // uses the new value.
                        loadWalletInfo();
                        resetExchangeBtn();
                    });
                } else {
                    // "msg" is preferred, then "message", then the fixed failure text.
                    String msg = json.optString("msg", json.optString("message", "兑换失败"));
                    runOnUiThread(() -> {
                        Toast.makeText(WalletActivity.this, msg, Toast.LENGTH_SHORT).show();
                        resetExchangeBtn();
                    });
                }
                conn.disconnect();
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(WalletActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    resetExchangeBtn();
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Restores the label and enabled state that were changed when submitExchange started.
     */
    private void resetExchangeBtn() { tvExchangeBtn.setEnabled(true); tvExchangeBtn.setText("金币兑换"); }
}
