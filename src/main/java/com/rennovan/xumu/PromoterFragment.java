/*
 * Builds a scrollable promoter page entirely in code and drives it from a user-overview request.
 * createView assembles four stacked panels (loading, network error, invite-code binding, promoter
 * content), all hidden at first. loadUserRoleAndShow then reads the saved token, fetches the
 * overview on a worker thread and posts back to the main thread to switch which panel is visible.
 * For promoter or agent roles the content panel is filled from the fields that request set, and
 * only then are the team and commission lists fetched and rendered the same way. Other roles see
 * the binding form, whose submit posts the code and reloads the overview.
 */
package com.rennovan.xumu;

import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推客中心：收益摘要、推广码、收入模拟器、佣金体系、团队成员、佣金明细
 */
public class PromoterFragment {

    private static final String TAG = "PromoterFragment";
    /**
     * Prefix for all four request paths and for referralUrl, so changing it moves every request at
     * once.
     */
    private static final String API_BASE = "https://promo.example";
    /**
     * Bound to the main looper so runnables posted from the worker threads below run on the UI
     * thread, the only thread that may touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Filled from the overview response. While it is empty both copy actions do nothing, and
     * updateAllUI shows a placeholder instead of a code.
     */
    private String inviteCode = "", referralUrl = "";
    /**
     * Header counts and amounts are written on the worker thread in loadUserRoleAndShow before the
     * UI runnable is posted, then read by updateAllUI.
     */
    private int teamSize = 0;
    private double pendingCommission = 0;
    private int directCount = 0, indirectCount = 0;
    private double todayCommission = 0, monthCommission = 0;
    /**
     * Defaults to a plain user, and only the values "promoter" and "agent" unlock the content
     * panel. It keeps its last value when a later response has no user object.
     */
    private String userRole = "user";

    // 视图引用
    private LinearLayout promoterContentLayout, inviteLayout, waitLayout, errorLayout;
    /**
     * Assigned while building the header and team section so later callbacks can update them
     * without searching the view tree.
     */
    private TextView tvCodeText, tvDirectVal, tvIndirectVal, tvTeamVal, tvPendingComm;
    private TextView tvTeamCount, tvCommissionTotal, tvTodayVal, tvMonthVal, tvWaitMsg;
    /**
     * Cleared and refilled by the team and commission renderers; each refill starts with
     * removeAllViews, so a reload replaces rows rather than appending them.
     */
    private LinearLayout llMemberList, llCommissionList;
    private EditText etInviteInput;
    private Button btnBindInvite;
    /**
     * Saved by createView so refresh can reload without being passed a context; until createView
     * runs, refresh does nothing.
     */
    private Context mContext;

    /**
     * Builds the whole view tree once and returns the ScrollView root. The four panels go into one
     * vertical root in the order loading, error, binding, content, and each starts GONE so nothing
     * shows until loadUserRoleAndShow, called last, decides. Sizes pass through dp so they scale
     * with screen density.
     */
    public View createView(Context context) {
        mContext = context;
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(0xFFF5F5F5);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 0, 0, dp(context, 24));
        // A ScrollView holds a single child, so every panel is added to this one vertical root
        // instead of to the ScrollView.
        scroll.addView(root);

        // 1. 加载中
        waitLayout = new LinearLayout(context);
        waitLayout.setOrientation(LinearLayout.VERTICAL);
        waitLayout.setGravity(Gravity.CENTER);
        waitLayout.setPadding(0, dp(context, 80), 0, 0);
        waitLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        waitLayout.setVisibility(View.GONE);
        tvWaitMsg = new TextView(context);
        tvWaitMsg.setText("加载中...");
        tvWaitMsg.setTextSize(15);
        tvWaitMsg.setTextColor(0xFF666666);
        tvWaitMsg.setGravity(Gravity.CENTER);
        waitLayout.addView(tvWaitMsg);
        root.addView(waitLayout);

        // 2. 网络异常
        errorLayout = new LinearLayout(context);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setPadding(0, dp(context, 80), 0, 0);
        errorLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        errorLayout.setVisibility(View.GONE);
        TextView tvErr = new TextView(context);
        tvErr.setText("😵 网络异常");
        tvErr.setTextSize(32);
        tvErr.setGravity(Gravity.CENTER);
        errorLayout.addView(tvErr);
        TextView tvHint = new TextView(context);
        tvHint.setText("请检查网络连接后重试");
        tvHint.setTextSize(15);
        tvHint.setTextColor(0xFF666666);
        tvHint.setGravity(Gravity.CENTER);
        tvHint.setPadding(0, dp(context, 8), 0, dp(context, 16));
        errorLayout.addView(tvHint);
        Button btnRetry = new Button(context);
        btnRetry.setText("点击重试");
        btnRetry.setTextSize(14);
        btnRetry.setTextColor(0xFFFFFFFF);
        // Keeps the label as written rather than letting the button theme upper-case it; the other
        // buttons do the same.
        btnRetry.setAllCaps(false);
        GradientDrawable retryBg = new GradientDrawable();
        retryBg.setCornerRadius(dp(context, 8));
        retryBg.setColor(0xFFF5B81C);
        btnRetry.setBackground(retryBg);
        btnRetry.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 160), dp(context, 42)));
        // Retry goes through refresh, which hides the error panel, shows loading and repeats the
        // overview request.
        btnRetry.setOnClickListener(v -> refresh());
        errorLayout.addView(btnRetry);
        root.addView(errorLayout);

        // 3. 邀请码绑定页
        inviteLayout = new LinearLayout(context);
        inviteLayout.setOrientation(LinearLayout.VERTICAL);
        inviteLayout.setGravity(Gravity.CENTER);
        inviteLayout.setPadding(dp(context, 24), dp(context, 60), dp(context, 24), 0);
        inviteLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inviteLayout.setVisibility(View.GONE);
        TextView tvNotPromoter = new TextView(context);
        tvNotPromoter.setText("您还不是推客");
        tvNotPromoter.setTextSize(20);
        tvNotPromoter.setTextColor(0xFFD89010);
        tvNotPromoter.setTypeface(null, Typeface.BOLD);
        tvNotPromoter.setGravity(Gravity.CENTER);
        inviteLayout.addView(tvNotPromoter);
        TextView tvInviteHint = new TextView(context);
        tvInviteHint.setText("输入邀请码成为推客，邀请好友看广告获得佣金");
        tvInviteHint.setTextSize(13);
        tvInviteHint.setTextColor(0xFF666666);
        tvInviteHint.setGravity(Gravity.CENTER);
        tvInviteHint.setPadding(0, dp(context, 8), 0, 0);
        inviteLayout.addView(tvInviteHint);
        etInviteInput = new EditText(context);
        etInviteInput.setHint("请输入邀请码");
        etInviteInput.setTextSize(16);
        etInviteInput.setGravity(Gravity.CENTER);
        etInviteInput.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        GradientDrawable etBg = new GradientDrawable();
        etBg.setCornerRadius(dp(context, 8));
        etBg.setStroke(1, 0xFFD8D8D8);
        etBg.setColor(0xFFFFFFFF);
        etInviteInput.setBackground(etBg);
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        etLp.setMargins(0, dp(context, 20), 0, 0);
        etInviteInput.setLayoutParams(etLp);
        inviteLayout.addView(etInviteInput);
        btnBindInvite = new Button(context);
        btnBindInvite.setText("确定，成为推客");
        btnBindInvite.setTextSize(15);
        btnBindInvite.setTextColor(0xFFFFFFFF);
        btnBindInvite.setTypeface(null, Typeface.BOLD);
        btnBindInvite.setAllCaps(false);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setCornerRadius(dp(context, 8));
        btnBg.setColor(0xFFF5B81C);
        btnBindInvite.setBackground(btnBg);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.setMargins(0, dp(context, 16), 0, 0);
        btnBindInvite.setLayoutParams(btnLp);
        // Uses the captured context, which is the same object stored in mContext at the start of
        // this method.
        btnBindInvite.setOnClickListener(v -> bindInviteCode(context));
        inviteLayout.addView(btnBindInvite);
        root.addView(inviteLayout);

        // 4. 推客完整内容
        promoterContentLayout = new LinearLayout(context);
        promoterContentLayout.setOrientation(LinearLayout.VERTICAL);
        promoterContentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The content panel is built in full now even though it stays hidden, so its text fields
        // exist before any response arrives.
        promoterContentLayout.setVisibility(View.GONE);
        root.addView(promoterContentLayout);

        // ============ 顶部收益摘要 + 推广码 + 统计数字 ============
        LinearLayout headerCard = new LinearLayout(context);
        headerCard.setOrientation(LinearLayout.VERTICAL);
        headerCard.setBackgroundColor(0xFF101010);
        headerCard.setPadding(dp(context,20), dp(context,24), dp(context,20), dp(context,20));
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLp.setMargins(dp(context,12), dp(context,8), dp(context,12), dp(context,8));
        headerCard.setLayoutParams(headerLp);

        // 收益数字行
        LinearLayout revRow = new LinearLayout(context);
        revRow.setOrientation(LinearLayout.HORIZONTAL);
        revRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout todayBox = new LinearLayout(context);
        todayBox.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 splits the row evenly between the today and month boxes; the same
        // pattern spreads the stat boxes, buttons and commission cards below.
        todayBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView tvTodayLabel = new TextView(context); tvTodayLabel.setText("今日推客佣金"); tvTodayLabel.setTextSize(12); tvTodayLabel.setTextColor(0xB3FFFFFF);
        todayBox.addView(tvTodayLabel);
        TextView todayVal = new TextView(context); todayVal.setText("¥ 0.00"); todayVal.setTextSize(26); todayVal.setTextColor(0xFFF5B81C); todayVal.setTypeface(null, Typeface.BOLD);
        todayBox.addView(todayVal);
        revRow.addView(todayBox);
        LinearLayout monthBox = new LinearLayout(context);
        monthBox.setOrientation(LinearLayout.VERTICAL);
        monthBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView tvMonthLabel = new TextView(context); tvMonthLabel.setText("本月累计"); tvMonthLabel.setTextSize(12); tvMonthLabel.setTextColor(0x80FFFFFF);
        monthBox.addView(tvMonthLabel);
        TextView monthVal = new TextView(context); monthVal.setText("¥ 0.00"); monthVal.setTextSize(18); monthVal.setTextColor(0xFFFFFFFF); monthVal.setTypeface(null, Typeface.BOLD);
        monthBox.addView(monthVal);
        revRow.addView(monthBox);
        headerCard.addView(revRow);

        // 推广码卡片
        LinearLayout codeCard = new LinearLayout(context);
        codeCard.setOrientation(LinearLayout.VERTICAL);
        codeCard.setPadding(dp(context,16), dp(context,16), dp(context,16), dp(context,16));
        GradientDrawable codeBg = new GradientDrawable();
        codeBg.setCornerRadius(dp(context,10));
        codeBg.setStroke(1, 0x33FFFFFF);
        codeBg.setColor(0x14FFFFFF);
        codeCard.setBackground(codeBg);
        LinearLayout.LayoutParams codeCardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        codeCardLp.setMargins(0, dp(context,16), 0, 0);
        codeCard.setLayoutParams(codeCardLp);
        TextView tvCodeLabel = new TextView(context); tvCodeLabel.setText("您的专属推广码"); tvCodeLabel.setTextSize(12); tvCodeLabel.setTextColor(0x99FFFFFF);
        codeCard.addView(tvCodeLabel);
        // Shows loading text until updateAllUI replaces it with the code or a placeholder.
        tvCodeText = new TextView(context); tvCodeText.setText("加载中..."); tvCodeText.setTextSize(28); tvCodeText.setTextColor(0xFFF5B81C); tvCodeText.setTypeface(null, Typeface.BOLD); tvCodeText.setLetterSpacing(0.06f);
        codeCard.addView(tvCodeText);
        TextView tvCopyHint = new TextView(context); tvCopyHint.setText("点击复制 · 分享推广码即可获得佣金"); tvCopyHint.setTextSize(12); tvCopyHint.setTextColor(0x80FFFFFF);
        codeCard.addView(tvCopyHint);
        // Tapping the code card copies the current code; with no code loaded yet the tap is
        // ignored, so the clipboard is never set to an empty code.
        codeCard.setOnClickListener(v -> {
            if (inviteCode.isEmpty()) return;
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("推广码", inviteCode));
            Toast.makeText(context, "推广码已复制", Toast.LENGTH_SHORT).show();
        });
        headerCard.addView(codeCard);

        // 3组统计数字
        LinearLayout statsRow = new LinearLayout(context);
        statsRow.setOrientation(LinearLayout.HORIZONTAL);
        statsRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        String[] labels = {"直推", "间推", "团队"};
        TextView[] statValues = new TextView[3];
        // Builds the three stat boxes in label order; index 0, 1 and 2 become the direct, indirect
        // and team counts below, so reordering the labels must be matched there.
        for (int i = 0; i < 3; i++) {
            LinearLayout statBox = new LinearLayout(context);
            statBox.setOrientation(LinearLayout.VERTICAL);
            statBox.setGravity(Gravity.CENTER);
            statBox.setPadding(0, dp(context,10), 0, dp(context,10));
            statBox.setBackgroundColor(0x0FFFFFFF);
            statBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            statValues[i] = new TextView(context); statValues[i].setText("0"); statValues[i].setTextSize(20); statValues[i].setTextColor(0xFFFFFFFF); statValues[i].setTypeface(null, Typeface.BOLD);
            statBox.addView(statValues[i]);
            TextView statLabel = new TextView(context); statLabel.setText(labels[i]); statLabel.setTextSize(11); statLabel.setTextColor(0x99FFFFFF);
            statBox.addView(statLabel);
            statsRow.addView(statBox);
        }
        // Keeps the per-index boxes as named fields so updateAllUI can write directCount,
        // indirectCount and teamSize into them.
        tvDirectVal = statValues[0]; tvIndirectVal = statValues[1]; tvTeamVal = statValues[2];
        headerCard.addView(statsRow);

        promoterContentLayout.addView(headerCard);

        // ============ 收入模拟器 ============
        addSectionTitle(promoterContentLayout, context, "收入模拟器");
        LinearLayout simCard = new LinearLayout(context);
        simCard.setOrientation(LinearLayout.VERTICAL);
        simCard.setBackgroundColor(0xFFFFFFFF);
        simCard.setPadding(dp(context,16), dp(context,16), dp(context,16), dp(context,16));
        LinearLayout.LayoutParams simLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        simLp.setMargins(dp(context,12), 0, dp(context,12), dp(context,8));
        simCard.setLayoutParams(simLp);

        // Fixed display text, not computed from user data. The totals match their formulas: 30 ×
        // 30 = 900, × 30 per day = 27,000, × 0.2 = 5,400, × 10% = 540, × 30 days = 16,200; the
        // same steps give 180,000 for 100 people.
        String[][] simData = {
            {"30人", "16,200元/月", "30 × 30 × 30次/天 × 0.2元 × 10% × 30天"},
            {"100人", "180,000元/月", "100 × 100 × 30次/天 × 0.2元 × 10% × 30天"},
        };
        // Each entry becomes a pill with the head count, the estimate prefixed by ≈, and the
        // formula line in small grey text beneath.
        for (int i = 0; i < simData.length; i++) {
            String[] d = simData[i];
            LinearLayout simRow = new LinearLayout(context);
            simRow.setOrientation(LinearLayout.VERTICAL);
            simRow.setPadding(0, dp(context,10), 0, dp(context,10));
            LinearLayout simRow1 = new LinearLayout(context);
            simRow1.setOrientation(LinearLayout.HORIZONTAL);
            simRow1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            GradientDrawable pillBg = new GradientDrawable();
            pillBg.setCornerRadius(dp(context,20));
            pillBg.setColor(0xFFF5B81C);
            TextView pill = new TextView(context);
            pill.setText(d[0]); pill.setTextSize(13); pill.setTextColor(0xFFFFFFFF); pill.setTypeface(null, Typeface.BOLD);
            pill.setGravity(Gravity.CENTER); pill.setPadding(dp(context,12), dp(context,4), dp(context,12), dp(context,4));
            pill.setBackground(pillBg); simRow1.addView(pill);
            TextView simVal = new TextView(context);
            simVal.setText("≈ " + d[1]); simVal.setTextSize(15); simVal.setTextColor(0xFFF5B81C); simVal.setTypeface(null, Typeface.BOLD);
            simVal.setPadding(dp(context,10), 0, 0, 0); simVal.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            simRow1.addView(simVal);
            simRow.addView(simRow1);
            TextView simDesc = new TextView(context); simDesc.setText(d[2]); simDesc.setTextSize(11); simDesc.setTextColor(0xFF999999);
            simDesc.setPadding(dp(context,0), dp(context,4), 0, 0);
            simRow.addView(simDesc);
            simCard.addView(simRow);
        }
        promoterContentLayout.addView(simCard);

        // ============ 佣金体系说明 ============
        addSectionTitle(promoterContentLayout, context, "佣金体系");
        LinearLayout comCard = new LinearLayout(context);
        comCard.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams comLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        comLp.setMargins(dp(context,12), 0, dp(context,12), dp(context,8));
        comCard.setLayoutParams(comLp);
        // Each row supplies the large percentage and the caption for one equal-width card.
        String[][] comData = {
            {"10%", "直接邀请的人看广告", "直推佣金"},
            {"10%", "下线再邀请的人看广告", "间推佣金"},
            {"5%", "团队达1万升级代理商后", "代理分红"},
        };
        for (String[] d : comData) {
            LinearLayout comItem = new LinearLayout(context);
            comItem.setOrientation(LinearLayout.VERTICAL);
            comItem.setGravity(Gravity.CENTER);
            comItem.setPadding(dp(context,16), dp(context,16), dp(context,16), dp(context,16));
            comItem.setBackgroundColor(0xFFFFFFFF);
            comItem.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            GradientDrawable cBg = new GradientDrawable();
            cBg.setCornerRadius(dp(context,10));
            cBg.setColor(0xFFFFFFFF);
            comItem.setBackground(cBg);
            TextView vPct = new TextView(context); vPct.setText(d[0]); vPct.setTextSize(24); vPct.setTextColor(0xFFF5B81C); vPct.setTypeface(null, Typeface.BOLD); vPct.setGravity(Gravity.CENTER);
            comItem.addView(vPct);
            TextView vDesc = new TextView(context); vDesc.setText(d[1]); vDesc.setTextSize(12); vDesc.setTextColor(0xFF666666); vDesc.setGravity(Gravity.CENTER);
            comItem.addView(vDesc);
            comCard.addView(comItem);
        }
        promoterContentLayout.addView(comCard);

        // ============ 底部操作按钮 ============
        LinearLayout btnRow = new LinearLayout(context);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams brLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brLp.setMargins(dp(context,12), dp(context,4), dp(context,12), dp(context,8));
        btnRow.setLayoutParams(brLp);
        Button shareLink = new Button(context);
        shareLink.setText("分享推广链接");
        shareLink.setTextSize(14); shareLink.setTextColor(0xFFFFFFFF); shareLink.setTypeface(null, Typeface.BOLD);
        shareLink.setAllCaps(false); shareLink.setBackgroundColor(0xFFF5B81C);
        shareLink.setLayoutParams(new LinearLayout.LayoutParams(0, dp(context,44), 1));
        // Builds the share message from the current invite code and opens the system chooser with
        // a plain-text ACTION_SEND intent carrying a subject and body.
        shareLink.setOnClickListener(v -> {
            String shareUrl = "https://promo.example/download?code=" + inviteCode;
            String shareText = "青禾 · 畜牧资讯推广\n\n看畜牧品种、养殖技术、饲料防疫到市场行情的畜牧资讯，用我的推广码：" + inviteCode + " 注册。\n\n打开链接：" + shareUrl + "\n\n— 来自「青禾」APP";
            Intent shareIntent = new Intent(Intent.ACTION_SEND); shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "青禾 · 畜牧资讯推广"); shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            context.startActivity(Intent.createChooser(shareIntent, "分享给好友"));
        });
        btnRow.addView(shareLink);
        Button copyCode = new Button(context);
        copyCode.setText("复制推广码");
        copyCode.setTextSize(13); copyCode.setTextColor(0xFFD89010); copyCode.setAllCaps(false); copyCode.setBackgroundColor(0xFFFFFFFF);
        copyCode.setLayoutParams(new LinearLayout.LayoutParams(0, dp(context,44), 1));
        // Same copy action as the code card, with a different toast; it also does nothing while
        // the code is empty.
        copyCode.setOnClickListener(v -> {
            if (inviteCode.isEmpty()) return;
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("推广码", inviteCode));
            Toast.makeText(context, "推广码已复制到剪贴板", Toast.LENGTH_SHORT).show();
        });
        btnRow.addView(copyCode);
        promoterContentLayout.addView(btnRow);

        // ============ 团队成员列表 ============
        TextView tvTeamTitle = new TextView(context);
        tvTeamTitle.setText("👥 团队成员");
        tvTeamTitle.setTextSize(17); tvTeamTitle.setTypeface(null, Typeface.BOLD); tvTeamTitle.setTextColor(0xFFD89010);
        tvTeamTitle.setPadding(dp(context,16), dp(context,16), dp(context,16), dp(context,4));
        promoterContentLayout.addView(tvTeamTitle);
        LinearLayout teamStatsRow = new LinearLayout(context);
        teamStatsRow.setOrientation(LinearLayout.HORIZONTAL);
        teamStatsRow.setPadding(dp(context,12), 0, dp(context,12), dp(context,4));
        teamStatsRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        promoterContentLayout.addView(teamStatsRow);
        // Starts at zero; only renderTeamList updates this count and the total beside it, so an
        // empty team leaves both at their last text.
        tvTeamCount = new TextView(context); tvTeamCount.setText("团队 0 人"); tvTeamCount.setTextSize(13); tvTeamCount.setTextColor(0xFF666666);
        tvTeamCount.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        teamStatsRow.addView(tvTeamCount);
        tvCommissionTotal = new TextView(context); tvCommissionTotal.setText("累计佣金 0金币"); tvCommissionTotal.setTextSize(13); tvCommissionTotal.setTextColor(0xFF666666);
        teamStatsRow.addView(tvCommissionTotal);
        llMemberList = new LinearLayout(context);
        llMemberList.setOrientation(LinearLayout.VERTICAL);
        llMemberList.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams teamLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        teamLp.setMargins(dp(context,12), 0, dp(context,12), dp(context,8));
        llMemberList.setLayoutParams(teamLp);
        promoterContentLayout.addView(llMemberList);

        // ============ 佣金明细 ============
        TextView tvComTitle = new TextView(context);
        tvComTitle.setText("💰 佣金明细");
        tvComTitle.setTextSize(17); tvComTitle.setTypeface(null, Typeface.BOLD); tvComTitle.setTextColor(0xFFD89010);
        tvComTitle.setPadding(dp(context,16), dp(context,16), dp(context,16), dp(context,4));
        promoterContentLayout.addView(tvComTitle);
        llCommissionList = new LinearLayout(context);
        llCommissionList.setOrientation(LinearLayout.VERTICAL);
        llCommissionList.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams comListLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        comListLp.setMargins(dp(context,12), 0, dp(context,12), dp(context,8));
        llCommissionList.setLayoutParams(comListLp);
        promoterContentLayout.addView(llCommissionList);

        // Stored so refresh can pass the same header views back into loadUserRoleAndShow.
        tvTodayVal = todayVal; tvMonthVal = monthVal;
        // Called only after every panel and list exists, because its callbacks write to those
        // fields.
        loadUserRoleAndShow(context, todayVal, monthVal);
        return scroll;
    }

    // ─── 逻辑方法 ───

    private void loadUserRoleAndShow(Context context, TextView todayVal, TextView monthVal) {
        // An empty token means no saved login. The binding panel is shown at once and no request
        // is made.
        String token = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) {
            waitLayout.setVisibility(View.GONE); errorLayout.setVisibility(View.GONE);
            promoterContentLayout.setVisibility(View.GONE); inviteLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Loading stays visible until one of the posted runnables below hides it.
        waitLayout.setVisibility(View.VISIBLE);
        // The request runs off the main thread; every view change after this point is wrapped in
        // handler.post.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(API_BASE + "/api/user/overview");
                conn = (HttpURLConnection) url.openConnection();
                // Sends the token as a bearer credential; the request is a GET because no method
                // is set.
                conn.setRequestProperty("Authorization", "Bearer " + token);
                // Connect and read each time out after 8 seconds; a timeout throws and lands in
                // the catch, which shows the error panel.
                conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
                // getInputStream throws for an HTTP error status, so server errors also reach the
                // catch rather than the code check.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                // Lines are joined without separators, which still parses as JSON.
                JSONObject result = new JSONObject(sb.toString());
                // optInt returns 0 when the key is absent, so a response without a code counts as
                // success here.
                if (result.optInt("code") != 0) {
                    Log.w(TAG, "overview code!=0: " + result.optString("message", ""));
                    // A 401 code also hands the message to AuthUtil.checkTokenExpiry on the main
                    // thread, besides showing the error panel below.
                    if (result.optInt("code") == 401) {
                        final String msg = result.optString("message", "");
                        handler.post(() -> { if (context != null) AuthUtil.checkTokenExpiry(context, 401, msg); });
                    }
                    // Any nonzero code ends with the error panel and an early return; the
                    // connection is closed here and closed again in finally.
                    conn.disconnect(); handler.post(() -> { waitLayout.setVisibility(View.GONE); inviteLayout.setVisibility(View.GONE); promoterContentLayout.setVisibility(View.GONE); errorLayout.setVisibility(View.VISIBLE); }); return;
                }
                // A missing data object leaves every field at its previous value, so the panel
                // choice then rests on the role from an earlier load or the default.
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    JSONObject user = data.optJSONObject("user");
                    // Only the user object changes the role, code and team size; absent keys fall
                    // back to "user", an empty code and 0.
                    if (user != null) { userRole = user.optString("role", "user"); inviteCode = user.optString("inviteCode", ""); teamSize = user.optInt("teamSize", 0); }
                    JSONObject teamInfo = data.optJSONObject("teamInfo");
                    // A missing teamInfo resets both counts to 0, while pendingCommission keeps
                    // its prior value.
                    if (teamInfo != null) { directCount = teamInfo.optInt("directCount", 0); indirectCount = teamInfo.optInt("indirectCount", 0); pendingCommission = teamInfo.optDouble("teamCommission", 0); } else { directCount = 0; indirectCount = 0; }
                    JSONObject commissionStats = data.optJSONObject("commissionStats");
                    // When commissionStats is present it overrides teamCommission: pending fills
                    // both pendingCommission and todayCommission, and total fills monthCommission.
                    // Example: pending 12 and total 80 show as 12.0 for today and 80.0 for the
                    // month.
                    if (commissionStats != null) { pendingCommission = commissionStats.optDouble("pending", 0); todayCommission = commissionStats.optDouble("pending", 0); monthCommission = commissionStats.optDouble("total", 0); }
                }
                conn.disconnect();
                // Built after the fields are parsed, so it uses the code from this response.
                referralUrl = API_BASE + "/download?code=" + inviteCode;
                // Computed on the worker thread and captured as a final local so the posted
                // runnable sees this load's result.
                final boolean isPromoter = "promoter".equals(userRole) || "agent".equals(userRole);
                handler.post(() -> {
                    // Promoters get the content panel filled and then two more independent
                    // requests for the team and commission lists. Those requests run only on this
                    // branch, so plain users never fetch them.
                    if (isPromoter) { inviteLayout.setVisibility(View.GONE); waitLayout.setVisibility(View.GONE); promoterContentLayout.setVisibility(View.VISIBLE); updateAllUI(todayVal, monthVal); loadTeamData(context); loadCommissionData(context); }
                    else { inviteLayout.setVisibility(View.VISIBLE); waitLayout.setVisibility(View.GONE); promoterContentLayout.setVisibility(View.GONE); }
                });
            } catch (Exception e) { e.printStackTrace(); handler.post(() -> { waitLayout.setVisibility(View.GONE); inviteLayout.setVisibility(View.GONE); promoterContentLayout.setVisibility(View.GONE); errorLayout.setVisibility(View.VISIBLE); }); } finally { if (conn != null) conn.disconnect(); }
        }).start();
    }

    /**
     * Submits the typed invite code and, on success, reloads the overview so the page switches to
     * promoter content if the role changed.
     */
    private void bindInviteCode(Context context) {
        // Trimmed first, so input of only spaces counts as empty.
        String code = etInviteInput.getText().toString().trim();
        // Empty input shows a toast and sends nothing.
        if (code.isEmpty()) { Toast.makeText(context, "请输入邀请码", Toast.LENGTH_SHORT).show(); return; }
        String token = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        // Disabled with a busy label so repeated taps cannot send parallel binds; both the result
        // runnable and the catch restore it.
        btnBindInvite.setEnabled(false); btnBindInvite.setText("绑定中...");
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject body = new JSONObject(); body.put("inviteCode", code);
                conn = (HttpURLConnection) new URL(API_BASE + "/api/user/bind-invite").openConnection();
                conn.setRequestMethod("POST"); conn.setRequestProperty("Authorization", "Bearer " + token);
                // setDoOutput must be set before getOutputStream; the body is JSON with a single
                // inviteCode field.
                conn.setRequestProperty("Content-Type", "application/json"); conn.setDoOutput(true);
                conn.setConnectTimeout(10000); conn.setReadTimeout(10000);
                // The body is encoded as UTF-8 explicitly, and the stream is closed before the
                // response is read.
                OutputStream os = conn.getOutputStream(); os.write(body.toString().getBytes(StandardCharsets.UTF_8)); os.flush(); os.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = reader.readLine()) != null) sb.append(line); reader.close();
                JSONObject result = new JSONObject(sb.toString());
                // Unlike the overview check, a missing code defaults to -1 and counts as failure;
                // a missing message falls back to a generic failure text.
                final int resultCode = result.optInt("code", -1); final String message = result.optString("message", "操作失败");
                handler.post(() -> {
                    // On success the binding panel gives way to loading and the overview is
                    // reloaded after 500 ms. It passes null header views, so updateAllUI skips the
                    // today and month labels on that load.
                    if (resultCode == 0) { Toast.makeText(context, message, Toast.LENGTH_LONG).show(); inviteLayout.setVisibility(View.GONE); waitLayout.setVisibility(View.VISIBLE); new Handler(Looper.getMainLooper()).postDelayed(() -> loadUserRoleAndShow(context, null, null), 500); }
                    else Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    btnBindInvite.setEnabled(true); btnBindInvite.setText("确定，成为推客");
                });
                conn.disconnect();
            } catch (Exception e) { handler.post(() -> { Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show(); btnBindInvite.setEnabled(true); btnBindInvite.setText("确定，成为推客"); }); } finally { if (conn != null) conn.disconnect(); }
        }).start();
    }

    /**
     * Public entry for reloading: resets to the loading panel and repeats the overview request
     * with the stored header views. Before createView sets mContext it does nothing.
     */
    public void refresh() {
        if (mContext != null) { inviteLayout.setVisibility(View.GONE); promoterContentLayout.setVisibility(View.GONE); errorLayout.setVisibility(View.GONE); waitLayout.setVisibility(View.VISIBLE); loadUserRoleAndShow(mContext, tvTodayVal, tvMonthVal); }
    }

    /**
     * Adds a bold heading with the same size, colour and padding as the team and commission
     * titles.
     */
    private void addSectionTitle(LinearLayout parent, Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text); tv.setTextSize(17); tv.setTypeface(null, Typeface.BOLD); tv.setTextColor(0xFFD89010);
        tv.setPadding(dp(context,16), dp(context,16), dp(context,16), dp(context,4));
        parent.addView(tv);
    }

    /**
     * Fetches team members and renders them, or shows a placeholder when the list is empty or data
     * is missing.
     */
    private void loadTeamData(Context context) {
        String token = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(API_BASE + "/api/referral/team").openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = reader.readLine()) != null) sb.append(line); reader.close();
                JSONObject result = new JSONObject(sb.toString());
                // A nonzero code or any exception posts nothing, so the member list keeps whatever
                // it showed before.
                if (result.optInt("code") == 0) {
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        JSONArray members = data.optJSONArray("members");
                        // members is not reassigned, so it can be handed straight to the UI-thread
                        // runnable for rendering.
                        if (members != null && members.length() > 0) handler.post(() -> renderTeamList(context, members));
                        else handler.post(() -> showEmptyTeam(context));
                    } else handler.post(() -> showEmptyTeam(context));
                }
                conn.disconnect();
            } catch (Exception e) { e.printStackTrace(); } finally { if (conn != null) conn.disconnect(); }
        }).start();
    }

    /**
     * Replaces the member list with one centred hint line; the team count and total texts are left
     * unchanged.
     */
    private void showEmptyTeam(Context context) {
        llMemberList.removeAllViews();
        TextView tv = new TextView(context);
        tv.setText("暂无团队成员，分享推广链接邀请好友"); tv.setTextSize(13); tv.setTextColor(0xFF999999);
        tv.setPadding(dp(context,16), dp(context,16), dp(context,16), dp(context,16)); tv.setGravity(Gravity.CENTER);
        llMemberList.addView(tv);
    }

    /**
     * Redraws the member list from scratch. It first sums today's income across all members, then
     * adds one clickable row per member with a thin divider between rows.
     */
    private void renderTeamList(Context context, JSONArray members) {
        llMemberList.removeAllViews();
        // Example: three members give 团队 3 人.
        tvTeamCount.setText("团队 " + members.length() + " 人");
        double total = 0;
        // Summed as doubles, so entries 3 and 4.5 give 7.5; an entry that fails is skipped and the
        // sum goes on.
        for (int i = 0; i < members.length(); i++) { try { total += members.getJSONObject(i).optDouble("todayIncomeCoins", 0); } catch (Throwable ignored) {} }
        // The double is appended as is, so a whole sum shows a trailing .0, such as 8.0.
        tvCommissionTotal.setText("今日佣金 " + total + "金币");
        for (int i = 0; i < members.length(); i++) {
            try {
                JSONObject m = members.getJSONObject(i);
                // When nickName is absent, the name is built from the id, such as 用户42 for id 42.
                String nick = m.optString("nickName", "用户" + m.optInt("id", 0));
                // optInt truncates fractional values, so a today income of 4.5 shows as 4 in the
                // row while the sum above counts 4.5.
                int totalEarned = m.optInt("totalEarnedCoins", 0); int today = m.optInt("todayIncomeCoins", 0);
                // Level 1, or no level, gets no tag; any other level is marked as second tier.
                String levelTag = m.optInt("level", 1) == 1 ? "" : "[二级] ";
                int memberId = m.optInt("id", 0);
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(dp(context,16), dp(context,12), dp(context,16), dp(context,12));
                row.setBackgroundColor(0xFFFFFFFF); row.setClickable(true);
                // Tapping a row starts MemberDetailActivity with the member's id, name and total
                // coins as extras.
                row.setOnClickListener(v -> { Intent intent = new Intent(context, MemberDetailActivity.class); intent.putExtra("memberId", memberId); intent.putExtra("memberName", nick); intent.putExtra("totalCoins", totalEarned); context.startActivity(intent); });
                TextView tvNick = new TextView(context); tvNick.setText(levelTag + nick); tvNick.setTextSize(14); tvNick.setTextColor(0xFF141414); tvNick.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.addView(tvNick);
                TextView tvEarnings = new TextView(context); tvEarnings.setText("累计" + totalEarned + "金币 · 今日+" + today + "金币"); tvEarnings.setTextSize(12); tvEarnings.setTextColor(0xFF999999); row.addView(tvEarnings);
                llMemberList.addView(row);
                // Adds a divider only between rows, none after the last. A row that throws is
                // skipped along with its divider, and the loop carries on.
                if (i < members.length() - 1) { View d = new View(context); d.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)); d.setBackgroundColor(0xFFE7ECEA); llMemberList.addView(d); }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Fetches commission records in the same way as loadTeamData. An empty or missing list shows a
     * placeholder line, and a nonzero code or failure leaves the list unchanged.
     */
    private void loadCommissionData(Context context) {
        String token = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(API_BASE + "/api/referral/commission").openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = reader.readLine()) != null) sb.append(line); reader.close();
                JSONObject result = new JSONObject(sb.toString());
                if (result.optInt("code") == 0) {
                    JSONObject data = result.optJSONObject("data");
                    JSONArray list = (data != null) ? data.optJSONArray("list") : null;
                    if (list != null && list.length() > 0) handler.post(() -> renderCommissionList(context, list));
                    else handler.post(() -> { llCommissionList.removeAllViews(); TextView tv = new TextView(context); tv.setText("暂无佣金记录"); tv.setTextSize(13); tv.setTextColor(0xFF999999); tv.setPadding(dp(context,16), dp(context,16), dp(context,16), dp(context,16)); tv.setGravity(Gravity.CENTER); llCommissionList.addView(tv); });
                }
                conn.disconnect();
            } catch (Exception e) { e.printStackTrace(); } finally { if (conn != null) conn.disconnect(); }
        }).start();
    }

    /**
     * Redraws the commission list with one two-line row per record: source name and amount on top,
     * then time, settlement status and order type.
     */
    private void renderCommissionList(Context context, JSONArray list) {
        llCommissionList.removeAllViews();
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject item = list.getJSONObject(i);
                // The amount is read with optInt, so a fractional commission is truncated.
                String fromNick = item.optString("fromNick", "用户"); int amount = item.optInt("commission", 0);
                String level = item.optString("level", "1"); String status = item.optString("settleStatus", "pending"); String time = item.optString("createdAt", "");
                // A timestamp of at least 16 characters in a form like YYYY-MM-DDTHH:MM:SS becomes
                // YYYY-MM-DD HH:MM; shorter strings are shown unchanged.
                if (time.length() >= 16) time = time.replace("T", " ").substring(0, 16);
                String orderType = item.optString("orderType", "ad");
                LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(context,16), dp(context,10), dp(context,16), dp(context,10)); row.setBackgroundColor(0xFFFFFFFF);
                LinearLayout rowTop = new LinearLayout(context); rowTop.setOrientation(LinearLayout.HORIZONTAL);
                // Level is compared as text, so a level of 2 given as a number or a string adds
                // the indirect marker; an empty name falls back to 用户.
                TextView tvFrom = new TextView(context); tvFrom.setText((fromNick != null && !fromNick.isEmpty() ? fromNick : "用户") + ("2".equals(level) ? "(间推)" : "")); tvFrom.setTextSize(14); tvFrom.setTextColor(0xFF141414); tvFrom.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); rowTop.addView(tvFrom);
                // Only the exact status "settled" reads as settled; any other value, including the
                // default pending, reads as pending.
                TextView tvAmount = new TextView(context); String sLabel = "settled".equals(status) ? "已结算" : "待结算"; tvAmount.setText("+" + amount + "金币"); tvAmount.setTextColor(0xFFF5B81C); tvAmount.setTextSize(18); tvAmount.setTypeface(null, Typeface.BOLD); rowTop.addView(tvAmount); row.addView(rowTop);
                // An empty time still leaves the leading separator, so the line then starts with a
                // dot.
                TextView tvMeta = new TextView(context); tvMeta.setText((time != null && !time.isEmpty() ? time : "") + " · " + sLabel + " · " + orderType); tvMeta.setTextSize(11); tvMeta.setTextColor(0xFF999999); tvMeta.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); row.addView(tvMeta);
                llCommissionList.addView(row);
                // Same divider rule as the team list: only between rows, and skipped for a record
                // that throws.
                if (i < list.length() - 1) { View d = new View(context); d.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)); d.setBackgroundColor(0xFFE7ECEA); llCommissionList.addView(d); }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Copies the parsed fields into the header views. Counts show as plain integers and amounts as
     * doubles with a coin suffix, so 0 becomes 0.0金币 and replaces the initial yen text.
     */
    private void updateAllUI(TextView todayVal, TextView monthVal) {
        tvCodeText.setText(inviteCode.isEmpty() ? "暂无推广码" : inviteCode);
        tvDirectVal.setText(String.valueOf(directCount));
        tvIndirectVal.setText(String.valueOf(indirectCount));
        tvTeamVal.setText(String.valueOf(teamSize));
        // The null checks let the reload after binding call this without the revenue labels.
        if (todayVal != null) todayVal.setText(todayCommission + "金币");
        if (monthVal != null) monthVal.setText(monthCommission + "金币");
    }

    /**
     * Builds a full-width view one dp tall.
     */
    private View createSpacer(Context context) {
        View v = new View(context);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context,1)));
        return v;
    }
    /**
     * Converts dp to pixels and rounds half up. Example: at density 1.5, 5 dp is 7.5, plus 0.5 is
     * 8.0, which gives 8 pixels; 24 dp gives 36.
     */
    private int dp(Context context, int val) { return (int) (val * context.getResources().getDisplayMetrics().density + 0.5f); }
}
