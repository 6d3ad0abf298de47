/*
 * Lists the user's collected articles and opens one on tap. onCreate builds the RecyclerView and
 * the ArticleAdapter with an empty list. onResume calls loadFavorites each time the screen comes
 * to the front; it fetches on a worker thread, posts the result back with runOnUiThread and
 * replaces the adapter's list whole. tvEmpty, through showEmpty, serves as both the empty line and
 * the error line.
 */
package com.rennovan.xumu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
 * 我的收藏 — 已收藏文章列表（ArticleAdapter，无头部），点击打开文章
 *
 * The list is reloaded in onResume, so an article un-collected on the article screen is gone when
 * the user comes back here.
 */
public class FavoriteActivity extends AppCompatActivity {
    private ArticleAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        tvEmpty = findViewById(R.id.tv_empty);
        RecyclerView rv = findViewById(R.id.rv_favorites);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // Passes the id and the title, so ArticleDetailActivity can show the title before its own
        // load finishes.
        adapter = new ArticleAdapter(new ArrayList<>(), item -> {
            Intent intent = new Intent(this, ArticleDetailActivity.class);
            intent.putExtra(ArticleDetailActivity.EXTRA_ID, item.id);
            intent.putExtra(ArticleDetailActivity.EXTRA_TITLE, item.title);
            startActivity(intent);
        });
        rv.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFavorites();
    }

    /**
     * GET /api/article/favorites with the token. A body code 401 goes to AuthUtil; any other
     * failure shows the empty text with a failure message instead of 暂无收藏.
     */
    private void loadFavorites() {
        // Read again on each resume, so a login made elsewhere is used when the user comes back.
        String token = getSharedPreferences("qqhk_data", MODE_PRIVATE).getString("token", "");
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("https://app.example/api/article/favorites").openConnection();
                conn.setRequestMethod("GET");
                // Without a token the request goes out with no Authorization header, and the body
                // code decides what shows.
                if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // An HTTP error status throws here and ends in the catch with 网络异常. Only a 401 in
                // the body code reaches AuthUtil.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                conn.disconnect();
                JSONObject json = new JSONObject(sb.toString());
                int code = json.optInt("code", -1);
                if (code == 401) {
                    String msg = json.optString("message", "");
                    runOnUiThread(() -> AuthUtil.checkTokenExpiry(FavoriteActivity.this, 401, msg));
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                // On this failure the adapter keeps its previous items while the message shows.
                if (code != 0 || data == null) {
                    runOnUiThread(() -> showEmpty("加载失败，请稍后重试"));
                    return;
                }
                JSONArray arr = data.optJSONArray("list");
                List<ArticleItem> list = new ArrayList<>();
                // A missing list array gives an empty list and so the 暂无收藏 text; null entries are
                // skipped.
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null) list.add(new ArticleItem(o));
                }
                runOnUiThread(() -> {
                    // Replaced before the empty check, so an empty result also clears items
                    // un-collected since the last visit.
                    adapter.updateList(list);
                    if (list.isEmpty()) showEmpty("暂无收藏，去首页看看吧");
                    else tvEmpty.setVisibility(View.GONE);
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> showEmpty("网络异常，请稍后重试"));
            }
        }).start();
    }

    /**
     * Only shows the text; the caller decides whether the list is replaced.
     */
    private void showEmpty(String text) {
        tvEmpty.setText(text);
        tvEmpty.setVisibility(View.VISIBLE);
    }
}
