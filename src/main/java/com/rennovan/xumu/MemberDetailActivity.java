/*
 * Shows one team member's profile, income records and withdrawal records. The member id, name and
 * coin total come from the launching Intent and are shown at once. Three background threads then
 * each send a GET request with the stored bearer token and read a JSON envelope whose "code" must
 * be 0 and whose payload sits under "data". Each thread posts its view changes back with
 * runOnUiThread. The profile thread overwrites the header fields and hides the loading view, while
 * the income and withdrawal threads each rebuild only their own list container. The two tab
 * buttons toggle which list is visible, but both lists are always loaded.
 */
package com.rennovan.xumu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberDetailActivity extends AppCompatActivity {

    private TextView btnBack, tvMemberName, tvMemberPhone, tvCoins;
    private TextView tvTotalEarned, tvTodayIncome, tvTotalWithdrawn, tvRole, tvJoinDate;
    private LinearLayout llIncomeList, llWithdrawList;
    private View loadingView;
    private Button btnIncomeTab, btnWithdrawTab;
    /**
     * Read from the Intent extra and then only read afterwards. It fills the path of all three
     * request URLs and the fallback display name.
     */
    private int memberId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);

        // When the extra is absent this defaults to 0, and the three requests are still sent with
        // 0 in the path.
        memberId = getIntent().getIntExtra("memberId", 0);
        String memberName = getIntent().getStringExtra("memberName");
        int totalCoins = getIntent().getIntExtra("totalCoins", 0);

        // 绑定视图
        tvMemberName = findViewById(R.id.member_detail_name);
        tvMemberPhone = findViewById(R.id.member_detail_phone);
        tvCoins = findViewById(R.id.member_detail_coins);
        tvTotalEarned = findViewById(R.id.member_detail_total_earned);
        tvTodayIncome = findViewById(R.id.member_detail_today_income);
        tvTotalWithdrawn = findViewById(R.id.member_detail_withdrawn);
        tvRole = findViewById(R.id.member_detail_role);
        tvJoinDate = findViewById(R.id.member_detail_join_date);
        llIncomeList = findViewById(R.id.member_detail_income_list);
        llWithdrawList = findViewById(R.id.member_detail_withdraw_list);
        loadingView = findViewById(R.id.member_detail_loading);
        btnIncomeTab = findViewById(R.id.btn_tab_income);
        btnWithdrawTab = findViewById(R.id.btn_tab_withdraw);
        btnBack = findViewById(R.id.btn_member_back);

        btnBack.setOnClickListener(v -> finish());

        // 先用传入的名字显示
        tvMemberName.setText(memberName != null ? memberName : "用户" + memberId);
        // Coins are turned into yuan at 10000 coins per yuan. For example, 25000 coins gives
        // "25000金币 ≈ ¥2.50"; the profile handler redraws this line in the same format.
        tvCoins.setText(totalCoins + "金币 ≈ ¥" + String.format("%.2f", totalCoins / 10000.0));

        // 切换标签
        switchTab(true);
        btnIncomeTab.setOnClickListener(v -> switchTab(true));
        btnWithdrawTab.setOnClickListener(v -> switchTab(false));

        // 加载数据
        loadMemberProfile();
        loadIncome();
        loadWithdraws();
    }

    /**
     * Exactly one list is visible at a time. The inactive tab button is dimmed to half alpha
     * instead of being disabled, so tapping the active tab again just reapplies the same state.
     */
    private void switchTab(boolean income) {
        llIncomeList.setVisibility(income ? View.VISIBLE : View.GONE);
        llWithdrawList.setVisibility(income ? View.GONE : View.VISIBLE);
        // 简单的标签切换样式
        btnIncomeTab.setAlpha(income ? 1f : 0.5f);
        btnWithdrawTab.setAlpha(income ? 0.5f : 1f);
    }

    /**
     * The token lives in the private preferences file under "token". When it is missing, the empty
     * default yields an Authorization header of just "Bearer ".
     */
    private String getToken() {
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        return prefs.getString("token", "");
    }

    /**
     * Fetches the member profile on a worker thread. On success it refreshes every header field
     * and hides the loading view; on any failure the catch block hides the loading view and shows
     * a toast.
     */
    private void loadMemberProfile() {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String token = getToken();
                URL url = new URL("https://app.example/api/referral/team/" + memberId + "/profile");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                // Connecting and reading each get a 10-second limit. A timeout throws, so it is
                // handled by the catch block like any other failure.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Only HTTP 200 is parsed. Any other status, a non-zero code or a missing data
                // object ends in the catch block, which hides the loading view with a toast.
                boolean loaded = false;
                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    JSONObject result = new JSONObject(sb.toString());
                    if (result.optInt("code") == 0) {
                        JSONObject profile = result.optJSONObject("data");
                        if (profile != null) {
                            // Set before the UI update is posted, so the check after disconnect
                            // does not throw on this path even though the UI work runs later.
                            loaded = true;
                            String name = profile.optString("nickName", "用户");
                            String phone = profile.optString("phone", "");
                            int coins = profile.optInt("coins", 0);
                            int totalEarned = profile.optInt("totalEarned", 0);
                            int todayIncome = profile.optInt("todayIncomeCoins", 0);
                            int totalWithdrawn = profile.optInt("totalWithdrawn", 0);
                            String role = profile.optString("role", "user");
                            // Turns an ISO-style "yyyy-MM-ddTHH:mm:ss" into "yyyy-MM-dd HH:mm:ss".
                            // The display below then keeps the first 16 characters, which drops
                            // the seconds.
                            String createdAt = profile.optString("createdAt", "").replace("T", " ");

                            // Every value was extracted into a local on the worker thread, so this
                            // lambda only touches views and does no JSON work on the UI thread.
                            runOnUiThread(() -> {
                                tvMemberName.setText(name);
                                tvMemberPhone.setText(phone);
                                tvCoins.setText(coins + "金币 ≈ ¥" + String.format("%.2f", coins / 10000.0));
                                tvTotalEarned.setText("累计收益: " + totalEarned + "金币");
                                tvTodayIncome.setText("今日收益: " + todayIncome + "金币");
                                tvTotalWithdrawn.setText("已提现: " + totalWithdrawn + "金币");

                                // Only the three known role codes are translated. Any other value,
                                // including the "user" default for a missing field, is handled by
                                // the same chain, so an unknown role appears verbatim.
                                String roleName = role;
                                if ("user".equals(roleName)) roleName = "普通用户";
                                else if ("promoter".equals(roleName)) roleName = "推客";
                                else if ("agent".equals(roleName)) roleName = "代理";
                                tvRole.setText("角色: " + roleName);

                                // 格式化日期
                                tvJoinDate.setText("加入时间: "
                                        + (createdAt.length() > 16 ? createdAt.substring(0, 16) : createdAt));

                                loadingView.setVisibility(View.GONE);
                            });
                        }
                    }
                }
                conn.disconnect();
                // Funnels every non-loaded outcome into the catch block, so that hiding the
                // spinner and showing a toast happen in one place.
                if (!loaded) throw new java.io.IOException("资料加载失败");
            } catch (Throwable e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(MemberDetailActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Loads up to 50 income records (the limit query parameter) and renders them into the income
     * list. A total-income line always comes first when a list array is present.
     */
    private void loadIncome() {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String token = getToken();
                URL url = new URL("https://app.example/api/referral/team/" + memberId + "/income?limit=50");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    JSONObject result = new JSONObject(sb.toString());
                    if (result.optInt("code") == 0) {
                        JSONObject data = result.optJSONObject("data");
                        JSONArray list = data != null ? data.optJSONArray("list") : null;
                        // A missing data object or missing list array shows a single placeholder
                        // row. The return still passes through the finally block, which closes the
                        // connection.
                        if (list == null) {
                            runOnUiThread(() -> {
                                llIncomeList.removeAllViews();
                                TextView empty = new TextView(MemberDetailActivity.this);
                                empty.setText("暂无收入记录");
                                empty.setTextColor(0xFF999999);
                                empty.setPadding(0, 12, 0, 12);
                                llIncomeList.addView(empty);
                            });
                            return;
                        }

                        // 在 UI 线程外构建
                        String listStr = list.toString();
                        double totalIncome = 0;
                        // total_coins is a coin count. It is shown below in yuan with two
                        // decimals, divided by 10000 like the coins in the header.
                        if (data != null) totalIncome = data.optDouble("total_coins", 0);
                        // The copy is needed because totalIncome is reassigned above, and a lambda
                        // can only capture effectively final locals.
                        final double fTotal = totalIncome;

                        runOnUiThread(() -> {
                            // Clearing first means a repeated load replaces the rows instead of
                            // appending below old ones.
                            llIncomeList.removeAllViews();
                            // 总收入标题
                            TextView totalView = new TextView(MemberDetailActivity.this);
                            // For example, total_coins 123456 is shown as "¥12.35", since 123456 /
                            // 10000.0 = 12.3456, which rounds to two decimals.
                            totalView.setText("📊 总收入: ¥" + String.format("%.2f", fTotal / 10000.0));
                            totalView.setTextColor(0xFF141414);
                            totalView.setTextSize(14);
                            totalView.setPadding(0, 0, 0, 8);
                            llIncomeList.addView(totalView);

                            try {
                                JSONArray arr = new JSONArray(listStr);
                                // For an empty array, the total line stays above the placeholder,
                                // so the screen shows "¥0.00" or the server's total even with no
                                // rows.
                                if (arr.length() == 0) {
                                    TextView empty2 = new TextView(MemberDetailActivity.this);
                                    empty2.setText("暂无收入记录");
                                    empty2.setTextColor(0xFF999999);
                                    empty2.setPadding(0, 12, 0, 12);
                                    llIncomeList.addView(empty2);
                                    return;
                                }
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject item = arr.getJSONObject(i);
                                    String type = item.optString("type", "");
                                    int amount = item.optInt("amount", 0);
                                    String remark = item.optString("remark", "");
                                    String createdAt = item.optString("created_at", "").replace("T", " ");
                                    if (createdAt.length() > 16) createdAt = createdAt.substring(0, 16);

                                    // 渲染行
                                    LinearLayout row = new LinearLayout(MemberDetailActivity.this);
                                    row.setOrientation(LinearLayout.HORIZONTAL);
                                    row.setPadding(0, 10, 0, 10);

                                    TextView tvType = new TextView(MemberDetailActivity.this);
                                    String desc = typeLabel(type);
                                    // Strips every "(ecpm=digits)" fragment from the remark. For
                                    // example, type "ad" with remark "完成(ecpm=350)" becomes "看广告 ·
                                    // 完成". An empty remark leaves just the type label.
                                    if (!remark.isEmpty()) desc += " · " + remark.replaceAll("\\(ecpm=\\d+\\)", "");
                                    tvType.setText(desc);
                                    tvType.setTextColor(0xFF141414);
                                    tvType.setTextSize(13);
                                    // Zero width with weight 1 lets the description take all
                                    // leftover width, which pushes the amount to the right edge.
                                    tvType.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                                    TextView tvAmount = new TextView(MemberDetailActivity.this);
                                    // The amount is shown as a raw coin count with a plus sign and
                                    // is not converted to yuan like the header and total.
                                    tvAmount.setText("+" + amount);
                                    tvAmount.setTextColor(0xFFF5B81C);
                                    tvAmount.setTextSize(13);

                                    row.addView(tvType);
                                    row.addView(tvAmount);

                                    TextView tvTime = new TextView(MemberDetailActivity.this);
                                    tvTime.setText(createdAt);
                                    tvTime.setTextColor(0xFF999999);
                                    tvTime.setTextSize(11);
                                    tvTime.setPadding(12, 2, 0, 0);

                                    // 分割线
                                    View divider = new View(MemberDetailActivity.this);
                                    divider.setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT, 1));
                                    divider.setBackgroundColor(0xFFE7ECEA);

                                    LinearLayout itemLayout = new LinearLayout(MemberDetailActivity.this);
                                    itemLayout.setOrientation(LinearLayout.VERTICAL);
                                    itemLayout.addView(row);
                                    itemLayout.addView(tvTime);

                                    llIncomeList.addView(itemLayout);
                                    // Dividers go only between items. Three records give three
                                    // item blocks and two dividers.
                                    if (i < arr.length() - 1) llIncomeList.addView(divider);
                                }
                            } catch (Throwable ignored) {}
                        });
                    }
                }
                // A non-200 status or a non-zero code reaches this point without drawing anything
                // or showing a toast, so the list keeps whatever it held before.
                conn.disconnect();
            } catch (Throwable e) {
                e.printStackTrace();
                // Only thrown errors produce this toast; the silent outcomes above do not.
                runOnUiThread(() -> Toast.makeText(MemberDetailActivity.this, "收入记录加载失败", Toast.LENGTH_SHORT).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Loads up to 50 withdrawal records using the same request and envelope handling as the income
     * loader. Each row shows the payout method, the amount in yuan and a status label, and no
     * total line is drawn.
     */
    private void loadWithdraws() {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String token = getToken();
                URL url = new URL("https://app.example/api/referral/team/" + memberId + "/withdraws?limit=50");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    JSONObject result = new JSONObject(sb.toString());
                    if (result.optInt("code") == 0) {
                        JSONObject data = result.optJSONObject("data");
                        JSONArray list = data != null ? data.optJSONArray("list") : null;
                        if (list == null) {
                            runOnUiThread(() -> {
                                llWithdrawList.removeAllViews();
                                TextView empty = new TextView(MemberDetailActivity.this);
                                empty.setText("暂无提现记录");
                                empty.setTextColor(0xFF999999);
                                empty.setPadding(0, 12, 0, 12);
                                llWithdrawList.addView(empty);
                            });
                            return;
                        }

                        String listStr = list.toString();

                        runOnUiThread(() -> {
                            llWithdrawList.removeAllViews();
                            try {
                                JSONArray arr = new JSONArray(listStr);
                                if (arr.length() == 0) {
                                    TextView empty2 = new TextView(MemberDetailActivity.this);
                                    empty2.setText("暂无提现记录");
                                    empty2.setTextColor(0xFF999999);
                                    empty2.setPadding(0, 12, 0, 12);
                                    llWithdrawList.addView(empty2);
                                    return;
                                }
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject item = arr.getJSONObject(i);
                                    // actual_amount is treated as yuan and formatted directly,
                                    // without the coin division. For example, 5 is shown as
                                    // "¥5.00" and 12.345 as "¥12.35".
                                    double actualAmount = item.optDouble("actual_amount", 0);
                                    String method = item.optString("method", "");
                                    String status = item.optString("status", "");
                                    String createdAt = item.optString("created_at", "").replace("T", " ");
                                    if (createdAt.length() > 16) createdAt = createdAt.substring(0, 16);

                                    LinearLayout row = new LinearLayout(MemberDetailActivity.this);
                                    row.setOrientation(LinearLayout.HORIZONTAL);
                                    row.setPadding(0, 10, 0, 10);

                                    // Only "alipay" and "wechat" are translated; any other method,
                                    // including an empty one, is shown as received.
                                    String methodLabel = method;
                                    if ("alipay".equals(method)) methodLabel = "支付宝";
                                    else if ("wechat".equals(method)) methodLabel = "微信";

                                    TextView tvMethod = new TextView(MemberDetailActivity.this);
                                    tvMethod.setText(methodLabel);
                                    tvMethod.setTextColor(0xFF141414);
                                    tvMethod.setTextSize(13);
                                    tvMethod.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                                    TextView tvAmount = new TextView(MemberDetailActivity.this);
                                    tvAmount.setText("¥" + String.format("%.2f", actualAmount));
                                    tvAmount.setTextColor(0xFFF5B81C);
                                    tvAmount.setTextSize(13);

                                    row.addView(tvMethod);
                                    row.addView(tvAmount);

                                    String statusText;
                                    int statusColor;
                                    // Only "rejected" gets the red color. Every other status,
                                    // including unrecognized ones shown verbatim, uses the same
                                    // gold color as the amount.
                                    if ("completed".equals(status)) {
                                        statusText = "已到账"; statusColor = 0xFFF5B81C;
                                    } else if ("approved".equals(status)) {
                                        statusText = "已审批"; statusColor = 0xFFF5B81C;
                                    } else if ("pending".equals(status)) {
                                        statusText = "处理中"; statusColor = 0xFFF5B81C;
                                    } else if ("rejected".equals(status)) {
                                        statusText = "已拒绝"; statusColor = 0xFFE02424;
                                    } else {
                                        statusText = status; statusColor = 0xFFF5B81C;
                                    }

                                    TextView tvStatus = new TextView(MemberDetailActivity.this);
                                    tvStatus.setText(statusText);
                                    tvStatus.setTextColor(statusColor);
                                    tvStatus.setTextSize(12);
                                    tvStatus.setPadding(12, 0, 0, 0);
                                    // Added after the amount, so each row reads method, then
                                    // amount, then status from left to right, with the 12-pixel
                                    // left padding separating status from amount.
                                    row.addView(tvStatus);

                                    TextView tvTime = new TextView(MemberDetailActivity.this);
                                    tvTime.setText(createdAt);
                                    tvTime.setTextColor(0xFF999999);
                                    tvTime.setTextSize(11);
                                    tvTime.setPadding(12, 2, 0, 0);

                                    View div = new View(MemberDetailActivity.this);
                                    div.setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT, 1));
                                    div.setBackgroundColor(0xFFE7ECEA);

                                    LinearLayout itemLayout = new LinearLayout(MemberDetailActivity.this);
                                    itemLayout.setOrientation(LinearLayout.VERTICAL);
                                    itemLayout.addView(row);
                                    itemLayout.addView(tvTime);

                                    llWithdrawList.addView(itemLayout);
                                    if (i < arr.length() - 1) llWithdrawList.addView(div);
                                }
                            } catch (Throwable ignored) {}
                        });
                    }
                }
                conn.disconnect();
            } catch (Throwable e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(MemberDetailActivity.this, "提现记录加载失败", Toast.LENGTH_SHORT).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Maps an income type code to a display label. "ad", "watch_ad" and "csj_ad" all map to the
     * same label, and unknown codes, including the empty string that optString returns for a
     * missing field, come back unchanged. The caller always passes a non-null value, so the string
     * switch cannot throw here.
     */
    private String typeLabel(String type) {
        switch (type) {
            case "ad": case "watch_ad": return "看广告";
            case "checkin": return "签到";
            case "share": return "分享奖励";
            case "lottery": return "大转盘";
            case "csj_ad": return "看广告";
            case "referral": return "推客佣金";
            case "bonus": return "代理分红";
            case "exchange": return "兑换";
            case "system": return "系统奖励";
            default: return type;
        }
    }
}
