/*
 * Builds the home tab in code: one RecyclerView backed by ArticleAdapter. The adapter's header is a
 * short dark card that sends the user to the earn tab through MainActivity.switchTab(1), with a
 * status line under it for loading, empty and failed states. The article list is fetched once on a
 * worker thread when the view is built, and again when the failed status line is tapped; a click
 * on an article opens ArticleDetailActivity with the article's id and title.
 */
package com.rennovan.xumu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：赚金币入口卡片 + 畜牧资讯文章列表
 */
public class HomeFragment {

    private static final String TAG = "HomeFragment";
    private static final String API_BASE = "https://app.example";
    /**
     * Main-looper handler. The list and the status line are only touched through it from the
     * worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MainActivity mainActivity;
    private Context mContext;
    private ArticleAdapter adapter;
    private TextView tvStatus;

    /** Must be called before createView, since the header card's click goes through it. */
    public void setMainActivity(MainActivity activity) {
        this.mainActivity = activity;
    }

    /**
     * 主入口 — 创建首页视图并开始加载文章列表
     */
    public View createView(Context context) {
        mContext = context;

        RecyclerView rv = new RecyclerView(context);
        rv.setBackgroundColor(0xFFF5F5F5);
        rv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rv.setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 16));
        rv.setClipToPadding(false);
        rv.setLayoutManager(new LinearLayoutManager(context));

        adapter = new ArticleAdapter(new ArrayList<>(), this::openArticle);
        adapter.setHeaderView(buildHeader(context));
        rv.setAdapter(adapter);

        loadArticles();
        return rv;
    }

    /**
     * The header: the earn card and, under it, the status line. The whole card is the click
     * target for the earn tab; the status line only reacts while it shows a failure.
     */
    private View buildHeader(Context context) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        // RecyclerView needs its own LayoutParams type on a direct child.
        header.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setCornerRadius(dp(context, 12));
        cardBg.setColor(0xFF141414);
        card.setBackground(cardBg);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(dp(context, 4), dp(context, 8), dp(context, 4), dp(context, 4));
        card.setLayoutParams(cardLp);

        LinearLayout textCol = new LinearLayout(context);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView tvCardTitle = new TextView(context);
        tvCardTitle.setText("💰 看资讯，赚金币");
        tvCardTitle.setTextSize(16);
        tvCardTitle.setTextColor(0xFFF5B81C);
        tvCardTitle.setTypeface(null, Typeface.BOLD);
        textCol.addView(tvCardTitle);
        TextView tvCardDesc = new TextView(context);
        tvCardDesc.setText("每日签到、看视频、开宝箱，金币可兑换余额");
        tvCardDesc.setTextSize(12);
        tvCardDesc.setTextColor(0xB3FFFFFF);
        tvCardDesc.setPadding(0, dp(context, 4), 0, 0);
        textCol.addView(tvCardDesc);
        card.addView(textCol);

        TextView tvGo = new TextView(context);
        tvGo.setText("去赚钱 ›");
        tvGo.setTextSize(13);
        tvGo.setTextColor(0xFF141414);
        tvGo.setTypeface(null, Typeface.BOLD);
        tvGo.setGravity(Gravity.CENTER);
        tvGo.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
        GradientDrawable goBg = new GradientDrawable();
        goBg.setCornerRadius(dp(context, 16));
        goBg.setColor(0xFFF5B81C);
        tvGo.setBackground(goBg);
        card.addView(tvGo);

        // Tab 1 is the earn tab in MainActivity's order (首页、赚钱、推客).
        card.setOnClickListener(v -> {
            if (mainActivity != null) mainActivity.switchTab(1);
        });
        header.addView(card);

        tvStatus = new TextView(context);
        tvStatus.setText("加载中...");
        tvStatus.setTextSize(14);
        tvStatus.setTextColor(0xFF999999);
        tvStatus.setGravity(Gravity.CENTER);
        tvStatus.setPadding(0, dp(context, 40), 0, dp(context, 40));
        tvStatus.setOnClickListener(v -> {
            // Only a failed load offers a retry; taps on the loading or empty text do nothing.
            if ("加载失败，点击重试".contentEquals(tvStatus.getText())) loadArticles();
        });
        header.addView(tvStatus);
        return header;
    }

    /**
     * GET /api/article/list on a worker thread. Any failure (network, HTTP status, a non-zero body
     * code or bad JSON) shows the retry text and keeps the current list.
     */
    private void loadArticles() {
        tvStatus.setText("加载中...");
        tvStatus.setVisibility(View.VISIBLE);
        new Thread(() -> {
            List<ArticleItem> list = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(API_BASE + "/api/article/list").openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();
                    JSONObject json = new JSONObject(sb.toString());
                    JSONObject data = json.optJSONObject("data");
                    if (json.optInt("code", -1) == 0 && data != null) {
                        JSONArray arr = data.optJSONArray("list");
                        list = new ArrayList<>();
                        for (int i = 0; arr != null && i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o != null) list.add(new ArticleItem(o));
                        }
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "文章列表加载失败", e);
            }
            final List<ArticleItem> result = list;
            handler.post(() -> {
                if (result == null) {
                    tvStatus.setText("加载失败，点击重试");
                    tvStatus.setVisibility(View.VISIBLE);
                    return;
                }
                adapter.updateList(result);
                if (result.isEmpty()) {
                    tvStatus.setText("暂无文章");
                    tvStatus.setVisibility(View.VISIBLE);
                } else {
                    tvStatus.setVisibility(View.GONE);
                }
            });
        }).start();
    }

    /** Opens the article screen; the title is passed so it shows while the text loads. */
    private void openArticle(ArticleItem item) {
        if (mContext == null) return;
        Intent intent = new Intent(mContext, ArticleDetailActivity.class);
        intent.putExtra(ArticleDetailActivity.EXTRA_ID, item.id);
        intent.putExtra(ArticleDetailActivity.EXTRA_TITLE, item.title);
        mContext.startActivity(intent);
    }

    private int dp(Context ctx, int val) {
        return (int) (val * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
