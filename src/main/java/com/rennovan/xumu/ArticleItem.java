package com.rennovan.xumu;

import org.json.JSONObject;

/**
 * One article of the home feed and the favorites list, as ArticleAdapter shows it. The strings
 * are never null.
 */
public class ArticleItem {
    public final long id;
    public final String title;
    public final String summary;
    public final String channel;
    public final String date;
    public final String author;
    public final int viewCount;
    public final String imageUrl;

    public ArticleItem(JSONObject o) {
        id = o.optLong("id");
        title = o.optString("title", "");
        summary = o.optString("summary", "");
        channel = o.optString("channel", "");
        date = o.optString("date", "");
        author = o.optString("author", "");
        viewCount = o.optInt("viewCount", 0);
        imageUrl = o.optString("imageUrl", "");
    }
}
