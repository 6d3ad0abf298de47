/*
 * Shows one team member's income records and withdrawal records, switched by two tabs. The member
 * id and name arrive as intent extras. Each tab load clears the list, then a background thread
 * GETs the first page of up to 50 records with the bearer token from "qqhk_data", maps the JSON
 * into DetailItem rows and posts them to the UI thread. The showIncome field, written by tab
 * clicks, lets those posted callbacks drop a reply meant for the tab that is no longer shown. The
 * activity and its adapter share one item list, and the adapter builds each row's views in code.
 */
package com.rennovan.xumu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 团队成员明细页 —— 显示某个子成员的收入明细和提现明细
 * 通过 intent member_id 接收成员ID
 */
public class TeamDetailActivity extends AppCompatActivity {
    /**
     * The same preference file the splash screen reads the login token from.
     */
    private static final String PREFS_NAME = "qqhk_data";

    /**
     * Defaults to 0 when the extra is missing, and is placed in the request path unchanged.
     */
    private int memberId;
    /**
     * getStringExtra can return null, in which case string concatenation shows "null" in the
     * title.
     */
    private String memberName;
    private TextView tvTitle, tvMemberName, tvMemberCoins;
    private TextView tabIncome, tabWithdraw;
    private RecyclerView rvList;

    /**
     * The adapter is given this same list instance, so clearing it also empties what the adapter
     * draws.
     */
    private List<DetailItem> items = new ArrayList<>();
    private TeamDetailAdapter adapter;

    /**
     * True while the income tab is selected; written in switchTab and read only inside the
     * UI-thread callbacks of the loaders.
     */
    private boolean showIncome = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_detail);

        memberId = getIntent().getIntExtra("member_id", 0);
        memberName = getIntent().getStringExtra("member_name");

        tvTitle = findViewById(R.id.tv_title);
        tvMemberName = findViewById(R.id.tv_member_name);
        tvMemberCoins = findViewById(R.id.tv_member_coins);
        tabIncome = findViewById(R.id.tab_income);
        tabWithdraw = findViewById(R.id.tab_withdraw);
        rvList = findViewById(R.id.rv_list);

        tvTitle.setText(memberName + " 的明细");
        tvMemberName.setText(memberName);

        rvList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TeamDetailAdapter(items);
        rvList.setAdapter(adapter);

        tabIncome.setOnClickListener(v -> switchTab(true));
        tabWithdraw.setOnClickListener(v -> switchTab(false));

        // Income is the tab shown first, matching the initial value of showIncome.
        loadIncome();
    }

    /**
     * Highlights the chosen tab in gold and bold, greys the other, then reloads. Pressing the tab
     * that is already active reloads it as well.
     */
    private void switchTab(boolean income) {
        showIncome = income;
        tabIncome.setTextColor(income ? 0xFFF5B81C : 0xFF666666);
        tabIncome.setTypeface(null, income ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        tabWithdraw.setTextColor(income ? 0xFF666666 : 0xFFF5B81C);
        tabWithdraw.setTypeface(null, income ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
        if (income) loadIncome(); else loadWithdraws();
    }

    // ========== 收入明细 ==========
    private void loadIncome() {
        // Clearing first leaves the screen empty while the request runs, and leaves it empty if
        // the request fails.
        items.clear();
        adapter.updateList(items);
        if (adapter != null) adapter.notifyDataSetChanged();
        // Network I/O has to run off the main thread. Each call starts a new thread, so quick tab
        // switching can leave several requests in flight at once.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String token = prefs.getString("token", "");
                // Only page 1 with a limit of 50 is requested, so at most 50 records are ever
                // shown.
                URL url = new URL("https://api.example/api/referral/team/" + memberId + "/income?page=1&limit=50");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
                // getInputStream throws for HTTP error statuses; that is caught below and shown as
                // a toast.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                JSONObject json = new JSONObject(sb.toString());
                // The list and total are updated only when code is 0. Any other code leaves the
                // cleared list; an exception also shows a toast.
                if (json.optInt("code") == 0) {
                    JSONObject data = json.optJSONObject("data");
                    // With no "data" object the thread returns without touching the UI; the
                    // finally block still runs.
                    if (data == null) { conn.disconnect(); return; }
                    int totalCoins = data.optInt("total_coins", 0);
                    JSONArray list = data.optJSONArray("list");
                    List<DetailItem> newItems = new ArrayList<>();
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject o = list.getJSONObject(i);
                            String type = o.optString("type", "");
                            int amount = o.optInt("amount", 0);
                            String remark = o.optString("remark", "");
                            String createdAt = o.optString("created_at", "");
                            // A timestamp of 16 or more characters is cut to its first 10; a
                            // shorter one is shown whole. The withdrawal list uses 10 as its
                            // threshold instead.
                            if (createdAt.length() >= 16) createdAt = createdAt.substring(0, 10);
                            int color = 0xFFF5B81C;
                            String typeName;
                            // Each known type gets a label and a badge colour; any unknown or
                            // empty type becomes "其他" in grey.
                            switch (type) {
                                case "referral": typeName = "推客佣金"; color = 0xFFF5B81C; break;
                                case "ad": typeName = "看广告"; color = 0xFFF5B81C; break;
                                case "checkin": typeName = "签到"; color = 0xFFF5B81C; break;
                                case "bonus": typeName = "代理分红"; color = 0xFFD89010; break;
                                case "share": typeName = "分享奖励"; color = 0xFFD89010; break;
                                default: typeName = "其他"; color = 0xFF666666; break;
                            }
                            // The amount always gets a leading "+", so amount 30 shows as "+30金币".
                            newItems.add(new DetailItem(typeName, "+" + amount + "金币", createdAt, color));
                        }
                    }
                    runOnUiThread(() -> {
                        // A reply that comes after the user switched tabs is dropped.
                        if (!showIncome) return;
                        // total_coins defaults to 0 when absent, and is written only together with
                        // the list.
                        tvMemberCoins.setText("累计收入: " + totalCoins + "金币");
                        items.clear();
                        items.addAll(newItems);
                        adapter.updateList(items);
                    });
                }
                conn.disconnect();
            } catch (Exception e) {
                // A network, HTTP or JSON failure logs the stack trace and shows a toast; the
                // cleared list stays empty.
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(TeamDetailActivity.this, "加载失败", Toast.LENGTH_SHORT).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // ========== 提现明细 ==========
    private void loadWithdraws() {
        // tvMemberCoins is not touched on this tab, so it keeps the total from the last income
        // load.
        items.clear();
        adapter.updateList(items);
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String token = prefs.getString("token", "");
                URL url = new URL("https://api.example/api/referral/team/" + memberId + "/withdraws?page=1&limit=50");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                JSONObject json = new JSONObject(sb.toString());
                if (json.optInt("code") == 0) {
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) { conn.disconnect(); return; }
                    JSONArray list = data.optJSONArray("list");
                    List<DetailItem> newItems = new ArrayList<>();
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject o = list.getJSONObject(i);
                            // Withdrawal amounts are parsed as doubles, while income amounts are
                            // whole coin counts.
                            double amount = o.optDouble("amount", 0);
                            double fee = o.optDouble("fee", 0);
                            double actual = o.optDouble("actual_amount", 0);
                            String withdrawType = o.optString("withdraw_type", "");
                            String status = o.optString("status", "");
                            String createdAt = o.optString("created_at", "");
                            if (createdAt.length() >= 10) createdAt = createdAt.substring(0, 10);

                            // Any withdraw_type other than "auto", including an empty one, is
                            // labelled as an invoice transfer.
                            String typeName = withdrawType.equals("auto") ? "自动提现" : "发票转账";
                            String statusName; int statusColor;
                            // An unknown status is shown as its raw text in grey; an empty status
                            // gives an empty subtitle.
                            switch (status) {
                                case "pending": statusName = "待审核"; statusColor = 0xFFF5B81C; break;
                                case "approved": statusName = "已通过"; statusColor = 0xFFF5B81C; break;
                                case "completed": statusName = "已完成"; statusColor = 0xFFF5B81C; break;
                                case "rejected": statusName = "已拒绝"; statusColor = 0xFFE02424; break;
                                default: statusName = status; statusColor = 0xFF666666; break;
                            }
                            // The fee part is added only when it is positive: amount 100 with fee
                            // 6.5 and type "auto" gives "自动提现 100.00元（含税6.50元）".
                            String feeStr = fee > 0 ? "（含税" + String.format("%.2f", fee) + "元）" : "";
                            String desc = typeName + " " + String.format("%.2f", amount) + "元" + feeStr;
                            // The description fills the title slot, the status name the subtitle,
                            // and the status colour the badge.
                            newItems.add(new DetailItem(desc, statusName, createdAt, statusColor));
                        }
                    }
                    runOnUiThread(() -> {
                        // Dropped if the user has switched back to the income tab in the meantime.
                        if (showIncome) return;
                        items.clear();
                        items.addAll(newItems);
                        adapter.updateList(items);
                    });
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(TeamDetailActivity.this, "加载失败", Toast.LENGTH_SHORT).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // ========== 数据模型 ==========
    static class DetailItem {
        /**
         * color fills the row's badge background; the three strings are shown as they are.
         */
        String title, subtitle, date;
        int color;
        DetailItem(String t, String s, String d, int c) { title=t; subtitle=s; date=d; color=c; }
    }

    // ========== 内嵌 RecyclerView Adapter ==========
    static class TeamDetailAdapter extends RecyclerView.Adapter<TeamDetailAdapter.ViewHolder> {
        /**
         * Replaced by updateList; getItemCount treats null as an empty list.
         */
        private List<DetailItem> items;
        TeamDetailAdapter(List<DetailItem> items) { this.items = items; }
        /**
         * Swaps the reference and redraws every row; passing in the activity's own list just
         * forces a full refresh.
         */
        void updateList(List<DetailItem> newList) { this.items = newList; notifyDataSetChanged(); }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            // Each row is a horizontal line: a badge, an info column that takes the remaining
            // width, and the date on the right.
            LinearLayout layout = new LinearLayout(ctx);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12));
            layout.setBackgroundColor(0xFFFFFFFF);
            layout.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The badge never gets text; binding only sets its background, so it shows as a small
            // rounded swatch sized by its padding.
            TextView badge = new TextView(ctx);
            // Ids are generated to be unique, but the holder keeps direct references, so no lookup
            // by id is needed.
            badge.setId(View.generateViewId());
            badge.setPadding(dp(ctx, 6), dp(ctx, 2), dp(ctx, 6), dp(ctx, 2));
            badge.setTextSize(11);
            badge.setTextColor(0xFFFFFFFF);
            layout.addView(badge);

            LinearLayout info = new LinearLayout(ctx);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(dp(ctx, 10), 0, 0, 0);
            // Width 0 with weight 1 lets this column take all the space left after the badge and
            // the date.
            info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView title = new TextView(ctx); title.setId(View.generateViewId());
            title.setTextSize(14); title.setTextColor(0xFF141414); title.setTypeface(null, android.graphics.Typeface.BOLD);
            info.addView(title);
            TextView subtitle = new TextView(ctx); subtitle.setId(View.generateViewId());
            subtitle.setTextSize(12); subtitle.setTextColor(0xFF666666);
            subtitle.setPadding(0, dp(ctx, 2), 0, 0);
            info.addView(subtitle);
            layout.addView(info);

            TextView dateTv = new TextView(ctx); dateTv.setId(View.generateViewId());
            dateTv.setTextSize(11); dateTv.setTextColor(0xFF999999);
            layout.addView(dateTv);

            return new ViewHolder(layout, badge, title, subtitle, dateTv);
        }

        @Override
        public void onBindViewHolder(ViewHolder h, int pos) {
            DetailItem it = items.get(pos);
            h.titleTv.setText(it.title);
            h.subtitleTv.setText(it.subtitle);
            h.dateTv.setText(it.date);
            // A new drawable is made for each bind, so rows never share one mutable background;
            // the corners are rounded to 8 dp.
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(h.itemView.getContext(), 8));
            bg.setColor(it.color);
            h.badgeTv.setBackground(bg);
        }

        @Override
        public int getItemCount() { return items != null ? items.size() : 0; }
        /**
         * Converts dp to pixels rounded to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5
         * = 8 px.
         */
        private int dp(Context ctx, int dp) { return (int)(dp * ctx.getResources().getDisplayMetrics().density + 0.5f); }

        /**
         * Holds the four TextViews made in onCreateViewHolder so binding never has to search the
         * view tree.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView badgeTv, titleTv, subtitleTv, dateTv;
            ViewHolder(View v, TextView badge, TextView title, TextView sub, TextView date) {
                super(v); badgeTv=badge; titleTv=title; subtitleTv=sub; dateTv=date;
            }
        }
    }
}
