/*
 * Builds and binds a RecyclerView list of article cards, optionally preceded by one header view
 * that shifts every data position down by one. Card views are assembled in code in
 * onCreateViewHolder, and their child views are handed to ArticleHolder so binding never searches
 * the view tree. onBindViewHolder fills the title, summary, channel tag and a meta line joined
 * with " · ", then calls loadThumb. loadThumb checks a shared LRU bitmap cache and otherwise
 * downloads on a background thread. Each ImageView's tag holds the URL it currently expects, so a
 * late download for a recycled row is not shown.
 */
package com.rennovan.xumu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

/**
 * 顺序文章列表 RecyclerView Adapter
 *
 * ViewType:
 *   HEADER  — 头部视图，由 setHeaderView 传入
 *   ARTICLE — 文章卡片（缩略图懒加载）
 */
public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids. TYPE_HEADER is returned only for position 0, and only while a header view is
     * set.
     */
    private static final int TYPE_HEADER  = 0;
    private static final int TYPE_ARTICLE = 1;

    public interface OnArticleClickListener {
        void onClick(ArticleItem item);
    }

    /**
     * Replaced wholesale by updateList. It may be null, which is treated as an empty list.
     */
    private List<ArticleItem>      items;
    private OnArticleClickListener listener;
    /**
     * When non-null, the header occupies adapter position 0 and every article sits one position
     * later.
     */
    private View                   headerView;

    public ArticleAdapter(List<ArticleItem> items, OnArticleClickListener listener) {
        this.items    = items;
        this.listener = listener;
    }

    /**
     * No notify call is made here, so setting or clearing the header after rows are shown does not
     * by itself refresh positions.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    /**
     * The given list is stored as is, and notifyDataSetChanged rebinds every visible row.
     */
    public void updateList(List<ArticleItem> newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with a header, position 0 is the header and position 1 shows items[0].
        return (position == 0 && headerView != null) ? TYPE_HEADER : TYPE_ARTICLE;
    }

    @Override
    public int getItemCount() {
        // For example, 5 items plus a header gives a count of 6.
        int base = items != null ? items.size() : 0;
        return headerView != null ? base + 1 : base;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // Every holder of this type wraps the same header View instance.
            return new HeaderHolder(headerView);
        }

        Context ctx = parent.getContext();

        // 外层：CardView 白色圆角卡片
        androidx.cardview.widget.CardView card =
                new androidx.cardview.widget.CardView(ctx);
        RecyclerView.LayoutParams cardLp =
                new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
        card.setLayoutParams(cardLp);
        // Sizes are given in dp and converted by dp(); 12 dp at density 2.0 becomes 24 px.
        card.setRadius(dp(ctx, 12));
        card.setCardBackgroundColor(Color.WHITE);
        card.setCardElevation(0f);
        card.setUseCompatPadding(true);
        card.setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10));

        // 横向布局：左侧文字 + 右侧缩略图
        LinearLayout hLayout = new LinearLayout(ctx);
        hLayout.setOrientation(LinearLayout.HORIZONTAL);

        // ── 左侧文字区 ──────────────────────────────────────────
        LinearLayout textCol = new LinearLayout(ctx);
        textCol.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the text column take all width left over after the fixed-size
        // thumbnail.
        LinearLayout.LayoutParams textColLp =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        textCol.setLayoutParams(textColLp);

        // 标题
        TextView titleTv = new TextView(ctx);
        titleTv.setTextSize(15);
        titleTv.setTextColor(0xFF141414);
        titleTv.setTypeface(null, android.graphics.Typeface.BOLD);
        titleTv.setMaxLines(2);
        titleTv.setLineSpacing(dp(ctx, 2), 1f);
        textCol.addView(titleTv);

        // 摘要
        TextView summaryTv = new TextView(ctx);
        summaryTv.setTextSize(12);
        summaryTv.setTextColor(0xFF999999);
        summaryTv.setMaxLines(2);
        summaryTv.setPadding(0, dp(ctx, 5), 0, 0);
        summaryTv.setLineSpacing(dp(ctx, 1), 1f);
        textCol.addView(summaryTv);

        // 频道标签 + 阅读量行
        LinearLayout tagRow = new LinearLayout(ctx);
        tagRow.setOrientation(LinearLayout.HORIZONTAL);
        tagRow.setGravity(Gravity.CENTER_VERTICAL);
        tagRow.setPadding(0, dp(ctx, 8), 0, 0);

        TextView channelTv = new TextView(ctx);
        channelTv.setTextSize(11);
        channelTv.setTextColor(0xFFD89010);
        channelTv.setPadding(dp(ctx, 6), dp(ctx, 2), dp(ctx, 6), dp(ctx, 2));
        channelTv.setGravity(Gravity.CENTER);
        GradientDrawable tagBg = new GradientDrawable();
        tagBg.setCornerRadius(dp(ctx, 4));
        tagBg.setColor(0xFFF7EDC8);
        channelTv.setBackground(tagBg);
        tagRow.addView(channelTv);

        TextView metaTv = new TextView(ctx);
        metaTv.setTextSize(11);
        metaTv.setTextColor(0xFF999999);
        metaTv.setPadding(dp(ctx, 7), 0, 0, 0);
        metaTv.setMaxLines(1);
        metaTv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        tagRow.addView(metaTv);

        textCol.addView(tagRow);
        hLayout.addView(textCol);

        // ── 右侧缩略图（CardView 圆角容器）──────────────────────
        androidx.cardview.widget.CardView thumbCard =
                new androidx.cardview.widget.CardView(ctx);
        // The thumbnail box is fixed at THUMB_W by THUMB_H dp; the image inside is center-cropped
        // to fill it.
        LinearLayout.LayoutParams thumbLp =
                new LinearLayout.LayoutParams(dp(ctx, THUMB_W), dp(ctx, THUMB_H));
        thumbLp.setMarginStart(dp(ctx, 10));
        thumbCard.setLayoutParams(thumbLp);
        thumbCard.setRadius(dp(ctx, 8));
        thumbCard.setCardElevation(0f);
        thumbCard.setCardBackgroundColor(0xFFF7EDC8);
        thumbCard.setPreventCornerOverlap(false);

        ImageView thumbIv = new ImageView(ctx);
        FrameLayout.LayoutParams ivLp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        thumbIv.setLayoutParams(ivLp);
        thumbIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbCard.addView(thumbIv);
        hLayout.addView(thumbCard);

        card.addView(hLayout);
        // The holder keeps direct references to the four text views, the thumbnail wrapper and the
        // image, so binding sets them without lookups.
        return new ArticleHolder(card, titleTv, summaryTv, channelTv, metaTv, thumbCard, thumbIv);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders carry no per-position data, so they need no binding.
        if (!(holder instanceof ArticleHolder)) return;

        // For example, with a header, position 3 maps to items[2]. Any index outside the list is
        // ignored.
        int dataIdx = (headerView != null) ? position - 1 : position;
        if (dataIdx < 0 || dataIdx >= (items != null ? items.size() : 0)) return;

        ArticleItem item = items.get(dataIdx);
        ArticleHolder h  = (ArticleHolder) holder;

        h.titleTv.setText(item.title);
        h.summaryTv.setText(item.summary);
        // summary and channel must be non-null because isEmpty is called on them directly. An
        // empty value hides its view with GONE so it takes no space.
        h.summaryTv.setVisibility(item.summary.isEmpty() ? View.GONE : View.VISIBLE);
        h.channelTv.setText(item.channel);
        h.channelTv.setVisibility(item.channel.isEmpty() ? View.GONE : View.VISIBLE);

        // 元信息栏：日期 · 作者 · 阅读量
        StringBuilder meta = new StringBuilder();
        // date must also be non-null. Separators below are added only between non-empty parts.
        if (!item.date.isEmpty()) meta.append(item.date);
        // A null or empty author falls back to a fixed string, so author is never empty at this
        // point.
        String author = (item.author != null && !item.author.isEmpty()) ? item.author : "示例品牌";

        if (!author.isEmpty()) {
            if (meta.length() > 0) meta.append(" · ");
            meta.append(author);
        }
        // For example, a date D, an author A and 12345 views give "D · A · 1.2万阅读".
        String views = formatViews(item.viewCount);
        if (!views.isEmpty()) {
            if (meta.length() > 0) meta.append(" · ");
            meta.append(views);
        }
        h.metaTv.setText(meta.toString());

        // 缩略图 — 使用全局 LRU 缓存，有网络 URL 时展示
        if (item.imageUrl != null && !item.imageUrl.isEmpty()) {
            h.thumbWrap.setVisibility(View.VISIBLE);
            // The tag records which URL this row now wants. Clearing the drawable first keeps a
            // recycled row's old image from showing while loading.
            h.thumbIv.setTag(item.imageUrl);
            h.thumbIv.setImageDrawable(null);
            loadThumb(h.thumbIv, item.imageUrl);
        } else {
            // A null tag makes any pending download for this view skip setting its bitmap.
            h.thumbIv.setTag(null);
            h.thumbIv.setImageDrawable(null);
            h.thumbWrap.setVisibility(View.GONE);
        }

        // The item is captured at bind time, while the listener is read when the click happens.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(item);
        });
    }

    /** 将阅读量格式化为 "1234阅读" / "1.2万阅读" */
    public static String formatViews(int count) {
        // Zero or negative counts return an empty string, so the views segment is dropped. For
        // example, 9999 gives "9999阅读", while 12345 becomes 1.2345 and is formatted as "1.2万阅读".
        if (count <= 0) return "";
        if (count >= 10000) {
            return String.format(Locale.CHINA, "%.1f万阅读", count / 10000.0);
        }
        return count + "阅读";
    }

    // 全局 LRU 缩略图缓存：4MB，key=imageUrl value=Bitmap
    private static final android.util.LruCache<String, Bitmap> THUMB_CACHE =
            new android.util.LruCache<String, Bitmap>(4 * 1024 * 1024) {
                // Entries are measured in bytes, so the 4 * 1024 * 1024 limit caps the total
                // bitmap memory and evicts the least recently used entries first.
                @Override protected int sizeOf(String key, Bitmap bmp) {
                    return bmp.getByteCount();
                }
            };

    /**
     * THUMB_W and THUMB_H are in dp. MAX_THUMB_PX is a pixel width limit for downloaded bitmaps.
     */
    private static final int THUMB_W = 78;
    private static final int THUMB_H = 62;
    private static final int MAX_THUMB_PX = 640;

    /**
     * The cache is shared by all adapters. A null URL returns null, and cacheThumb ignores null
     * arguments, since LruCache rejects null keys and values.
     */
    public static Bitmap cachedThumb(String url) {
        return url == null ? null : THUMB_CACHE.get(url);
    }
    public static void cacheThumb(String url, Bitmap bmp) {
        if (url != null && bmp != null) THUMB_CACHE.put(url, bmp);
    }

    // ── 下载图片到 ImageView ─────────────────────────────────
    private static void loadThumb(ImageView iv, String url) {
        // 先查全局缓存，命中则直接设置，无需发请求
        Bitmap cached = THUMB_CACHE.get(url);
        // On a cache hit the bitmap is set synchronously on the calling thread, and no thread is
        // started.
        if (cached != null) {
            iv.setImageBitmap(cached);
            return;
        }
        // Each uncached bind starts a new thread with 8-second connect and read timeouts. Any
        // exception leaves bmp null, so nothing is cached or shown.
        new Thread(() -> {
            Bitmap bmp = null;
            java.io.InputStream in = null;
            java.net.HttpURLConnection conn = null;
            try {
                java.net.URL u = new java.net.URL(url);
                conn = (java.net.HttpURLConnection) u.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                in  = conn.getInputStream();
                bmp = android.graphics.BitmapFactory.decodeStream(in);
            } catch (Throwable ignored) {
            } finally {
                try { if (in   != null) in.close();   } catch (Throwable ignored) {}
                if (conn != null) conn.disconnect();
            }
            // decodeStream returns null for data it cannot decode.
            if (bmp == null) return;
            // 缩放过大的图片，避免内存溢出
            if (bmp.getWidth() > MAX_THUMB_PX) {
                // The aspect ratio is kept using integer arithmetic. For example, 1280x960 becomes
                // 640x480 because 960*640/1280 = 480. Math.max keeps the height at least 1 for
                // very wide images.
                int h2 = Math.max(1, bmp.getHeight() * MAX_THUMB_PX / bmp.getWidth());
                try {
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp, MAX_THUMB_PX, h2, true);
                    // createScaledBitmap may return the same object, so the original is recycled
                    // only when a distinct copy was made. If scaling throws, the unscaled bitmap
                    // is kept.
                    if (scaled != bmp) bmp.recycle();
                    bmp = scaled;
                } catch (Throwable ignored) {}
            }
            // 存入全局缓存
            THUMB_CACHE.put(url, bmp);
            final Bitmap result = bmp;
            // post runs the update on the view's UI thread. The tag check drops the result if the
            // view has since been rebound to another URL or cleared.
            iv.post(() -> {
                if (url.equals(iv.getTag())) iv.setImageBitmap(result);
            });
        }).start();
    }

    private int dp(Context ctx, int val) {
        // The result is rounded to the nearest pixel. For example, 10 dp at density 2.625 gives
        // 26.25 + 0.5, truncated to 26.
        return (int)(val * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ── ViewHolder ───────────────────────────────────────────

    static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View v) { super(v); }
    }

    static class ArticleHolder extends RecyclerView.ViewHolder {
        TextView  titleTv, summaryTv, channelTv, metaTv;
        View      thumbWrap;
        ImageView thumbIv;

        ArticleHolder(View v, TextView title, TextView summary,
                      TextView channel, TextView meta, View thumbWrap, ImageView thumbIv) {
            super(v);
            this.titleTv   = title;
            this.summaryTv = summary;
            this.channelTv = channel;
            this.metaTv    = meta;
            this.thumbWrap = thumbWrap;
            this.thumbIv   = thumbIv;
        }
    }
}
