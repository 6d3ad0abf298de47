/*
 * Shows one article fetched by id and lets a logged-in user flip its collected state. onCreate
 * reads the id and optional title from the intent, wires the buttons and starts loadArticle.
 * loadArticle and toggleCollect each run one HTTP request on a new thread, parse the answer read
 * by readBody, and pass results back through runOnUiThread. That runnable is the only place views
 * and the collected field change. The token is read from the qqhk_data preferences for each
 * request rather than kept in a field.
 */
package com.rennovan.xumu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 文章详情 — 标题、元信息、正文、收藏/取消收藏
 *
 * Started with the article's id (EXTRA_ID) and, optionally, its title (EXTRA_TITLE), which shows
 * until the full article arrives. The collect button stays disabled until the article has loaded.
 */
public class ArticleDetailActivity extends AppCompatActivity {

    /**
     * Intent extra keys: EXTRA_ID carries a long and EXTRA_TITLE a String, as read in onCreate.
     */
    public static final String EXTRA_ID = "article_id";
    public static final String EXTRA_TITLE = "article_title";
    private static final String API_BASE = "https://app.example";

    private TextView tvTitle, tvMeta, tvContent;
    private Button btnCollect;
    private long articleId;
    /**
     * Local copy of the server's collected flag for this article. It is written only inside UI
     * runnables and drives the button text and the toast wording.
     */
    private boolean collected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);

        tvTitle = findViewById(R.id.tv_article_title);
        tvMeta = findViewById(R.id.tv_meta);
        tvContent = findViewById(R.id.tv_content);
        btnCollect = findViewById(R.id.btn_collect);

        // A missing extra gives 0, which still goes into the request path as /api/article/0, and
        // the server's answer decides what shows.
        articleId = getIntent().getLongExtra(EXTRA_ID, 0);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) tvTitle.setText(title);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Stays disabled until a successful load, so a tap cannot toggle before the current
        // collected state is known.
        btnCollect.setEnabled(false);
        btnCollect.setOnClickListener(v -> {
            // Read at click time, so a login made from here counts on the next tap.
            String token = getSharedPreferences("qqhk_data", MODE_PRIVATE).getString("token", "");
            // An empty token means no login. This activity stays under LoginActivity, so coming
            // back keeps the loaded article, and the next tap reads the new token.
            if (token.isEmpty()) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, LoginActivity.class));
                return;
            }
            toggleCollect(token);
        });

        loadArticle();
    }

    /**
     * GET /api/article/{id}, with the token when there is one so the server can tell whether this
     * user has collected it. A failure leaves the title and shows a message in place of the text.
     */
    private void loadArticle() {
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        // Read on the UI thread before the worker starts; the lambda captures this value.
        String token = prefs.getString("token", "");
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(API_BASE + "/api/article/" + articleId).openConnection();
                conn.setRequestMethod("GET");
                if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // readBody returns the body for error statuses too, so a server message in a 4xx
                // or 5xx answer still reaches the code check. A non-JSON body throws and lands in
                // the catch.
                JSONObject json = new JSONObject(readBody(conn));
                conn.disconnect();
                JSONObject data = json.optJSONObject("data");
                // A missing code reads as -1, so a body without one counts as failure. The text
                // falls back to 文章加载失败 when the server sends no message.
                if (json.optInt("code", -1) != 0 || data == null) {
                    String msg = json.optString("message", "");
                    runOnUiThread(() -> tvContent.setText(msg.isEmpty() ? "文章加载失败" : msg));
                    return;
                }
                ArticleItem item = new ArticleItem(data);
                String content = data.optString("content", "");
                boolean isCollected = data.optBoolean("collected", false);
                runOnUiThread(() -> {
                    tvTitle.setText(item.title);
                    tvMeta.setText(metaLine(item));
                    tvContent.setText(content);
                    // Assigned inside the UI runnable, so the field is only written on the main
                    // thread, as in toggleCollect.
                    collected = isCollected;
                    btnCollect.setText(collected ? "已收藏" : "收藏");
                    btnCollect.setEnabled(true);
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> tvContent.setText("网络异常，请稍后重试"));
            }
        }).start();
    }

    /**
     * POST /api/article/{id}/collect flips the collected state on the server, which answers with
     * the new state. The button is disabled while the request runs so taps cannot pile up.
     */
    private void toggleCollect(String token) {
        // Disabled before the thread starts. Each exit below (401, failure, success, exception)
        // enables it again.
        btnCollect.setEnabled(false);
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(API_BASE + "/api/article/" + articleId + "/collect").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    // The body is an empty JSON object; only the path and the token identify the
                    // request.
                    os.write("{}".getBytes(StandardCharsets.UTF_8));
                }
                JSONObject json = new JSONObject(readBody(conn));
                conn.disconnect();
                int code = json.optInt("code", -1);
                String msg = json.optString("message", "");
                // 401 is checked before data, so an expired login clears the token and opens
                // LoginActivity through AuthUtil instead of showing a toast.
                if (code == 401) {
                    runOnUiThread(() -> {
                        btnCollect.setEnabled(true);
                        AuthUtil.checkTokenExpiry(ArticleDetailActivity.this, 401, msg);
                    });
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                if (code != 0 || data == null) {
                    runOnUiThread(() -> {
                        btnCollect.setEnabled(true);
                        Toast.makeText(this, msg.isEmpty() ? "操作失败" : msg, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                // The button follows the server's answer, not a local flip. If data lacks
                // collected, it reads false and the button shows 收藏.
                boolean isCollected = data.optBoolean("collected", false);
                runOnUiThread(() -> {
                    collected = isCollected;
                    btnCollect.setText(collected ? "已收藏" : "收藏");
                    btnCollect.setEnabled(true);
                    Toast.makeText(this, collected ? "已收藏" : "已取消收藏", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    btnCollect.setEnabled(true);
                    Toast.makeText(this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /** 频道 · 日期 · 作者 · 阅读量, leaving out empty parts. */
    private static String metaLine(ArticleItem item) {
        StringBuilder sb = new StringBuilder();
        // Example: channel A, empty date, author B and formatted views V give "A · B · V". The
        // separator goes only between non-empty parts, so no dot leads or trails.
        for (String part : new String[] {item.channel, item.date, item.author,
                ArticleAdapter.formatViews(item.viewCount)}) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(part);
        }
        return sb.toString();
    }

    /** Reads the body of any status: the server's error answers carry JSON too. */
    private static String readBody(HttpURLConnection conn) throws Exception {
        // getResponseCode sends the request and waits. For status 400 and up getInputStream would
        // throw, so the error stream is read instead.
        int status = conn.getResponseCode();
        BufferedReader br = new BufferedReader(new InputStreamReader(
                status >= 400 ? conn.getErrorStream() : conn.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line).append('\n');
        br.close();
        return sb.toString();
    }
}
