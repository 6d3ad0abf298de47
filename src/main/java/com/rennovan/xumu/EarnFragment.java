/*
 * Builds a scrollable coin-earning screen entirely in code and keeps it in sync with a remote
 * server and with AdManager. Every reward action follows the same path: a click disables its
 * button, AdManager shows a rewarded ad, the success callback reports the ad (eCPM and rs_info) to
 * a server endpoint on a worker thread, and the result is posted back to the main-thread handler
 * to update views, toasts and the coin balance. Shared state lives in fields: the daily ad
 * counters and limits, two cooldown deadlines driven by one ticker, the treasure countdown, the
 * punch-slot view maps and the locally stored spin history. createView must run first, since it
 * stores the context and creates every view that later callbacks touch; release stops the
 * handler's pending work.
 */
package com.rennovan.xumu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 赚金币页
 *   - 金币卡片 + 看广告赚金币 / 开宝箱按钮
 *   - 进度卡
 *   - 转盘（看广告后旋转，本地记录历史）
 *   - 每日任务：签到 / 赚钱页 / 补体力 / 转盘 / 时间段打卡
 */
public class EarnFragment {

    // ── 公共状态 ─────────────────────────────────────────────
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by createView and read later by the treasure countdown, the punch refresh task,
     * setLotteryReward and LotteryView, so none of those may run before createView.
     */
    private Context mContext;

    private TextView balanceView;            // 当前金币余额
    private TextView progressView;             // "赚钱页已看 x / maxEarn"
    private Button watchBtn;                 // 看广告赚金币按钮
    private Button treasureBtn;               // 每日宝箱

    private TextView tvLotteryCount;         // 累计已转 N 次
    private TextView tvLotteryResult;         // 转盘状态（"点击转转盘/+N金币/冷却mm:ss"）
    private LinearLayout lotteryHistoryList;  // 转盘历史记录列表

    private LotteryView lotteryView; // 转盘自定义View
    /**
     * These views are created in createView and rewritten by updateCheckinUI and
     * updateSceneProgressUI; those methods null-check the progress texts but not the check-in
     * pair.
     */
    private TextView checkinStatusView;
    private Button checkinBtn;
    private TextView earnProgressText;
    private TextView staminaProgressText;
    private TextView turntableProgressText;

    // ── 每日广告进度 ───────────────────
    private int earnCount      = 0;
    private int staminaCount   = 0;
    private int turntableCount = 0;
    /**
     * Starting limits that show until AdManager.getDailyStatus reports the real counts and limits,
     * which overwrite all six fields.
     */
    private int maxEarn        = 60;
    private int maxStamina     = 45;
    private int maxTurntable   = 50;

    // 冷却 Runnable
    private long watchCdEndTs = 0;
    /**
     * Wall-clock deadline in milliseconds for the turntable cooldown; 0 means no cooldown, and the
     * shared ticker resets it to 0 once it passes.
     */
    private long lotteryCdEndTs = 0;
    /**
     * Holds the single running cooldown Runnable, or null when no countdown is active;
     * ensureCdTicker uses it to avoid starting a second loop.
     */
    private Runnable cdTicker = null;

    /**
     * Wall-clock end of the treasure cooldown in milliseconds, set by updateTreasureUi; 0 means
     * the button is not counting down.
     */
    private long treasureCountdownEnd = 0;
    /**
     * Re-posts itself every second while the deadline lies ahead, so the label counts down without
     * a network call per tick.
     */
    private final Runnable treasureCountdown = new Runnable() {
        @Override public void run() {
            long remain = treasureCountdownEnd - System.currentTimeMillis();
            if (treasureBtn == null) return;
            if (remain > 0) {
                // Splits the whole remaining seconds into m:ss with a zero-padded second part,
                // e.g. 75 500 ms remaining gives 75 s, shown as 1:15, and 65 s gives 1:05.
                int sec = (int)(remain / 1000);
                treasureBtn.setText("🎁 宝箱冷却中 " + (sec/60) + ":" + (sec%60<10?"0":"") + (sec%60));
                treasureBtn.setEnabled(false);
                handler.postDelayed(this, 1000);
            } else {
                // Once the deadline passes it asks the server for fresh treasure status instead of
                // simply re-enabling the button, so opened and total counts stay accurate.
                treasureCountdownEnd = 0;
                // Falls back to the button's own context when mContext is null, and skips the
                // reload if neither is available.
                Context ctx = mContext!=null ? mContext : treasureBtn.getContext();
                if (ctx != null) loadTreasureStatus(ctx);
            }
        }
    };

    // ── 时间段打卡 ──
    private Map<String, LinearLayout> punchRowMap = new HashMap<String, LinearLayout>();
    /**
     * Both maps are keyed by the punch type ids from createView (such as "punch_lunch") and let
     * updatePunchUI find the row's button and status text from a server slot's type.
     */
    private Map<String, Button> punchBtnMap = new HashMap<String, Button>();
    private Map<String, TextView> punchStatusMap = new HashMap<String, TextView>();
    /**
     * Set by release; volatile because the refresh task checks it to stop re-posting itself.
     */
    private volatile boolean released = false;
    /**
     * Reloads punch status every 30 seconds, so a slot's button changes state as its time window
     * opens or closes without user action.
     */
    private final Runnable punchRefreshTask = new Runnable() {
        @Override public void run() {
            if (released) return;
            loadPunchStatus(mContext);
            // Checked again after the reload so a release that happened in between does not
            // schedule one more round.
            if (!released) handler.postDelayed(this, 30000);
        }
    };

    // 转盘历史 (本地存储 SharedPreferences)
    private long totalSpins = 0;
    /**
     * Holds every record loaded or added in this session, oldest first; only the last 50 are
     * written back to preferences and only the last 10 are shown.
     */
    private ArrayList<String> spinHistory = new ArrayList<>(); // "第N次 +X HH:mm:ss"

    /**
     * 主入口 — 创建赚金币页
     */
    public View createView(Context context) {
        // The context is stored before any view is built because the click lambdas, the refresh
        // task and LotteryView all read mContext.
        mContext = context;

        // A ScrollView takes a single direct child, so all cards are stacked inside one vertical
        // root layout.
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(0xFFF5F5F5); // #f5f5f5

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 0, 0, dp(context, 24));
        scroll.addView(root);

        // ── 1. 金币卡片 ──
        LinearLayout coinCard = new LinearLayout(context);
        coinCard.setOrientation(LinearLayout.VERTICAL);
        coinCard.setPadding(dp(context, 24), dp(context, 24), dp(context, 24), dp(context, 24));
        coinCard.setBackgroundColor(0xFF101010); // #101010
        // The card is full width with 12 dp side margins and 8 dp top and bottom, the same spacing
        // most cards below use.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        coinCard.setLayoutParams(cp);

        TextView coinLabel = new TextView(context);
        coinLabel.setText("我的金币");
        coinLabel.setTextSize(13);
        coinLabel.setTextColor(0xB3FFFFFF);
        coinCard.addView(coinLabel);

        balanceView = new TextView(context);
        balanceView.setText("0");
        balanceView.setTextSize(36);
        balanceView.setTextColor(0xFFFFFFFF);
        balanceView.setTypeface(null, android.graphics.Typeface.BOLD);
        coinCard.addView(balanceView);

        progressView = new TextView(context);
        progressView.setText("加载中...");
        progressView.setTextSize(12);
        progressView.setTextColor(0x80FFFFFF);
        progressView.setPadding(0, dp(context, 8), 0, 0);
        coinCard.addView(progressView);

        // 看广告按钮
        watchBtn = new Button(context);
        watchBtn.setText("看广告赚金币");
        watchBtn.setTextSize(16);
        watchBtn.setTextColor(0xFFFFFFFF);
        watchBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        watchBtn.setAllCaps(false);
        watchBtn.setBackgroundColor(0xFFF5B81C);
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wp.setMargins(0, dp(context, 12), 0, 0);
        watchBtn.setLayoutParams(wp);
        // Each button's click goes to its flow method, which disables the button itself; the flow,
        // not the click, decides whether the action runs.
        watchBtn.setOnClickListener(v -> watchAd(context));
        coinCard.addView(watchBtn);

        // 每日宝箱按钮
        treasureBtn = new Button(context);
        treasureBtn.setText("🎁 开宝箱（看广告得金币）");
        treasureBtn.setTextSize(16);
        treasureBtn.setTextColor(0xFFFFFFFF);
        treasureBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        treasureBtn.setAllCaps(false);
        treasureBtn.setBackgroundColor(0xFFD89010);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        treasureBtn.setLayoutParams(tp);
        // Opening the treasure goes through doTreasure, which checks login, ad readiness and the
        // context type before showing any ad.
        treasureBtn.setOnClickListener(v -> doTreasure(context));
        coinCard.addView(treasureBtn);

        // "查看钱包" 入口
        TextView viewWallet = new TextView(context);
        viewWallet.setText("查看钱包 ›");
        viewWallet.setTextSize(13);
        viewWallet.setTextColor(0x99FFFFFF); // 白色 透明 0.6
        viewWallet.setGravity(Gravity.CENTER_HORIZONTAL);
        viewWallet.setPadding(0, dp(context, 8), 0, 0);
        viewWallet.setClickable(true);
        // Opens WalletActivity with a plain explicit Intent from the context this screen was built
        // with.
        viewWallet.setOnClickListener(v -> {
            Intent intent = new Intent(context, WalletActivity.class);
            context.startActivity(intent);
        });
        coinCard.addView(viewWallet);

        root.addView(coinCard);

        // ── 2. 进度卡 ──
        String[] caps = {"10", "20", "30", "\u2B50"};
        String[] reasonTxt = {"第1关", "第2关", "大满贯", "里程碑"};
        LinearLayout slotRow = new LinearLayout(context);
        slotRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.setMargins(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        slotRow.setLayoutParams(slp);

        for (int i = 0; i < 4; i++) {
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, dp(context, 12), 0, dp(context, 12));
            cell.setBackgroundColor(0xFFFFFFFF);
            // Zero width with weight 1 splits the row evenly, so each cell gets a quarter of the
            // width whatever its text length.
            LinearLayout.LayoutParams ccp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            cell.setLayoutParams(ccp);

            TextView t = new TextView(context);
            t.setText(caps[i]);
            t.setTextSize(18);
            t.setTextColor(0xFFF5B81C);
            t.setTypeface(null, android.graphics.Typeface.BOLD);
            cell.addView(t);

            TextView s = new TextView(context);
            s.setText(reasonTxt[i]);
            s.setTextSize(11);
            s.setTextColor(0xFF666666);
            cell.addView(s);

            slotRow.addView(cell);
        }
        root.addView(slotRow);

        // ── 3. 转盘大奖 ──
        LinearLayout lotteryCard = new LinearLayout(context);
        lotteryCard.setOrientation(LinearLayout.VERTICAL);
        lotteryCard.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        lotteryCard.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams lcp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lcp.setMargins(dp(context, 12), dp(context, 4), dp(context, 12), dp(context, 8));
        lotteryCard.setLayoutParams(lcp);

        TextView lotteryTitle = new TextView(context);
        lotteryTitle.setText("🎰 转中大奖 · 最高1亿金币=10000元");
        lotteryTitle.setTextSize(17);
        lotteryTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        lotteryTitle.setTextColor(0xFFD89010); // 深橙
        lotteryTitle.setPadding(0, 0, 0, dp(context, 4));
        lotteryCard.addView(lotteryTitle);

        TextView lotteryHint = new TextView(context);
        lotteryHint.setText("");
        lotteryHint.setTextSize(11);
        lotteryHint.setTextColor(0xFF999999);
        lotteryHint.setPadding(0, 0, 0, dp(context, 8));
        lotteryCard.addView(lotteryHint);

        // 转盘自定义View，点击开始
        lotteryView = new LotteryView(context);
        LinearLayout.LayoutParams lvp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 240));
        lotteryView.setLayoutParams(lvp);
        lotteryCard.addView(lotteryView);

        // 累计已转 + 转盘状态
        LinearLayout statsRow = new LinearLayout(context);
        statsRow.setOrientation(LinearLayout.HORIZONTAL);
        statsRow.setPadding(0, dp(context, 8), 0, 0);
        statsRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tvLotteryCount = new TextView(context);
        tvLotteryCount.setText("累计已转 0 次");
        tvLotteryCount.setTextSize(12);
        tvLotteryCount.setTextColor(0xFF999999);
        LinearLayout.LayoutParams lcp2 = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        // Weight 1 lets the spin count take the leftover width and pushes the status text to the
        // right edge.
        tvLotteryCount.setLayoutParams(lcp2);
        statsRow.addView(tvLotteryCount);

        // This status text is shared by several writers: spin and its ad callbacks,
        // setLotteryReward, the cooldown ticker, loadDailyStatus and refreshCooldown, so whichever
        // runs last decides what it shows.
        tvLotteryResult = new TextView(context);
        tvLotteryResult.setText("看广告转盘赢金币");
        tvLotteryResult.setTextSize(12);
        tvLotteryResult.setTextColor(0xFFF5B81C);
        tvLotteryResult.setTypeface(null, android.graphics.Typeface.BOLD);

        statsRow.addView(tvLotteryResult);
        lotteryCard.addView(statsRow);

        // 转盘历史记录（显示最近10条）
        TextView histTitle = new TextView(context);
        histTitle.setText("转盘记录（仅最近10条）");
        histTitle.setTextSize(11);
        histTitle.setTextColor(0xFF999999);
        histTitle.setPadding(dp(context,4), dp(context,8), dp(context,4), dp(context,2));
        lotteryCard.addView(histTitle);

        // Filled once by loadLotteryStatus and fully rebuilt by setLotteryReward after each
        // rewarded spin.
        lotteryHistoryList = new LinearLayout(context);
        lotteryHistoryList.setOrientation(LinearLayout.VERTICAL);
        lotteryHistoryList.setPadding(0, 0, 0, 0);
        lotteryCard.addView(lotteryHistoryList);

        root.addView(lotteryCard);

        // ── 4. 每日任务标题 ──
        TextView dailyTitle = new TextView(context);
        dailyTitle.setText("每日任务");
        dailyTitle.setTextSize(17);
        dailyTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        dailyTitle.setTextColor(0xFFD89010);
        dailyTitle.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 4));
        root.addView(dailyTitle);

        // ── 每日任务项（签到+进度+打卡）─────────
        LinearLayout taskCard = new LinearLayout(context);
        taskCard.setOrientation(LinearLayout.VERTICAL);
        taskCard.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        taskCard.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams tcp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tcp.setMargins(dp(context, 12), 0, dp(context, 12), dp(context, 8));
        taskCard.setLayoutParams(tcp);

        // ── 1. 签到（看广告后签到） ──
        LinearLayout checkinRow = new LinearLayout(context);
        checkinRow.setOrientation(LinearLayout.HORIZONTAL);
        checkinRow.setPadding(0, dp(context, 12), 0, dp(context, 12));
        checkinRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkinRow.setClickable(true);
        checkinRow.setFocusable(true);

        LinearLayout ciText = new LinearLayout(context);
        ciText.setOrientation(LinearLayout.VERTICAL);
        ciText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView ciTitle = new TextView(context);
        ciTitle.setText("每日签到");
        ciTitle.setTextSize(14);
        ciTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        ciText.addView(ciTitle);

        // Holds the default text until loadCheckinStatus or a check-in result passes through
        // updateCheckinUI.
        checkinStatusView = new TextView(context);
        checkinStatusView.setText("点击签到");
        checkinStatusView.setTextSize(12);
        checkinStatusView.setTextColor(0xFF999999);
        ciText.addView(checkinStatusView);
        checkinRow.addView(ciText);

        // 签到按钮（右侧）
        checkinBtn = new Button(context);
        checkinBtn.setText("签到");
        checkinBtn.setTextSize(12);
        checkinBtn.setTextColor(0xFFFFFFFF);
        checkinBtn.setAllCaps(false);
        checkinBtn.setBackgroundColor(0xFFF5B81C);
        checkinBtn.setPadding(dp(context,12), dp(context,4), dp(context,12), dp(context,4));
        // Check-in starts only from this button; doCheckin disables it while the ad and request
        // are in flight.
        checkinBtn.setOnClickListener(v -> doCheckin(context));
        checkinRow.addView(checkinBtn);
        taskCard.addView(checkinRow);

        // 分割线
        View divTask1 = new View(context);
        divTask1.setBackgroundColor(0xFFDCE7E0);
        divTask1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        taskCard.addView(divTask1);

        View divTask = new View(context);
        divTask.setBackgroundColor(0xFFDCE7E0);
        divTask.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        taskCard.addView(divTask);

        // ── 赚钱页 ─────────
        LinearLayout taskRow = new LinearLayout(context);
        taskRow.setOrientation(LinearLayout.HORIZONTAL);
        taskRow.setPadding(0, dp(context, 12), 0, dp(context, 12));
        taskRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout taskText = new LinearLayout(context);
        taskText.setOrientation(LinearLayout.VERTICAL);
        taskText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView taskTitle = new TextView(context);
        taskTitle.setText("\uD83D\uDCB0 赚钱页");
        taskTitle.setTextSize(14);
        taskTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        taskText.addView(taskTitle);
        // No initial text is set; the first call to updateSceneProgressUI, from loadDailyStatus,
        // fills it with "已看 x / max".
        earnProgressText = new TextView(context);
        earnProgressText.setTextSize(12);
        earnProgressText.setTextColor(0xFF999999);
        taskText.addView(earnProgressText);
        taskRow.addView(taskText);
        taskCard.addView(taskRow);

        // 分割线
        View div2 = new View(context);
        div2.setBackgroundColor(0xFFDCE7E0);
        div2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        taskCard.addView(div2);

        // ── 补体力 ─────────
        LinearLayout staminaRow = new LinearLayout(context);
        staminaRow.setOrientation(LinearLayout.HORIZONTAL);
        staminaRow.setPadding(0, dp(context, 12), 0, dp(context, 12));
        staminaRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout stamText = new LinearLayout(context);
        stamText.setOrientation(LinearLayout.VERTICAL);
        stamText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView stamTitle = new TextView(context);
        stamTitle.setText("\u26A1 补体力");
        stamTitle.setTextSize(14);
        stamTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        stamText.addView(stamTitle);
        staminaProgressText = new TextView(context);
        staminaProgressText.setTextSize(12);
        staminaProgressText.setTextColor(0xFF999999);
        stamText.addView(staminaProgressText);
        staminaRow.addView(stamText);
        taskCard.addView(staminaRow);

        // 分割线
        View div3 = new View(context);
        div3.setBackgroundColor(0xFFDCE7E0);
        div3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        taskCard.addView(div3);

        // ── 转盘 ─────────
        LinearLayout turntableRow = new LinearLayout(context);
        turntableRow.setOrientation(LinearLayout.HORIZONTAL);
        turntableRow.setPadding(0, dp(context, 12), 0, dp(context, 12));
        turntableRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout turnText = new LinearLayout(context);
        turnText.setOrientation(LinearLayout.VERTICAL);
        turnText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView turnTitle = new TextView(context);
        turnTitle.setText("\uD83C\uDFA1 转盘");
        turnTitle.setTextSize(14);
        turnTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        turnText.addView(turnTitle);
        turntableProgressText = new TextView(context);
        turntableProgressText.setTextSize(12);
        turntableProgressText.setTextColor(0xFF999999);
        turnText.addView(turntableProgressText);
        turntableRow.addView(turnText);
        turntableRow.setTag("turntable_progress_text"); // 当前未挂 click
        taskCard.addView(turntableRow);

        // ── 时间段打卡（4种）────────────────────
        String[][] punchTypes = {
            {"punch_breakfast", "\uD83C\uDF05 早餐打卡", "05:00~09:00"},
            {"punch_lunch", "\uD83C\uDF24 午餐打卡", "11:00~14:00"},
            {"punch_dinner", "\uD83C\uDF06 晚餐打卡", "17:00~20:00"},
            {"punch_night", "\uD83C\uDF19 夜宵打卡", "23:00~00:00"}
        };

        // Each entry is id, label and displayed window; the id keys the three punch maps, drives
        // isPunchTime and is sent to the server as punchType.
        for (String[] pt : punchTypes) {
            // Copied into final locals so the click lambda captures this entry's values rather
            // than the loop variable.
            final String punType = pt[0];
            final String punLabel = pt[1];
            final String punTime = pt[2];

            View divPun = new View(context);
            divPun.setBackgroundColor(0xFFDCE7E0);
            divPun.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            taskCard.addView(divPun);

            LinearLayout punRow = new LinearLayout(context);
            punRow.setOrientation(LinearLayout.HORIZONTAL);
            punRow.setPadding(0, dp(context, 12), 0, dp(context, 12));
            punRow.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            punRow.setClickable(true);
            punRow.setFocusable(true);

            LinearLayout punText = new LinearLayout(context);
            punText.setOrientation(LinearLayout.VERTICAL);
            punText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            TextView punTitle = new TextView(context);
            punTitle.setText(punLabel);
            punTitle.setTextSize(14);
            punTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            punText.addView(punTitle);

            TextView punStatus = new TextView(context);
            punStatus.setText(punTime);
            punStatus.setTextSize(12);
            punStatus.setTextColor(0xFF999999);
            punText.addView(punStatus);
            punRow.addView(punText);
            // Registered by type so updatePunchUI can rewrite this row's status line when server
            // slots arrive.
            punchStatusMap.put(punType, punStatus);

            // 打卡按钮
            Button punBtn = new Button(context);
            punBtn.setText("打卡");
            punBtn.setTextSize(12);
            punBtn.setTextColor(0xFFFFFFFF);
            punBtn.setAllCaps(false);
            punBtn.setBackgroundColor(0xFFF5B81C);
            punBtn.setPadding(dp(context,12), dp(context,4), dp(context,12), dp(context,4));
            // Each row's button passes its own type and label, so the success toast and the
            // request body match the row clicked.
            punBtn.setOnClickListener(v -> doPunch(context, punType, punLabel));
            punRow.addView(punBtn);
            punchBtnMap.put(punType, punBtn);

            // Initial enabling uses only the local clock; loadPunchStatus later combines the
            // server's canPunch flag with the same clock check.
            punBtn.setEnabled(isPunchTime(punType));

            punchRowMap.put(punType, punRow);
            taskCard.addView(punRow);
        }

        root.addView(taskCard);

        // ── 7. 咨询留言（微信公众号）──
        LinearLayout wxCard = new LinearLayout(context);
        wxCard.setOrientation(LinearLayout.VERTICAL);
        wxCard.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        wxCard.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams wcp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wcp.setMargins(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        wxCard.setLayoutParams(wcp);

        TextView wxTitle = new TextView(context);
        wxTitle.setText("📢 咨询留言");
        wxTitle.setTextSize(15);
        wxTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        wxTitle.setTextColor(0xFFD89010);
        wxTitle.setPadding(0, 0, 0, dp(context, 6));
        wxCard.addView(wxTitle);

        // 公众号信息行: 图标 + 公众号名
        LinearLayout wxRow = new LinearLayout(context);
        wxRow.setOrientation(LinearLayout.HORIZONTAL);
        wxRow.setGravity(Gravity.CENTER_VERTICAL);
        wxRow.setPadding(0, dp(context, 4), 0, dp(context, 4));

        TextView wxIcon = new TextView(context);
        wxIcon.setText("💬");
        wxIcon.setTextSize(20);
        wxIcon.setPadding(0, 0, dp(context, 10), 0);
        wxRow.addView(wxIcon);

        LinearLayout wxInfo = new LinearLayout(context);
        wxInfo.setOrientation(LinearLayout.VERTICAL);

        TextView wxName = new TextView(context);
        wxName.setText("微信公众号：示例服务号");
        wxName.setTextSize(15);
        wxName.setTextColor(0xFF141414);
        wxInfo.addView(wxName);

        TextView wxHint = new TextView(context);
        wxHint.setText("关注后留言处理注册、提现、推客管理等事宜");
        wxHint.setTextSize(12);
        wxHint.setTextColor(0xFF999999);
        wxHint.setPadding(0, dp(context, 2), 0, 0);
        wxInfo.addView(wxHint);

        wxRow.addView(wxInfo);
        wxCard.addView(wxRow);

        root.addView(wxCard);

        // ── 初始化数据 ──
        loadDailyStatus(context);
        // 宝箱状态
        loadTreasureStatus(context);
        // 预加载各场景广告
        if (context instanceof android.app.Activity) {
            // Ads for the earn, turntable and check-in scenes are preloaded only when the context
            // is an Activity; otherwise nothing is preloaded and later ad flows stop at their own
            // Activity checks.
            AdManager.getInstance(context).preloadAdForScene("earn", (android.app.Activity) context);
            AdManager.getInstance(context).preloadAdForScene("turntable", (android.app.Activity) context);
            AdManager.getInstance(context).preloadAdForScene("checkin", (android.app.Activity) context);
        }
        // Check-in, lottery history and punch state load after all views exist, because each
        // writes into views created above.
        loadCheckinStatus(context);

        loadLotteryStatus(context);

        loadPunchStatus(context);
        // The first punch refresh is delayed 30 s since loadPunchStatus just ran; the task then
        // re-posts itself until release.
        handler.postDelayed(punchRefreshTask, 30000);

        // The ScrollView is returned as the page root; the caller attaches it and should call
        // release when the page goes away.
        return scroll;
    }

    /**
     * Converts dp to pixels the same way as dp below, rounding to the nearest pixel by adding 0.5
     * before truncating.
     */
    private int dpInt(Context ctx, int v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ── dp 助手 ─────────────────────────────────────────────
    private int dp(Context ctx, int v) {
        // Rounds to the nearest whole pixel, e.g. 12 dp at density 2.625 is 31.5, plus 0.5 gives
        // 32.0, which truncates to 32 px.
        float d = ctx.getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }

    // ── 转盘状态 ────────────────────────────────────────────
    private void loadLotteryStatus(Context ctx) {
        // History comes only from local preferences, not the server, so it is per device and is
        // lost if app data is cleared.
        SharedPreferences sp = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        totalSpins = sp.getLong("local_total_spins", 0);

        // Records are stored as one newline-joined string; empty lines are skipped so a blank or
        // trailing newline adds no entries.
        String histStr = sp.getString("spin_history", "");
        spinHistory.clear();
        if (!histStr.isEmpty()) {
            for (String line : histStr.split("\n")) {
                if (!line.isEmpty()) spinHistory.add(line);
            }
        }
        // Shows at most the newest 10, e.g. 23 stored records give a start index of 13 and rows
        // for records 13 to 22 in oldest-first order.
        int showStart = Math.max(0, spinHistory.size() - 10);
        for (int i = showStart; i < spinHistory.size(); i++) {
            TextView tv = new TextView(ctx);
            tv.setText(spinHistory.get(i));
            tv.setTextSize(12);
            tv.setTextColor(0xFF666666);
            tv.setPadding(dp(ctx,4), dp(ctx,2), dp(ctx,4), dp(ctx,2));
            // Rows are appended without clearing the list first, so this relies on being called
            // once on the freshly created, empty history list.
            lotteryHistoryList.addView(tv);
        }
        // Posted to the main handler like the other view updates, so the count appears after the
        // current layout pass.
        handler.post(() -> {
            tvLotteryCount.setText("累计已转 " + totalSpins + " 次");
        });

    }

    /**
     * Records one rewarded spin: increments and saves the spin total, appends a timestamped
     * record, saves a trimmed history and then refreshes the views. It is called from
     * LotteryView.spin when the ad reward succeeds, before the wheel animation starts.
     */
    private void setLotteryReward(int reward) {
        Context ctx = mContext;
        SharedPreferences sp = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        totalSpins++;
        // apply() writes asynchronously, so the count is saved without blocking the main thread.
        sp.edit().putLong("local_total_spins", totalSpins).apply();
        handler.post(() -> tvLotteryCount.setText("累计已转 " + totalSpins + " 次"));
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // The timestamp always uses the Asia/Shanghai time zone, whatever the device zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String ts = sdf.format(new Date());
        // For example the fifth spin rewarding 20 coins at 14:03:09 gives "第5次  +20  14:03:09";
        // the spacing must stay free of newlines because records are stored newline-separated.
        String record = "第" + totalSpins + "次  +" + reward + "  " + ts;
        spinHistory.add(record);
        StringBuilder sb = new StringBuilder();
        // Only the newest 50 are persisted, e.g. with 57 records in memory keep is 7 and records 7
        // to 56 are saved; the in-memory list itself is not trimmed.
        int keep = Math.max(0, spinHistory.size() - 50);
        for (int i = keep; i < spinHistory.size(); i++) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(spinHistory.get(i));
        }
        sp.edit().putString("spin_history", sb.toString()).apply();
        // On the main thread this shows the reward, reloads balance and daily counts through
        // loadDailyStatus, and rebuilds the visible history from scratch with the newest 10.
        handler.post(() -> {
            tvLotteryResult.setText("🎉 +" + reward + "金币");
            loadDailyStatus(ctx);
            lotteryHistoryList.removeAllViews();
            int sStart = Math.max(0, spinHistory.size() - 10);
            for (int i = sStart; i < spinHistory.size(); i++) {
                TextView tv = new TextView(ctx);
                tv.setText(spinHistory.get(i));
                tv.setTextSize(12);
                tv.setTextColor(0xFF666666);
                tv.setPadding(dp(ctx,4), dp(ctx,2), dp(ctx,4), dp(ctx,2));
                lotteryHistoryList.addView(tv);
            }
        });
    }

    /**
     * Builds a task row with a bold title, a grey value line and a colored suffix on the right,
     * followed by a 1-pixel divider, and adds both to parent.
     */
    private void addTaskItem(LinearLayout parent, Context ctx, String title, String value, String suffix, int color) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(ctx, 12), 0, dp(ctx, 12));
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout text = new LinearLayout(ctx);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView t = new TextView(ctx);
        t.setText(title);
        t.setTextSize(14);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        text.addView(t);
        TextView s = new TextView(ctx);
        s.setText(value);
        s.setTextSize(12);
        s.setTextColor(0xFF999999);
        text.addView(s);
        row.addView(text);

        TextView num = new TextView(ctx);
        num.setText(suffix);
        num.setTextSize(12);
        num.setTextColor(color);
        num.setTypeface(null, android.graphics.Typeface.BOLD);
        row.addView(num);

        parent.addView(row);

        // 分割线
        View div = new View(ctx);
        div.setBackgroundColor(0xFFDCE7E0);
        div.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        parent.addView(div);
    }

    // ── 签到状态查询 ────────────────────────────────────────
    private void loadCheckinStatus(Context ctx) {
        // Without a stored token nothing is requested and the check-in row keeps its default text.
        String token = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) return;

        // The request runs on a new thread because Android does not allow network calls on the
        // main thread; the result is handed back through the handler.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://app-server.example/api/user/checkin/today");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);

                // getInputStream throws for HTTP error statuses, and that exception is swallowed
                // below, leaving the UI unchanged.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder resp = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) resp.append(line);
                reader.close();

                JSONObject json = new JSONObject(resp.toString());
                JSONObject data = json.optJSONObject("data");
                // A missing "data" object is ignored; when present, "checked" defaults to false
                // and "streak" to 1.
                if (data != null) {
                    boolean checked = data.optBoolean("checked", false);
                    int streak = data.optInt("streak", 1);
                    handler.post(() -> updateCheckinUI(checked, streak));
                }
            } catch (Throwable e) { /* silent */ } finally { if (conn != null) conn.disconnect(); }
        }).start();
    }

    // ── 执行签到（看完广告后调用签到接口）────────────────────────
    private void doCheckin(Context ctx) {
        // Check-in flow: verify login and an Activity context, show the check-in reward ad, then
        // POST the ad's eCPM and rs_info to the check-in endpoint and update the row from the
        // reply.
        String token = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) {
            Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!(ctx instanceof android.app.Activity)) {
            Toast.makeText(ctx, "内部错误", Toast.LENGTH_SHORT).show();
            return;
        }
        android.app.Activity activity = (android.app.Activity) ctx;

        // The button is disabled before the ad so repeated taps cannot start a second ad; every
        // result path below either re-enables it or hands it to updateCheckinUI.
        checkinBtn.setEnabled(false);
        checkinBtn.setText("看广告签到...");
        // A one-element array lets the lambdas below flip the flag; the 25 s fallback reloads
        // status only if no result callback has set it by then.
        final boolean[] callbackFired = {false};
        handler.postDelayed(() -> {
            if (callbackFired[0]) return;
            callbackFired[0] = true;
            loadCheckinStatus(ctx);
        }, 25000);

        // 看完广告后 → 调用签到API
        AdManager adMgr = AdManager.getInstance(ctx);
        // The first lambda runs when the ad finishes with a reward, the second when it does not;
        // only the first reaches the network.
        adMgr.showRewardCheckinAd(activity, () -> {
            // eCPM and rs_info are read at the moment the ad completes, before the worker thread
            // starts, so they describe this ad.
            int ecpm = adMgr.getLastEcpm();
            String rsInfo = adMgr.getLastRsInfo();
            new Thread(() -> {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL("https://app-server.example/api/user/checkin");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);

                    // 上报本次广告的 eCPM 与 rs_info
                    JSONObject body = new JSONObject();
                    body.put("ecpm", ecpm);
                    // A null rs_info is sent as an empty string so the JSON body always carries
                    // the key.
                    body.put("rs_info", rsInfo != null ? rsInfo : "");
                    java.io.OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    os.flush();
                    os.close();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    JSONObject respJson = new JSONObject(sb.toString());
                    // A 401 code in the body goes to AuthUtil.checkTokenExpiry on the main thread,
                    // and the method returns without touching the button.
                    if (respJson.optInt("code") == 401) {
                        String msg401 = respJson.optString("message", "");
                        handler.post(() -> {
                            AuthUtil.checkTokenExpiry(ctx, 401, msg401);
                        });
                        return;
                    }
                    if (respJson.optInt("code") == 0) {
                        JSONObject d = respJson.optJSONObject("data");
                        if (d != null) {
                            // Missing fields fall back to false, 0, 0 and an empty message.
                            boolean checked = d.optBoolean("checked", false);
                            int reward = d.optInt("reward", 0);
                            int streak = d.optInt("streak", 0);
                            String msg = d.optString("message", "");
                            handler.post(() -> {
                                // Marking the callback as fired stops the 25 s fallback from
                                // reloading again.
                                callbackFired[0] = true;
                                // When checked is false the button is simply restored so the user
                                // can retry.
                                if (checked) {
                                    updateCheckinUI(true, streak);
                                } else {
                                    checkinBtn.setEnabled(true);
                                    checkinBtn.setText("签到");
                                }
                                // Balance and check-in status are both reloaded so the streak
                                // shown comes from the server, not just from this reply.
                                loadDailyStatus(ctx);
                                loadCheckinStatus(ctx);
                                // A positive reward takes precedence for the toast; otherwise the
                                // server's message is shown if it is not empty.
                                if (reward > 0) {
                                    Toast.makeText(ctx, "签到成功！获得 " + reward + " 金币", Toast.LENGTH_SHORT).show();
                                } else if (!msg.isEmpty()) {
                                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        // Any non-zero code other than 401 restores the button and shows the
                        // server message, defaulting to "未知错误".
                        handler.post(() -> {
                            callbackFired[0] = true;
                            checkinBtn.setEnabled(true);
                            checkinBtn.setText("签到");
                            Toast.makeText(ctx, "签到失败: " + respJson.optString("message", "未知错误"), Toast.LENGTH_SHORT).show();
                            loadCheckinStatus(ctx);
                        });
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // Network and parse failures restore the button and reload status, so the row
                    // reflects the server's real state.
                    handler.post(() -> {
                        callbackFired[0] = true;
                        checkinBtn.setEnabled(true);
                        checkinBtn.setText("签到");
                        Toast.makeText(ctx, "签到网络异常", Toast.LENGTH_SHORT).show();
                        loadCheckinStatus(ctx);
                    });
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }).start();
        }, () -> {
            // The ad did not complete, so no request is sent; the button is restored and the
            // status reloaded.
            handler.post(() -> {
                callbackFired[0] = true;
                checkinBtn.setEnabled(true);
                checkinBtn.setText("签到");
                loadCheckinStatus(ctx);
            });
        });
    }

    /**
     * Maps the server's checked flag onto the row: checked disables the button and shows the
     * streak, unchecked re-enables it with the prompt text.
     */
    private void updateCheckinUI(boolean checked, int streak) {
        if (checked) {
            checkinBtn.setText("已签到");
            checkinBtn.setEnabled(false);
            checkinBtn.setBackgroundColor(0xFFF5B81C);
            checkinStatusView.setText("已连续签到 " + streak + " 天");
            checkinStatusView.setTextColor(0xFFF5B81C);
        } else {
            checkinBtn.setText("签到");
            checkinBtn.setEnabled(true);
            checkinBtn.setBackgroundColor(0xFFF5B81C);
            checkinStatusView.setText("点击签到领金币 · 连续签到加成");
            checkinStatusView.setTextColor(0xFF999999);
        }
    }

    // ── 拉取钱包余额与每日广告进度 ────────────────────────────
    private void loadDailyStatus(Context ctx) {
        // Shows the cached balance right away, then refreshes balance and daily counts in the
        // background; with no token it stops after the cached value.
        SharedPreferences sp = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        // 显示本地余额
        int localCoins = sp.getInt("local_coins", 0);
        // The cached "local_coins" value is written by this method, watchAd and spin, so the
        // balance shown first is whatever the last of them saved.
        handler.post(() -> balanceView.setText(String.valueOf(localCoins)));
        if (token.isEmpty()) {
            // Without a token, only the local counters and limits are shown.
            handler.post(() -> updateDailyProgressUI());
            return;
        }

        // 1. 获取钱包余额
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Only a body with code 0 and a data object updates the balance; the new coin
                // value is also cached for the next immediate display.
                URL url = new URL("https://app-server.example/api/user/wallet");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject result = new JSONObject(sb.toString());
                if (result.optInt("code") == 0) {
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        int coins = data.optInt("coins", 0);
                        sp.edit().putInt("local_coins", coins).apply();
                        handler.post(() -> balanceView.setText(String.valueOf(coins)));
                    }
                }
                conn.disconnect();
            } catch (Throwable e) { /* silent */ } finally { if (conn != null) conn.disconnect(); }
        }).start();

        // 2. 获取广告进度
        AdManager adMgr = AdManager.getInstance(ctx);
        // The listener copies all six values into fields first, so the UI methods and watchAd's
        // limit check work from the same numbers.
        adMgr.getDailyStatus(new AdManager.DailyStatusListener() {
            @Override
            public void onStatus(int earn, int stamina, int turntable, int earnLimit, int staminaLimit, int turntableLimit) {
                earnCount = earn; staminaCount = stamina; turntableCount = turntable;
                maxEarn = earnLimit; maxStamina = staminaLimit; maxTurntable = turntableLimit;
                handler.post(() -> {
                    if (progressView != null)
                        progressView.setText("赚钱页已看 " + earnCount + " / " + maxEarn);

                    // 看广告按钮
                    int cd = AdManager.getCooldownRemainSec("earn");
                    if (watchBtn != null) {
                        if (cd > 0) {
                            watchBtn.setEnabled(false);
                            startCooldownCountdown(watchBtn, cd);
                        } else {
                            watchBtn.setEnabled(earnCount < maxEarn);
                            watchBtn.setText(earnCount >= maxEarn ? "赚钱页今日已达上限" : "看广告赚金币");
                        }
                    }

                    // 转盘状态展示
                    if (tvLotteryResult != null) {
                        // The turntable status follows the same rule as the earn button: a
                        // cooldown starts the ticker, otherwise the text shows the limit label or
                        // the prompt.
                        int tcd = AdManager.getCooldownRemainSec("turntable");
                        if (tcd > 0) {
                            tvLotteryResult.setEnabled(false);
                            startCooldownCountdown(tvLotteryResult, tcd, "点击转转盘");
                        } else {
                            tvLotteryResult.setEnabled(turntableCount < maxTurntable);
                            tvLotteryResult.setText(turntableCount >= maxTurntable ? "今日已达上限" : "点击转转盘");
                        }
                    }

                    updateSceneProgressUI();
                });
            }
            @Override public void onError(String msg) {
                // On error the progress is drawn from the counts already held, which are the
                // defaults if no status ever arrived.
                handler.post(() -> updateDailyProgressUI());
            }
        });
    }

    /**
     * Redraws earn progress from the fields without a network call, used when there is no token or
     * the status call fails.
     */
    private void updateDailyProgressUI() {
        if (progressView != null)
            progressView.setText("赚钱页已看 " + earnCount + " / " + maxEarn);
        if (watchBtn != null) {
            watchBtn.setEnabled(earnCount < maxEarn);
            // A button already showing a cooldown ("冷却") keeps its text so the ticker's countdown
            // is not overwritten.
            if (!watchBtn.getText().toString().contains("冷却"))
                watchBtn.setText(earnCount >= maxEarn ? "赚钱页今日已达上限" : "看广告赚金币");
        }
        updateSceneProgressUI();
    }

    /**
     * Writes the three "已看 x / max" lines from the current fields; each view is null-checked.
     */
    private void updateSceneProgressUI() {
        if (earnProgressText != null)
            earnProgressText.setText("已看 " + earnCount + " / " + maxEarn);
        if (staminaProgressText != null)
            staminaProgressText.setText("已看 " + staminaCount + " / " + maxStamina);
        if (turntableProgressText != null)
            turntableProgressText.setText("已看 " + turntableCount + " / " + maxTurntable);
    }

    // ── 每日宝箱 ─────────────────────────────────────────────
    private void loadTreasureStatus(Context ctx) {
        // Fetches treasure status in the background and passes the "data" object, possibly null,
        // to updateTreasureUi on the main thread.
        if (ctx == null) return;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://app-server.example/api/treasure/status");
                conn = (HttpURLConnection) url.openConnection();
                // Unlike the other loaders, this request is sent even when the stored token is
                // empty.
                conn.setRequestProperty("Authorization", "Bearer " + getToken(ctx));
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                // 非200时读取错误流
                java.io.InputStream is = conn.getResponseCode() == 200
                    ? conn.getInputStream() : conn.getErrorStream();
                // For non-200 responses the error stream is read so the server's JSON body can
                // still be parsed.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                conn.disconnect();

                JSONObject resp = new JSONObject(sb.toString());
                JSONObject data = resp.optJSONObject("data");
                handler.post(() -> updateTreasureUi(data));
            } catch (Exception e) {
                // A failed status request gives the button back in its first state, so a stale
                // cooldown or loading label does not keep it disabled.
                handler.post(() -> {
                    if (treasureBtn == null) return;
                    treasureBtn.setText("🎁 开宝箱（看广告得金币）");
                    treasureBtn.setEnabled(true);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Chooses one of three states: all boxes opened, cooling down, or ready. E.g. 3 of 10 opened
     * with nextAvailableIn 125 sets the deadline to now plus 125 000 ms and shows 2:05.
     */
    private void updateTreasureUi(JSONObject data) {
        if (data == null || treasureBtn == null) return;
        int openedCount = data.optInt("openedCount", 0);
        // When the server omits totalCount, 10 is assumed, and missing openedCount or
        // nextAvailableIn count as 0.
        int totalCount = data.optInt("totalCount", 10);
        int nextAvailableIn = data.optInt("nextAvailableIn", 0);
        // Any pending tick is removed first so two countdown loops never run at once, even when
        // status reloads repeatedly.
        handler.removeCallbacks(treasureCountdown);
        if (openedCount >= totalCount) {
            treasureCountdownEnd = 0;
            treasureBtn.setText("🎁 今日宝箱已开完（" + openedCount + "/" + totalCount + "）");
            treasureBtn.setEnabled(false);
        } else if (nextAvailableIn > 0) {
            treasureCountdownEnd = System.currentTimeMillis() + nextAvailableIn * 1000L;
            treasureBtn.setText("🎁 宝箱冷却中 " + (nextAvailableIn/60) + ":" + (nextAvailableIn%60<10?"0":"") + (nextAvailableIn%60));
            treasureBtn.setEnabled(false);
            // The first tick runs one second later; treasureCountdown then continues until the
            // deadline.
            handler.postDelayed(treasureCountdown, 1000);
        } else {
            treasureCountdownEnd = 0;
            treasureBtn.setText("🎁 开宝箱（今日 " + openedCount + "/" + totalCount + "）");
            treasureBtn.setEnabled(true);
        }
    }

    /**
     * Checks run in order: login, whether AdManager reports the treasure ad ready, then an
     * Activity context; only after all pass is the button disabled.
     */
    private void doTreasure(Context ctx) {
        if (getToken(ctx).isEmpty()) { Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show(); return; }
        AdManager adMgr = AdManager.getInstance(ctx);
        if (!adMgr.isTreasureAdReady()) {
            Toast.makeText(ctx, "宝箱广告位待配置，稍后开放", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!(ctx instanceof android.app.Activity)) { Toast.makeText(ctx, "内部错误", Toast.LENGTH_SHORT).show(); return; }
        android.app.Activity activity = (android.app.Activity) ctx;
        treasureBtn.setEnabled(false);
        treasureBtn.setText("看广告开宝箱...");
        // A completed ad leads to treasureOpen; an incomplete one restores the button, shows a
        // toast and reloads status.
        adMgr.showRewardTreasureAd(activity, () -> treasureOpen(ctx), () -> {
            handler.post(() -> {
                treasureBtn.setText("🎁 开宝箱（看广告得金币）");
                treasureBtn.setEnabled(true);
                Toast.makeText(ctx, "广告未完成，宝箱未开启", Toast.LENGTH_SHORT).show();
                loadTreasureStatus(ctx);
            });
        });
    }

    /**
     * Reports the finished treasure ad to the server, then on success shows the reward, reloads
     * treasure status and reloads the coin balance.
     */
    private void treasureOpen(Context ctx) {
        // eCPM and rs_info are taken on the calling thread, right after the ad callback, before
        // the worker starts.
        int ecpm = AdManager.getInstance(ctx).getLastEcpm();
        String rsInfo = AdManager.getInstance(ctx).getLastRsInfo();
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://app-server.example/api/treasure/open");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + getToken(ctx));
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                JSONObject body = new JSONObject();
                body.put("ecpm", ecpm);
                body.put("rs_info", rsInfo != null ? rsInfo : "");
                java.io.OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.flush(); os.close();

                // The error stream is read for non-200 responses so a failure message in the body
                // reaches the toast below.
                java.io.InputStream is = conn.getResponseCode() == 200
                    ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close(); conn.disconnect();

                JSONObject resp = new JSONObject(sb.toString());
                if (resp.optInt("code") == 0) {
                    JSONObject data = resp.optJSONObject("data");
                    handler.post(() -> {
                        // A missing data object or missing "rewardCoins" shows a reward of 0.
                        int rewardCoins = data != null ? data.optInt("rewardCoins", 0) : 0;
                        Toast.makeText(ctx, "🎁 宝箱开启，获得 " + rewardCoins + " 金币", Toast.LENGTH_SHORT).show();
                        loadTreasureStatus(ctx);
                        // 刷新金币余额
                        loadDailyStatus(ctx);
                    });
                } else {
                    // On a non-zero code the server message is shown, or "开宝箱失败" by default, and
                    // status is reloaded, which may disable the button again.
                    String msg = resp.optString("message", "开宝箱失败");
                    handler.post(() -> {
                        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                        treasureBtn.setEnabled(true);
                        treasureBtn.setText("🎁 开宝箱（看广告得金币）");
                        loadTreasureStatus(ctx);
                    });
                }
            } catch (Exception e) {
                handler.post(() -> {
                    Toast.makeText(ctx, "开宝箱失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    loadTreasureStatus(ctx);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Reads the stored login token; an empty string means no user is logged in.
     */
    private String getToken(Context ctx) {
        return ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
    }

    // ── 看广告赚金币 ────────────────────────────────────────
    private void watchAd(Context ctx) {
        // Earn flow: check login and the local daily limit, show the earn ad, then report
        // completion through AdManager.watchAdCompleted, which reports success, a cooldown or an
        // error.
        SharedPreferences sp = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token.isEmpty()) {
            Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // The limit check uses the counts from the last getDailyStatus, plus local increments made
        // after successful ads.
        if (earnCount >= maxEarn) {
            Toast.makeText(ctx, "今日已达上限", Toast.LENGTH_SHORT).show();
            return;
        }

        watchBtn.setEnabled(false);
        watchBtn.setText("加载广告...");

        // 90秒超时保底：按钮仍停在"加载广告..."则恢复
        handler.postDelayed(() -> {
            // This 90 s guard restores the button only if it still shows "加载广告...", so it never
            // overrides a cooldown or result that arrived in the meantime.
            if (watchBtn != null && "加载广告...".equals(watchBtn.getText().toString())) {
                watchBtn.setEnabled(true);
                watchBtn.setText("看广告赚金币");
            }
        }, 90000);

        // The Activity check comes after the guard is posted, so this branch restores the button
        // itself rather than waiting the 90 s.
        if (!(ctx instanceof android.app.Activity)) {
            Toast.makeText(ctx, "内部错误", Toast.LENGTH_SHORT).show();
            watchBtn.setEnabled(true);
            watchBtn.setText("看广告赚金币");
            return;
        }
        AdManager.getInstance(ctx).showRewardEarnAd((android.app.Activity) ctx, () -> {
                // 广告看完回调 → 上报完成，发金币并进入冷却
                AdManager.getInstance(ctx).watchAdCompleted("earn",
                        new AdManager.AdWatchListener() {
                            @Override
                            public void onSuccess(int reward, int coins, int cooldownSec) {
                                // The count is increased locally so the limit check works before
                                // the next status reload replaces it with the server count.
                                earnCount++;
                                // The coin total from the callback is cached so loadDailyStatus
                                // shows it first next time.
                                ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE)
                                        .edit().putInt("local_coins", coins).apply();
                                handler.post(() -> {
                                    // After a reward the button stays disabled and the shared
                                    // ticker counts down cooldownSec, then re-enables it according
                                    // to the limit.
                                    watchBtn.setEnabled(false);
                                    watchBtn.setText("冷却 " + AdManager.formatCooldown(cooldownSec));
                                    balanceView.setText(String.valueOf(coins));
                                    startCooldownCountdown(watchBtn, cooldownSec);
                                    // 刷新进度与服务端冷却
                                    loadDailyStatus(ctx);
                                    Toast.makeText(ctx, "🎬 广告完成，获得 " + reward + " 金币",
                                            Toast.LENGTH_SHORT).show();
                                });
                            }

                            @Override
                            public void onCooldown(int cooldownSec, int coins) {
                                // A cooldown reply grants no reward and does not change earnCount;
                                // it only updates the balance and starts the countdown.
                                handler.post(() -> {
                                    watchBtn.setEnabled(false);
                                    watchBtn.setText("冷却 " + AdManager.formatCooldown(cooldownSec));
                                    balanceView.setText(String.valueOf(coins));
                                    startCooldownCountdown(watchBtn, cooldownSec);
                                });
                            }

                            @Override
                            public void onError(String msg) {
                                handler.post(() -> {
                                    watchBtn.setText("看广告赚金币");
                                    watchBtn.setEnabled(true);
                                    Toast.makeText(ctx, "金币发放异常: " + msg, Toast.LENGTH_SHORT).show();
                                });
                            }
                        });
            },
            () -> {
                // 广告未完成 → 恢复按钮
                watchBtn.setEnabled(true);
                watchBtn.setText("看广告赚金币");
            });
    }

    // 时间段打卡状态拉取
    private void loadPunchStatus(Context ctx) {
        // Requests the punch slot list and posts one updatePunchUI call per slot; slots whose type
        // has no row are ignored there.
        String token = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) return;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://app-server.example/api/punch/list");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject result = new JSONObject(sb.toString());
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    JSONArray slots = data.optJSONArray("slots");
                    if (slots != null) {
                        for (int i = 0; i < slots.length(); i++) {
                            // getJSONObject throws if an entry is not an object, which aborts the
                            // remaining slots; the exception is swallowed.
                            JSONObject slot = slots.getJSONObject(i);
                            final String type = slot.optString("type", "");
                            final boolean canPunch = slot.optBoolean("canPunch", false);
                            final boolean punched = slot.optBoolean("punched", false);
                            final int reward = slot.optInt("reward", 0);
                            final String timeRange = slot.optString("timeRange", "");
                            handler.post(() -> updatePunchUI(type, canPunch, punched, reward, timeRange));
                        }
                    }
                }
                conn.disconnect();
            } catch (Throwable e) { /* silent */ } finally { if (conn != null) conn.disconnect(); }
        }).start();
    }

    // 检查当前是否在对应时间段窗口
    private boolean isPunchTime(String type) {
        // Uses the hour in the Asia/Shanghai time zone with half-open windows, e.g. 08:59 gives
        // hour 8 and is inside breakfast, 09:00 gives hour 9 and is outside.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        int h = cal.get(Calendar.HOUR_OF_DAY);
        switch (type) {
            case "punch_breakfast": return h >= 5 && h < 9;
            case "punch_lunch": return h >= 11 && h < 14;
            case "punch_dinner": return h >= 17 && h < 20;
            // HOUR_OF_DAY runs from 0 to 23, so this branch is true only during hour 23.
            case "punch_night": return h >= 23 || h < 0;
            default: return false;
        }
    }

    /**
     * Done takes precedence over everything; a slot is open only when the server's canPunch and
     * the local clock both agree; any other case shows the grey waiting state.
     */
    private void updatePunchUI(String type, boolean canPunch, boolean punched, int reward, String timeRange) {
        Button btn = punchBtnMap.get(type);
        TextView status = punchStatusMap.get(type);
        if (btn == null || status == null) return;

        if (punched) {
            btn.setText("已完成");
            btn.setEnabled(false);
            btn.setBackgroundColor(0xFFF5B81C);
            if (reward > 0) {
                status.setText("已完成 · 获得 " + reward + " 金币");
                status.setTextColor(0xFFF5B81C);
            } else {
                status.setText("已完成");
                status.setTextColor(0xFFF5B81C);
            }
        } else if (canPunch && isPunchTime(type)) {
            btn.setText("打卡");
            btn.setEnabled(true);
            btn.setBackgroundColor(0xFFF5B81C);
            status.setText("可打卡 · " + timeRange);
            status.setTextColor(0xFFF5B81C);
        } else {
            btn.setText("等待");
            btn.setEnabled(false);
            btn.setBackgroundColor(0xFF999999);
            status.setText("非打卡时间 · " + timeRange);
            status.setTextColor(0xFF999999);
        }
    }

    // 执行打卡：看广告 → 调API发放金币
    private void doPunch(Context ctx, String punType, String label) {
        String token = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) {
            Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // 展示广告需要 Activity
        if (!(ctx instanceof android.app.Activity)) return;
        // A non-Activity context returns silently here, without a toast, unlike the other flows.
        android.app.Activity activity = (android.app.Activity) ctx;

        // 检查是否打卡时间
        if (!isPunchTime(punType)) {
            handler.post(() -> {
                Toast.makeText(ctx, "当前不在打卡时间，无法打卡", Toast.LENGTH_SHORT).show();
                loadPunchStatus(ctx);
            });
            return;
        }

        // 按钮loading
        Button btn = punchBtnMap.get(punType);
        // The button is set to loading; it is restored only when a later loadPunchStatus passes
        // the slot to updatePunchUI.
        if (btn != null) {
            btn.setEnabled(false);
            btn.setText("加载广告...");
        }

        AdManager adMgr = AdManager.getInstance(ctx);
        // Punches reuse the check-in reward ad; a completed ad sends the punch type with the ad's
        // eCPM and rs_info.
        adMgr.showRewardCheckinAd(activity, () -> {
            int ecpm = adMgr.getLastEcpm();
            String rsInfo = adMgr.getLastRsInfo();
            new Thread(() -> {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL("https://app-server.example/api/punch/do");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);

                    JSONObject body = new JSONObject();
                    body.put("punchType", punType);
                    body.put("ecpm", ecpm);
                    body.put("rs_info", rsInfo != null ? rsInfo : "");
                    java.io.OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    os.flush();
                    os.close();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    JSONObject resp = new JSONObject(sb.toString());
                    if (resp.optInt("code") == 0) {
                        JSONObject d = resp.optJSONObject("data");
                        if (d != null) {
                            boolean punched = d.optBoolean("punched", false);
                            int reward = d.optInt("reward", 0);
                            // Success needs both punched true and a positive reward; anything else
                            // shows the server message, defaulting to "打卡失败".
                            if (punched && reward > 0) {
                                handler.post(() -> {
                                    Toast.makeText(ctx, label + "成功！获得 " + reward + " 金币", Toast.LENGTH_SHORT).show();
                                    loadPunchStatus(ctx);
                                    // The balance is reloaded only after a rewarded punch.
                                    loadDailyStatus(ctx); // 刷新金币余额
                                });
                            } else {
                                String msg = d.optString("message", "打卡失败");
                                handler.post(() -> {
                                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                                    loadPunchStatus(ctx);
                                });
                            }
                        }
                    } else {
                        // A non-zero code shows the row's label with the server message and
                        // reloads status to restore the button.
                        handler.post(() -> {
                            Toast.makeText(ctx, label + "失败: " + resp.optString("message", "未知错误"), Toast.LENGTH_SHORT).show();
                            loadPunchStatus(ctx);
                        });
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    handler.post(() -> {
                        Toast.makeText(ctx, label + "网络异常", Toast.LENGTH_SHORT).show();
                        loadPunchStatus(ctx);
                    });
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }).start();
        }, () -> {
            // An incomplete ad makes no request; the reload resets the row from the server's
            // state.
            handler.post(() -> {
                loadPunchStatus(ctx);
            });
        });
    }

    // ── dp 工具 ─────────────────────────────────────────────
    private float dpF(Context ctx, float v) {
        // Converts dp to unrounded float pixels, e.g. 1.5 dp at density 2.0 gives 3.0.
        return v * ctx.getResources().getDisplayMetrics().density;
    }

    // ── 冷却倒计时 ──────────────────────────────────────────
    /** 看广告按钮冷却倒计时 */
    private void startCooldownCountdown(TextView btn, int totalSec) {
        // Sets only the earn deadline and leaves drawing to the shared ticker; a negative duration
        // is clamped to 0, so the first tick ends the cooldown at once.
        if (btn == null) return;
        watchCdEndTs = System.currentTimeMillis() + Math.max(totalSec, 0) * 1000L;
        ensureCdTicker();
    }

    /** 转盘按钮冷却倒计时（文案参数未使用） */
    private void startCooldownCountdown(TextView btn, int totalSec, String markDone) {
        if (btn == null) return;
        lotteryCdEndTs = System.currentTimeMillis() + Math.max(totalSec, 0) * 1000L;
        ensureCdTicker();
    }

    /**
     * Runs at most one ticker, which updates both cooldown views each second and stops itself when
     * neither deadline is still ahead; later calls only move a deadline and reuse the running
     * loop.
     */
    private void ensureCdTicker() {
        if (cdTicker != null) return;
        cdTicker = new Runnable() {
            @Override public void run() {
                long now = System.currentTimeMillis();
                boolean running = false;

                // 看广告按钮倒计时
                if (watchCdEndTs > 0) {
                    long rem = watchCdEndTs - now;
                    if (rem > 0) {
                        running = true;
                        // Rounds up so a partly elapsed second still counts, e.g. 4 001 ms shows 5
                        // s and 4 000 ms shows 4 s; the label only reaches zero as the cooldown
                        // ends.
                        int sec = (int) Math.ceil(rem / 1000.0);
                        if (watchBtn != null) {
                            watchBtn.setEnabled(false);
                            watchBtn.setText("冷却 " + AdManager.formatCooldown(sec));
                        }
                    } else {
                        // On expiry the earn button goes back to its limit-based state, e.g. 59 of
                        // 60 re-enables it and 60 of 60 shows the daily-limit label.
                        watchCdEndTs = 0;
                        if (watchBtn != null) {
                            watchBtn.setEnabled(earnCount < maxEarn);
                            watchBtn.setText(earnCount >= maxEarn ? "赚钱页今日已达上限" : "看广告赚金币");
                        }
                    }
                }
                // 转盘按钮倒计时
                if (lotteryCdEndTs > 0) {
                    long rem = lotteryCdEndTs - now;
                    if (rem > 0) {
                        running = true;
                        int sec = (int) Math.ceil(rem / 1000.0);
                        if (tvLotteryResult != null) {
                            tvLotteryResult.setEnabled(false);
                            tvLotteryResult.setText("冷却 " + AdManager.formatCooldown(sec));
                        }
                    } else {
                        lotteryCdEndTs = 0;
                        if (tvLotteryResult != null) {
                            tvLotteryResult.setEnabled(turntableCount < maxTurntable);
                            tvLotteryResult.setText(turntableCount >= maxTurntable ? "今日已达上限" : "点击转转盘");
                        }
                    }
                }

                // The loop ends only when neither deadline is still ahead; clearing cdTicker lets
                // the next start create a fresh ticker.
                if (running) {
                    handler.postDelayed(this, 1000);
                } else {
                    cdTicker = null;
                }
            }
        };
        // The first tick runs on the next main-loop pass, so the label changes right away rather
        // than after one second.
        handler.post(cdTicker);
    }

    /**
     * Re-syncs both cooldown displays from AdManager's remaining seconds; with no cooldown it
     * resets the label, skipping a button or text that is still loading.
     */
    public void refreshCooldown() {
        if (watchBtn != null) {
            int sec = AdManager.getCooldownRemainSec("earn");
            if (sec > 0) {
                startCooldownCountdown(watchBtn, sec);
            } else if (!"加载广告...".equals(watchBtn.getText().toString())) {
                watchBtn.setEnabled(earnCount < maxEarn);
                watchBtn.setText(earnCount >= maxEarn ? "赚钱页今日已达上限" : "看广告赚金币");
            }
        }
        if (tvLotteryResult != null) {
            int sec = AdManager.getCooldownRemainSec("turntable");
            if (sec > 0) {
                startCooldownCountdown(tvLotteryResult, sec, "点击转转盘");
            } else if (!tvLotteryResult.getText().toString().contains("加载")) {
                tvLotteryResult.setEnabled(turntableCount < maxTurntable);
                tvLotteryResult.setText(turntableCount >= maxTurntable ? "今日已达上限" : "点击转转盘");
            }
        }
    }

    /**
     * Removes every pending callback on this class's handler, including the punch refresh,
     * countdowns and delayed reloads; the released flag also stops the punch task from re-posting.
     */
    public void release() {
        released = true;
        try { handler.removeCallbacksAndMessages(null); } catch (Throwable t) {}
    }

    // ── 自定义转盘View（简单轮盘+指针）──────────────
    private class LotteryView extends View implements Runnable {
        /**
         * LotteryView draws a wheel of equal colored segments with a fixed pointer and spins it
         * after a rewarded turntable ad; the reward comes from the server, and the landing angle
         * is random and does not decide it.
         */
        private static final int SEGMENTS = 8;
        // 每段标签+颜色
        private String[] labels = {"继续转","继续转","继续转","继续转","继续转","继续转","继续转","继续转"};
        /**
         * Colors are read by segment index alongside labels, so this array needs at least as many
         * entries as labels.
         */
        private int[] colors = {0xFF101010,0xFFF5B81C,0xFF101010,0xFFD89010,0xFFF5B81C,0xFFFCD43C,0xFFD89010,0xFFF5B81C};
        /**
         * Rotation in degrees is cumulative and never wrapped back to 0–360, so each spin
         * continues from where the last stopped.
         */
        private float rotation = 0f;
        private boolean spinning = false;
        private float targetRotation = 0f;
        private float speed = 0f;
        private Random rand = new Random();
        /**
         * The animation frames go through this separate handler, so removing callbacks from the
         * outer handler does not remove them.
         */
        private Handler uiHandler = new Handler(Looper.getMainLooper());
        private Paint textPaint;
        private float mDensity;

        public LotteryView(Context ctx) {
            super(ctx);
            mDensity = getResources().getDisplayMetrics().density;
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            // Tapping anywhere on the wheel starts spin; the spinning flag makes repeated taps
            // no-ops.
            setOnClickListener(v -> spin());
        }

        private int dpI(int v) { return (int)(v * mDensity + 0.5f); }

        /** 看完广告后旋转转盘 */
        public void spin() {
            // spinning is set before the ad is shown and cleared on every failure path; on success
            // it stays true until run() reaches the target. During the turntable cooldown or at
            // the daily limit no ad is shown; the result text already says which.
            if (spinning) return;
            if (AdManager.getCooldownRemainSec("turntable") > 0 || turntableCount >= maxTurntable) return;
            spinning = true;
            tvLotteryResult.setText("加载广告中...");

            AdManager adMgr = AdManager.getInstance(mContext);
            adMgr.showRewardTurntableAd((android.app.Activity) mContext, () -> {
                AdManager.getInstance(mContext).watchAdCompleted("turntable",
                        new AdManager.AdWatchListener() {
                            @Override public void onSuccess(int reward, int coins, int cooldownSec) {
                                // The new coin total is cached first so the delayed
                                // loadDailyStatus shows it at once.
                                mContext.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE)
                                        .edit().putInt("local_coins", coins).apply();
                                handler.post(() -> {
                                    // Adds 4 to 7 full turns plus a random extra angle, e.g.
                                    // rotation 100 with 5 turns and 45° extra gives a target of
                                    // 1945°.
                                    float extraAngle = rand.nextFloat() * 360f;
                                    int fullSpins = 4 + rand.nextInt(4); // 4-7圈
                                    targetRotation = rotation + 360 * fullSpins + extraAngle;
                                    speed = 0;
                                    // The reward is recorded and shown before the animation
                                    // starts, so history and the toast-free result text do not
                                    // wait for the wheel.
                                    setLotteryReward(reward);
                                    // Starts the frame loop; run() keeps re-posting itself until
                                    // the wheel stops.
                                    uiHandler.post(LotteryView.this);
                                    // 开始转盘冷却倒数
                                    startCooldownCountdown(tvLotteryResult, cooldownSec, "点击转转盘");
                                });
                            }
                            @Override public void onCooldown(int cooldownSec, int coins) {
                                handler.post(() -> {
                                    spinning = false;
                                    startCooldownCountdown(tvLotteryResult, cooldownSec, "点击转转盘");
                                });
                            }
                            @Override public void onError(String msg) {
                                handler.post(() -> {
                                    spinning = false;
                                    tvLotteryResult.setText("广告完成，发币异常: " + msg);
                                });
                            }
                        });
            }, () -> {
                // 广告未完成 → 恢复转盘
                handler.post(() -> {
                    spinning = false;
                    tvLotteryResult.setText("点击转转盘");
                });
            });
        }

        @Override
        public void run() {
            // Eases out by moving 12% of the remaining angle each frame, e.g. a 1845° gap moves
            // 221.4° on the first frame; about 59 frames pass before it is under 1°.
            if (!spinning) return;
            float diff = targetRotation - rotation;
            // Under 1° it snaps exactly to the target and clears spinning, so the next spin starts
            // from the exact angle.
            if (Math.abs(diff) < 1) {
                rotation = targetRotation;
                spinning = false;
                // Daily counts and balance are refreshed half a second after the wheel stops.
                handler.postDelayed(() -> loadDailyStatus(mContext), 500);
                invalidate();
                return;
            }
            speed = diff * 0.12f;
            rotation += speed;
            invalidate();
            // A 16 ms delay gives roughly 60 frames per second.
            uiHandler.postDelayed(this, 16);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            // The wheel fits the smaller side with a 10 dp inset, e.g. 1000×660 px at density 2.75
            // gives 330 − 28 = 302 px radius.
            float radius = Math.min(w, h) / 2f - dpI(10);

            // 外圈
            Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            outerPaint.setColor(0xFF141414);
            outerPaint.setStyle(Paint.Style.STROKE);
            outerPaint.setStrokeWidth(dpI(4));
            canvas.drawCircle(cx, cy, radius + dpI(2), outerPaint);

            // 分区（每段角度由labels.length推导）
            outerPaint.setStyle(Paint.Style.FILL);
            Paint segPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Each segment spans 360 / label count degrees, 45° for the 8 labels, and the loop
            // draws every segment with that span.
            float step = 360f / labels.length;
            for (int i = 0; i < labels.length; i++) {
                // Canvas angles start at 3 o'clock and grow clockwise, so adding rotation turns
                // every segment together.
                float startAngle = rotation + i * step;
                segPaint.setColor(colors[i]);
                RectF rect = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
                canvas.drawArc(rect, startAngle, step, true, segPaint);
                // 分割线
                Paint linePaint = new Paint();
                linePaint.setColor(0xFFFFFFFF);
                linePaint.setStrokeWidth(2);
                // A white radial line is drawn at each segment's start angle to separate
                // neighbouring colors.
                double lineAngle = (float) Math.toRadians(startAngle);
                float lx = cx + (float) Math.cos(lineAngle) * radius;
                float ly = cy + (float) Math.sin(lineAngle) * radius;
                canvas.drawLine(cx, cy, lx, ly, linePaint);
            }

            // 绘制段标签
            textPaint.setTextSize(radius * 0.08f);
            for (int i = 0; i < labels.length; i++) {
                // Labels sit at each segment's mid-angle, 65% of the radius out, rotated to that
                // angle; adding a third of the text size roughly centers the text on the point.
                float angle = rotation + i * step + step / 2;
                double rad = (float) Math.toRadians(angle);
                float tx = cx + (float) Math.cos(rad) * radius * 0.65f;
                float ty = cy + (float) Math.sin(rad) * radius * 0.65f + textPaint.getTextSize() / 3;
                canvas.save();
                canvas.rotate(angle, tx, ty);
                canvas.drawText(labels[i], tx, ty, textPaint);
                canvas.restore();
            }

            // 中心圆
            Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The center disc covers 15% of the radius and carries a short label drawn with the
            // same text paint.
            centerPaint.setColor(0xFFF5B81C);
            canvas.drawCircle(cx, cy, radius * 0.15f, centerPaint);
            textPaint.setTextSize(radius * 0.08f);
            textPaint.setColor(0xFFFFFFFF);
            canvas.drawText("转", cx, cy + textPaint.getTextSize() / 3, textPaint);

            // 指针（顶部三角形）
            Paint ptrPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The pointer is a fixed triangle 16 dp wide with its apex 8 dp above the wheel edge
            // and its base 10 dp lower; it does not move with rotation.
            ptrPaint.setColor(0xFFE02424);
            Path triangle = new Path();
            float triTopY = cy - radius - dpI(8);
            triangle.moveTo(cx - dpI(8), triTopY + dpI(10));
            triangle.lineTo(cx, triTopY);
            triangle.lineTo(cx + dpI(8), triTopY + dpI(10));
            triangle.close();
            canvas.drawPath(triangle, ptrPaint);
        }
    }
}
