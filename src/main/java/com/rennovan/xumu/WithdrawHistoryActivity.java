/*
 * Lists one of two kinds of history, chosen by the "mode" extra: withdraw records, or coin-log
 * entries for any other mode. loadRecords fetches on a background thread through httpGetList,
 * which returns the "data.list" array of a successful response or null. It then hands the result
 * to displayWithdrawRecords or displayCoinRecords on the UI thread. Both display methods rebuild
 * recordsContainer from scratch with one inflated item_record row per entry and show tvEmpty when
 * no row was added. A failure before display also ends with tvEmpty shown.
 */
package com.rennovan.xumu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收入明细 — 拉金币流水 + 提现明细 + 汇款凭证
 */
public class WithdrawHistoryActivity extends AppCompatActivity {
    /**
     * Holds the rows and is cleared at the start of each display call.
     */
    private LinearLayout recordsContainer;
    private TextView tvEmpty;
    /**
     * May be null when the extra is absent; that case gets the same title and data as "income".
     */
    private String displayMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_history);

        recordsContainer = findViewById(R.id.records_container);
        tvEmpty = findViewById(R.id.tv_empty);
        displayMode = getIntent().getStringExtra("mode");

        // 动态设置标题
        TextView tvTitle = findViewById(R.id.tv_title);
        // The null check allows a layout without a title view.
        if (tvTitle != null) {
            if ("withdraw".equals(displayMode)) tvTitle.setText("提现明细");
            else if ("exchange".equals(displayMode)) tvTitle.setText("兑换明细");
            else tvTitle.setText("收入明细");
        }

        loadRecords();
    }

    private void loadRecords() {
        new Thread(() -> {
            try {
                SharedPreferences sp = getSharedPreferences("qqhk_data", MODE_PRIVATE);
                // Read on the worker thread; an empty token makes httpGetList send requests with
                // no Authorization header.
                String token = sp.getString("token", "");

                if ("withdraw".equals(displayMode)) {
                    // 提现模式 → 拉提现历史
                    JSONArray list = httpGetList("https://app.example/api/withdraw/history", token);
                    // A null or empty list, for instance from a non-200 status or a non-zero body
                    // code, shows the empty text; an exception from the fetch goes to the outer
                    // catch, which does the same.
                    if (list != null && list.length() > 0) {
                        runOnUiThread(() -> displayWithdrawRecords(list));
                    } else {
                        runOnUiThread(() -> tvEmpty.setVisibility(View.VISIBLE));
                    }
                    return;
                }

                // 收入/兑换模式 → 金币流水
                JSONArray allRecords = new JSONArray();
                // At most 20 pages of 50 are collected, so up to 1000 entries; a page shorter than
                // 50 is taken as the last, so pages of 50, 50 and 17 stop after page 3 with 117
                // entries.
                for (int page = 1; page <= 20; page++) {
                    // A failed later page ends paging; the records already fetched are still shown.
                    JSONArray pageList;
                    try {
                        pageList = httpGetList("https://app.example/api/user/coin-logs?page=" + page + "&limit=50", token);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    if (pageList == null || pageList.length() == 0) break;
                    for (int i = 0; i < pageList.length(); i++) allRecords.put(pageList.get(i));
                    if (pageList.length() < 50) break;
                }

                runOnUiThread(() -> {
                    if (allRecords.length() > 0) displayCoinRecords(allRecords);
                    else tvEmpty.setVisibility(View.VISIBLE);
                });
                // Returning skips the fallback below, which is reached only when the try block
                // throws.
                return;
            } catch (Exception e) { e.printStackTrace(); }
            runOnUiThread(() -> tvEmpty.setVisibility(View.VISIBLE));
        }).start();
    }

    /**
     * Throws on connection, read or JSON errors. Returns null for a non-200 status, a body code
     * other than 0 or a missing data object, and may also return null when data has no "list". The
     * bearer header is added only for a non-empty token.
     */
    private JSONArray httpGetList(String urlStr, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            conn.setRequestMethod("GET");
            if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(10000); conn.setReadTimeout(10000);
            if (conn.getResponseCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line; while ((line = br.readLine()) != null) sb.append(line);
                br.close(); conn.disconnect();
                JSONObject json = new JSONObject(sb.toString());
                if (json.optInt("code") == 0) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) return data.optJSONArray("list");
                }
            }
            conn.disconnect();
            return null;
        } finally {
            // A read or parse failure releases the connection too.
            conn.disconnect();
        }
    }

    private void displayCoinRecords(JSONArray list) {
        recordsContainer.removeAllViews();
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject item = list.getJSONObject(i);
                // The defaults let a row show blanks or zero instead of failing when a field is
                // absent.
                String type = item.optString("type", "");
                double amount = item.optDouble("amount", 0);
                String remark = item.optString("remark", "");
                String createdAt = item.optString("created_at", "");
                View row = getLayoutInflater().inflate(R.layout.item_record, recordsContainer, false);
                TextView tvType = row.findViewById(R.id.tv_type);
                TextView tvAmount = row.findViewById(R.id.tv_amount);
                TextView tvRemark = row.findViewById(R.id.tv_remark);
                TextView tvTime = row.findViewById(R.id.tv_time);

                // 优先用后端返回的 type_name
                String typeName = item.optString("type_name", "");
                // A non-empty type_name from the server wins; otherwise a known type key maps to a
                // local label, and an unknown key is shown as-is, so "refund" displays "refund".
                if (typeName.isEmpty()) {
                    // Built again for each row; only the keys listed here get a label.
                    Map<String, String> typeNames = new HashMap<>();
                    typeNames.put("ad", "看广告"); typeNames.put("csj_ad", "穿山甲广告");
                    typeNames.put("watch_ad", "看广告赚金币"); typeNames.put("lottery", "大转盘抽奖");
                    typeNames.put("referral", "推客佣金"); typeNames.put("checkin", "签到奖励");
                    typeNames.put("exchange", "金币兑换"); typeNames.put("system", "系统");
                    typeNames.put("bonus", "分红奖励"); typeNames.put("share", "分享奖励");
                    if (typeNames.containsKey(type)) type = typeNames.get(type);
                    typeName = type;
                }
                tvType.setText(typeName);
                // %.0f rounds to whole coins and adds the minus sign itself: 12.6 shows "+13",
                // -100 shows "-100", and 0 shows "0" with no plus.
                tvAmount.setText((amount > 0 ? "+" : "") + String.format("%.0f", amount));
                // Only positive amounts get the highlight color; zero and negative amounts use the
                // dark color.
                tvAmount.setTextColor(amount > 0 ? 0xFFF5B81C : 0xFF141414);
                tvRemark.setText(remark);
                tvTime.setText(createdAt);
                recordsContainer.addView(row);
            } catch (Exception e) { e.printStackTrace(); }
        }
        // Rows that threw were skipped, so the child count, not the list length, decides whether
        // the empty text shows.
        tvEmpty.setVisibility(recordsContainer.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void displayWithdrawRecords(JSONArray records) {
        recordsContainer.removeAllViews();
        for (int i = 0; i < records.length(); i++) {
            try {
                JSONObject item = records.getJSONObject(i);
                double amount = item.optDouble("amount", 0);
                double fee = item.optDouble("fee", 0);
                String status = item.optString("status", "");
                String withdrawType = item.optString("withdraw_type", "");
                String method = item.optString("method", "");
                String createdAt = item.optString("created_at", "");
                String voucher = item.optString("transfer_voucher", "");
                // The four known statuses get labels; any other value is shown raw after "状态：".
                switch (status) { case "pending": status="待审核"; break; case "approved": status="审核通过"; break; case "rejected": status="已拒绝"; break; case "completed": status="已打款"; break; }
                // The automatic label applies when withdraw_type is "auto" or method is "wechat";
                // every other record gets the other label.
                String typeLabel = "auto".equals(withdrawType) || "wechat".equals(method) ? "自动提现" : "对公提现";
                View row = getLayoutInflater().inflate(R.layout.item_record, recordsContainer, false);
                TextView tvType = row.findViewById(R.id.tv_type);
                TextView tvAmount = row.findViewById(R.id.tv_amount);
                TextView tvRemark = row.findViewById(R.id.tv_remark);
                TextView tvTime = row.findViewById(R.id.tv_time);
                tvType.setText(typeLabel); tvAmount.setText("¥" + String.format("%.2f", amount)); tvAmount.setTextColor(0xFF141414);
                String info = "状态：" + status;
                // The fee note is added only for a positive fee: 1.5 gives "（含税1.50元）".
                if (fee > 0) info += "（含税" + String.format("%.2f", fee) + "元）";
                tvRemark.setText(info); tvTime.setText(createdAt);
                if (voucher != null && !voucher.isEmpty()) {
                    // The voucher is appended directly to the server origin, so it only forms a
                    // usable URL when it is a path beginning with "/".
                    String voucherUrl = "https://app.example" + voucher;
                    Button voucherButton = new Button(this); voucherButton.setText("查看汇款凭证"); voucherButton.setTextSize(12); voucherButton.setBackgroundColor(0xFFF7EDC8); voucherButton.setTextColor(0xFFF5B81C); voucherButton.setPadding(8,4,8,4); voucherButton.setAllCaps(false);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(0,4,0,0); voucherButton.setLayoutParams(p);
                    // The URL opens in whatever app handles ACTION_VIEW for it.
                    voucherButton.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(voucherUrl))));
                    ViewGroup recordContent = row.findViewById(R.id.record_content);
                    // Without a record_content container the button is dropped, but the row is
                    // still added.
                    if (recordContent != null) recordContent.addView(voucherButton);
                }
                recordsContainer.addView(row);
            } catch (Exception e) { e.printStackTrace(); }
        }
        // As with coin rows, the empty text depends on the rows actually added.
        tvEmpty.setVisibility(recordsContainer.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
