/*
 * Shows rewarded-video ads for the earn, checkin, turntable, stamina and treasure scenes and
 * reports completed views to the backend. A show request marks its scene busy and creates a fresh
 * client trans id. It then loads the scene's GroMore ad through a reused RewardAdHolder, and if
 * loading or showing fails it logs a fallback and tries a GDT holder. The caller's onReward runs
 * at most once per request through fireReward. getDailyStatus fills the static code ids, daily
 * caps and cooldown timestamps that the show and report paths read. watchAdCompleted then either
 * polls /watch_ssv with the trans id or posts a signed /watch body built from the eCPM, rs_info
 * and start time captured by the show callbacks.
 */
package com.rennovan.xumu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

/**
 * 激励视频管理器
 */
public class AdManager {

    private static final String TAG = "AdManager";
    private static final String API_BASE = "https://api.example/api";

    // ========== 广告代码位（由 /ad/daily-status 下发）==========
    public static String REWARD_VIDEO_GAME = "";
    /**
     * These and REWARD_VIDEO_GAME are overwritten by getDailyStatus from adCodeIds only when the
     * server sends a non-empty id. In the shown code they are read only by mapCodeIdToScene, not
     * by the load path.
     */
    public static String REWARD_VIDEO_CHECKIN = "";
    public static String REWARD_VIDEO_TURNTABLE = "";
    public static String REWARD_VIDEO_STAMINA = "";
    // GroMore 聚合代码位
    public static String MEDIATION_REWARD_EARN = "";
    /**
     * These and MEDIATION_REWARD_EARN are the ids getCodeIdForScene hands to the load. An empty id
     * makes startCsjThenGdt skip the SDK and fail the request. Treasure is filled only from the
     * mediationCodeIds group.
     */
    public static String MEDIATION_REWARD_CHECKIN = "";
    public static String MEDIATION_REWARD_TURNTABLE = "";
    public static String MEDIATION_REWARD_STAMINA = "";
    public static String MEDIATION_REWARD_TREASURE = "";
    // 是否已配置广告位
    private static final boolean ADS_CONFIGURED = false;
    private static final boolean TEST_DISABLE_PRELOAD = false;

    // 上报 /watch 的 HMAC 签名密钥
    private static final String AD_WATCH_SECRET = "AD_WATCH_SECRET_PLACEHOLDER";
    private static final boolean SSV_ENABLED = true;

    // 优量汇（GDT）兜底代码位；无历史时的默认 eCPM（分）
    private static final int GDT_DEFAULT_ECPM = 5000;
    /**
     * Filled from gdtCodeIds. There is no treasure entry, so a treasure request whose GroMore ad
     * fails ends in onFail with no GDT attempt.
     */
    public static String GDT_REWARD_VIDEO_EARN = "";
    public static String GDT_REWARD_VIDEO_CHECKIN = "";
    public static String GDT_REWARD_VIDEO_TURNTABLE = "";
    public static String GDT_REWARD_VIDEO_STAMINA = "";

    // ========== 冷却配置（从 /ad/daily-status 动态拉取，以下为兜底默认值）==========
    public static int MAX_EARN = 50;
    /**
     * Replaced together on each status response that carries a data object. Each field falls back
     * to 50 when maxPerScene or its key is absent.
     */
    public static int MAX_STAMINA = 50;
    public static int MAX_TURNTABLE = 50;
    // 服务端冷却截止时间戳（ms），由后端下发，客户端只做预览不做判断
    public static long COOLDOWN_UNTIL_EARN = 0;
    /**
     * Epoch milliseconds, where 0 means no cooldown. Written by getDailyStatus and by every /watch
     * response through setCooldownUntil, and read back through getCooldownUntil.
     */
    public static long COOLDOWN_UNTIL_CHECKIN = 0;
    public static long COOLDOWN_UNTIL_STAMINA = 0;
    public static long COOLDOWN_UNTIL_TURNTABLE = 0;

    /**
     * Holds the application context, so the singleton keeps no reference to the Activity that
     * created it.
     */
    private Context context;
    private static AdManager instance;
    /**
     * Created lazily by ensureAdNative once TTAdSdk reports ready, then kept for the life of the
     * instance.
     */
    private TTAdNative adNative;
    // 可复用的广告持有者，每种广告位一个实例
    private RewardAdHolder holderEarn;
    /**
     * Each holder is created on first use and reused afterwards, and updateActivity moves it to
     * the current Activity. Turntable and lottery share one holder, and any other unmatched scene,
     * treasure included, shares holderEarn.
     */
    private RewardAdHolder holderCheckin;
    private RewardAdHolder holderTurntable;
    private RewardAdHolder holderStamina;
    // 优量汇（GDT）兜底广告 holder
    private GdtRewardAdHolder gdtHolderEarn;
    /**
     * Chosen by getGdtHolderByScene with the same reuse and sharing rules as the GroMore holders.
     */
    private GdtRewardAdHolder gdtHolderCheckin;
    private GdtRewardAdHolder gdtHolderTurntable;
    private GdtRewardAdHolder gdtHolderStamina;
    // 上一次激励视频的eCPM（分），由广告回调填充，上报 /watch 用
    private volatile int lastEcpm = 0;
    // 上一次激励视频的 rs_info，随 /watch 上报
    private volatile String lastRsInfo = null;
    // 最近一次展示的时间戳（ms），用于 /watch 计算 playback_ms
    private volatile long lastVideoStartMs = 0;
    // 按场景记录：是否有广告正在播放 / 是否已发放奖励 / 是否真正展示
    private final java.util.concurrent.ConcurrentHashMap<String, Boolean> sceneBusy = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Filled by fireReward through putIfAbsent and cleared at the start of each request, so each
     * request grants its reward once.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, Boolean> rewarded = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Set by the show callbacks of both ad sources when an ad is really on screen, and cleared per
     * request.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, Boolean> adShown = new java.util.concurrent.ConcurrentHashMap<>();
    // 按 scene 暂存未决 onReward
    private final java.util.concurrent.ConcurrentHashMap<String, Runnable> pendingOnReward = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * A missing key counts as not busy. setSceneBusy removes the key instead of storing false, so
     * the map only ever holds busy scenes.
     */
    private boolean isSceneBusy(String scene) { return Boolean.TRUE.equals(sceneBusy.get(scene)); }
    private void setSceneBusy(String scene, boolean busy) {
        if (busy) sceneBusy.put(scene, true);
        else sceneBusy.remove(scene);
    }
    // 防重奖励：原子检查-设置后才执行 onReward
    private void fireReward(String scene, Runnable onReward) {
        // With a null callback the scene stays busy and nothing is recorded, so a later ad close
        // is what releases it.
        if (onReward == null) return;
        // putIfAbsent returns the previous value, so only the first call after a request reset
        // sees null and continues. Later reward callbacks from either source return here.
        if (Boolean.TRUE.equals(rewarded.putIfAbsent(scene, true))) return;
        onReward.run();
        // The busy flag is released only after onReward has run, and then the stored pending
        // callback for the scene is dropped.
        setSceneBusy(scene, false);
        pendingOnReward.remove(scene);
    }
    // 上次展示实际走的广告源（csj=穿山甲 / gdt=优量汇兜底），随 /watch 上报
    private String currentAdSource = "csj";
    // 本次广告请求的 trans_id：透传到 GroMore extra，并用于 SSV 轮询
    private volatile String currentClientTransId = null;
    // 上次广告归因路径（gromore 走服务端 SSV，gdt 走 /watch 上报）
    private volatile String currentAdPath = "gromore";

    private AdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Builds one shared instance on first call. It is synchronized so two first callers cannot
     * create two, and later context arguments are ignored.
     */
    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }

    /**
     * 确保 TTAdNative 已创建（需 TTAdSdk 已就绪）。
     * @return adNative 是否已可用
     */
    private boolean ensureAdNative() {
        // The first check lets every call after a success return at once without touching the SDK.
        if (adNative != null) return true;
        // Returns false without creating anything while the SDK is not ready, so a later call can
        // try again.
        if (!TTAdSdk.isSdkReady()) return false;
        try {
            // Any throwable from the SDK is logged and turned into false instead of escaping to
            // the caller.
            adNative = TTAdSdk.getAdManager().createAdNative(context);
            Log.i(TAG, "adNative创建成功");
            return adNative != null;
        } catch (Throwable t) {
            Log.e(TAG, "创建adNative异常", t);
            return false;
        }
    }

    /** 获取某场景的冷却截止时间戳（ms），仅做预览 */
    public static long getCooldownUntil(String adType) {
        // Unknown types such as treasure read as 0, meaning no cooldown. A null adType throws from
        // the string switch.
        switch (adType) {
            case "earn":      return COOLDOWN_UNTIL_EARN;
            case "checkin":   return COOLDOWN_UNTIL_CHECKIN;
            case "stamina":   return COOLDOWN_UNTIL_STAMINA;
            case "turntable": return COOLDOWN_UNTIL_TURNTABLE;
            default:          return 0;
        }
    }

    /**
     * Rounds up: 2500 ms left gives 3 s, and 1 ms gives 1, so nothing shows as ready before the
     * cooldown ends.
     */
    public static int getCooldownRemainSec(String adType) {
        long until = getCooldownUntil(adType);
        // Zero or a negative value means no cooldown was stored. Example: until = now + 61000
        // gives (61000 + 999) / 1000 = 61.
        if (until <= 0) return 0;
        long remain = until - System.currentTimeMillis();
        return remain > 0 ? (int)((remain + 999) / 1000) : 0;
    }

    /**
     * Unknown adType values fall through every case and are ignored, so treasure never stores a
     * cooldown.
     */
    private static void setCooldownUntil(String adType, long untilMs) {
        switch (adType) {
            case "earn":      COOLDOWN_UNTIL_EARN = untilMs;      break;
            case "checkin":   COOLDOWN_UNTIL_CHECKIN = untilMs;   break;
            case "stamina":   COOLDOWN_UNTIL_STAMINA = untilMs;   break;
            case "turntable": COOLDOWN_UNTIL_TURNTABLE = untilMs; break;
        }
    }

    /**
     * 查询今日广告状态（从后端拉取服务端记录的次数）
     */
    public interface DailyStatusListener {
        /**
         * Counts are the server's per-scene totals, followed by the daily caps. The call comes
         * from the worker thread when a request is made.
         */
        void onStatus(int earn, int stamina, int turntable, int maxEarn, int maxStamina, int maxTurntable);
        void onError(String msg);
    }

    /**
     * Without a stored token the listener gets zero counts and caps of 50 at once on the caller's
     * thread, and no request is made.
     */
    public void getDailyStatus(DailyStatusListener listener) {
        SharedPreferences sp = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token.isEmpty()) {
            listener.onStatus(0, 0, 0, 50, 50, 50);
            return;
        }
        // The request runs on a new thread, so onStatus and onError arrive off the main thread.
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL("https://api.example/api/ad/daily-status");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                // getInputStream throws on an HTTP error status, which lands in the catch below
                // and reaches onError with the exception message.
                java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(conn.getInputStream())
                );
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                org.json.JSONObject json = new org.json.JSONObject(sb.toString());
                org.json.JSONObject data = json.optJSONObject("data");
                // The response code field is not checked here; any body with a data object is
                // treated as a status.
                if (data != null) {
                    org.json.JSONObject pos = data.optJSONObject("positions");
                    int earn = 0, stamina = 0, turntable = 0;
                    if (pos != null) {
                        earn      = pos.optInt("earn", 0);
                        stamina   = pos.optInt("stamina", 0);
                        turntable = pos.optInt("turntable", 0);
                    }
                    // 拉取冷却截止时间戳（由服务端控制，客户端只做预览）
                    org.json.JSONObject cd = data.optJSONObject("adCooldownUntil");
                    // A key missing from adCooldownUntil writes 0, which clears that scene's
                    // preview.
                    if (cd != null) {
                        setCooldownUntil("earn",      cd.optLong("earn", 0));
                        setCooldownUntil("checkin",   cd.optLong("checkin", 0));
                        setCooldownUntil("stamina",   cd.optLong("stamina", 0));
                        setCooldownUntil("turntable", cd.optLong("turntable", 0));
                    }
                    // 每场景每日上限，缺省 50
                    org.json.JSONObject maxPer = data.optJSONObject("maxPerScene");
                    // Each cap starts at 50 and keeps it when its key is absent.
                    int maxEarn = 50, maxStamina = 50, maxTurntable = 50;
                    if (maxPer != null) {
                        maxEarn = maxPer.optInt("earn", 50);
                        maxStamina = maxPer.optInt("stamina", 50);
                        maxTurntable = maxPer.optInt("turntable", 50);
                    }
                    // The static caps change before onStatus runs, so code inside the callback
                    // already reads the new values.
                    MAX_EARN = maxEarn; MAX_STAMINA = maxStamina; MAX_TURNTABLE = maxTurntable;
                    // 广告位ID由服务端下发，空串时保留本地值
                    org.json.JSONObject codeIds = data.optJSONObject("adCodeIds");
                    // An empty or missing id keeps the previous value, so a partial response
                    // cannot blank an id that was set before.
                    if (codeIds != null) {
                        String bEarn = codeIds.optString("earn", "");
                        String bCheckin = codeIds.optString("checkin", "");
                        String bTurntable = codeIds.optString("turntable", "");
                        String bStamina = codeIds.optString("stamina", "");
                        if (!bEarn.isEmpty()) REWARD_VIDEO_GAME = bEarn;
                        if (!bCheckin.isEmpty()) REWARD_VIDEO_CHECKIN = bCheckin;
                        if (!bTurntable.isEmpty()) REWARD_VIDEO_TURNTABLE = bTurntable;
                        if (!bStamina.isEmpty()) REWARD_VIDEO_STAMINA = bStamina;
                    }
                    // 优量汇代码位下发
                    org.json.JSONObject gdtIds = data.optJSONObject("gdtCodeIds");
                    // Same keep-if-empty rule for the GDT fallback ids. There is no treasure key
                    // in this group.
                    if (gdtIds != null) {
                        String gEarn = gdtIds.optString("earn", "");
                        String gCheckin = gdtIds.optString("checkin", "");
                        String gTurntable = gdtIds.optString("turntable", "");
                        String gStamina = gdtIds.optString("stamina", "");
                        if (!gEarn.isEmpty()) GDT_REWARD_VIDEO_EARN = gEarn;
                        if (!gCheckin.isEmpty()) GDT_REWARD_VIDEO_CHECKIN = gCheckin;
                        if (!gTurntable.isEmpty()) GDT_REWARD_VIDEO_TURNTABLE = gTurntable;
                        if (!gStamina.isEmpty()) GDT_REWARD_VIDEO_STAMINA = gStamina;
                    }
                    // GroMore 聚合代码位下发
                    org.json.JSONObject medIds = data.optJSONObject("mediationCodeIds");
                    // Only this group carries a treasure id, which isTreasureAdReady and
                    // getCodeIdForScene read.
                    if (medIds != null) {
                        String mEarn = medIds.optString("earn", "");
                        String mCheckin = medIds.optString("checkin", "");
                        String mTurntable = medIds.optString("turntable", "");
                        String mStamina = medIds.optString("stamina", "");
                        if (!mEarn.isEmpty()) MEDIATION_REWARD_EARN = mEarn;
                        if (!mCheckin.isEmpty()) MEDIATION_REWARD_CHECKIN = mCheckin;
                        if (!mTurntable.isEmpty()) MEDIATION_REWARD_TURNTABLE = mTurntable;
                        if (!mStamina.isEmpty()) MEDIATION_REWARD_STAMINA = mStamina;
                        String mTreasure = medIds.optString("treasure", "");
                        if (!mTreasure.isEmpty()) MEDIATION_REWARD_TREASURE = mTreasure;
                    }
                    // Every id, cap and cooldown is stored before this call, so a show started
                    // from inside onStatus already uses them.
                    listener.onStatus(earn, stamina, turntable, maxEarn, maxStamina, maxTurntable);
                } else {
                    listener.onError("获取状态失败");
                }
                conn.disconnect();
            } catch (Exception e) {
                listener.onError(e.getMessage());
            }
        }).start();
    }

    // 上报签名：HMAC-SHA256(transId|playbackMs|ts)，十六进制输出
    private String signWatch(String transId, long playbackMs, long ts) {
        // Example: transId "abc", playbackMs 30500 and ts 12345 sign the string "abc|30500|12345".
        // The 32-byte MAC becomes 64 lowercase hex digits through the two-digit format.
        try {
            String body = transId + "|" + playbackMs + "|" + ts;
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(
                AD_WATCH_SECRET.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(keySpec);
            // The key and the body are both encoded as UTF-8, so a server that checks the
            // signature must hash the same bytes.
            byte[] hash = mac.doFinal(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "signWatch error", e);
            return "";
        }
    }

    /**
     * 激励视频看完回调
     */
    public interface AdWatchListener {
        /**
         * Receives the coins granted, the new balance and the seconds of cooldown left as the
         * server reports them. The SSV path always passes 0 for the cooldown.
         */
        void onSuccess(int coins, int balance, int cooldownRemain);
        // 已记录但奖励尚未发放；默认转调 onSuccess(0, …)
        default void onPending(int balance, int cooldownRemain) { onSuccess(0, balance, cooldownRemain); }
        /**
         * Receives the remaining seconds and the current balance when the server refuses the view
         * because the scene is still cooling down.
         */
        void onCooldown(int remainSec, int balance);
        void onError(String msg);
    }

    /** 上报广告看完 */
    public void watchAdCompleted(String adType, AdWatchListener listener) {
        // Without a token the listener fails at once on the caller's thread.
        SharedPreferences sp = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token.isEmpty()) {
            listener.onError("请先登录");
            return;
        }
        // GroMore 路径的奖励由服务端 SSV 回调发放，改为轮询 /watch_ssv
        if ("gromore".equals(currentAdPath)) {
            // currentAdPath is reset to gromore on every show request and becomes gdt only when
            // the GDT fallback loads. So the signed /watch branch below runs only after a GDT
            // fallback.
            watchAdSsv(adType, listener);
            return;
        }
        // The report runs on a new thread, so every listener call below arrives off the main
        // thread.
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL("https://api.example/api/ad/watch");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // These fields were filled by the show callbacks on other threads; the volatile
                // ones are read here as of this moment.
                String outAdSource = currentAdSource != null ? currentAdSource : "csj";
                long outTs = System.currentTimeMillis();
                // playback_ms = 当前时间 - 上次展示时间戳
                long playbackMs = (lastVideoStartMs > 0) ? (outTs - lastVideoStartMs) : 0;
                // 每次上报生成唯一 trans_id
                String outTransId = java.util.UUID.randomUUID().toString().replace("-", "") + "_" + outTs;
                // The trans id is 32 hex characters from the UUID, an underscore, then the
                // millisecond time, and it is separate from currentClientTransId. The signature
                // and the ts field use the same seconds value, not milliseconds.
                long outSigTs = outTs / 1000;
                String outSig = signWatch(outTransId, playbackMs, outSigTs);
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("adType", adType);
                body.put("ecpm", lastEcpm);
                body.put("adSource", outAdSource);
                body.put("rs_info", lastRsInfo != null ? lastRsInfo : "");
                body.put("trans_id", outTransId);
                body.put("playback_ms", playbackMs);
                body.put("ts", outSigTs);
                body.put("sig", outSig);
                // Only the rs_info length is logged, not its content.
                Log.i(TAG, "[上报/adSource] source=" + outAdSource + " ecpm=" + lastEcpm
                    + " rsInfoLen=" + (lastRsInfo != null ? lastRsInfo.length() : 0)
                    + " transId=" + outTransId + " playbackMs=" + playbackMs);
                // 重置状态，避免下一次上报复用旧值
                lastEcpm = 0;
                lastRsInfo = null;
                lastVideoStartMs = 0;
                currentAdSource = "csj";
                // The shared fields were cleared just above before this send, so a failed request
                // does not resend the old eCPM or start time on the next report.
                java.io.OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                os.flush();
                os.close();

                // The response code is read first to choose between the normal stream and the
                // error stream.
                int code = conn.getResponseCode();
                // An error status without a body is reported with its status.
                java.io.InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream();
                // Without this check a body-less error would fail later with a less useful
                // message.
                if (in == null) throw new java.io.IOException("请求失败 HTTP " + code);
                java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(in)
                );
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                org.json.JSONObject json = new org.json.JSONObject(sb.toString());
                // code 0 in the JSON body means success. Any other code reaches onError with the
                // server's message or a default text.
                if (json.optInt("code") == 0) {
                    org.json.JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        boolean cooldown = data.optBoolean("cooldown", false);
                        long cdUntil = data.optLong("cooldownUntil", 0);
                        long serverTime = data.optLong("serverTime", 0);

                        // A cooldown answer is not an error: it goes to onCooldown after storing
                        // the new cooldown end.
                        if (cooldown) {
                            int remain = data.optInt("remain", 0);
                            int balance = data.optInt("balance", 0);
                            // 记录服务端冷却时间戳（优先 cooldownUntil，其次 serverTime+remain，最后本地时间+remain）
                            long until = cdUntil;
                            // Example: with no cooldownUntil, serverTime = 1,000,000 and remain =
                            // 30, this stores 1,030,000. With neither server value it stores the
                            // local time plus 30,000 ms.
                            if (until <= 0 && serverTime > 0) until = serverTime + remain * 1000L;
                            setCooldownUntil(adType, until > 0 ? until : System.currentTimeMillis() + remain * 1000L);
                            listener.onCooldown(remain, balance);
                            return;
                        } else {
                            // This local int hides the rewarded map field inside this block only.
                            int rewarded = data.optInt("rewarded", 0);
                            int coins = data.optInt("coins", 0);
                            int balance = data.optInt("balance", 0);
                            int cooldownRemain = data.optInt("cooldown_remain", 0);
                            // 记录完成后的冷却时间戳（同上规则）
                            long until = cdUntil;
                            if (until <= 0 && serverTime > 0) until = serverTime + cooldownRemain * 1000L;
                            setCooldownUntil(adType, until > 0 ? until : System.currentTimeMillis() + cooldownRemain * 1000L);
                            // rewarded == 1 is checked before pending. A record with neither flag
                            // reports the server's message, or a default text when there is none.
                            if (rewarded == 1) {
                                listener.onSuccess(coins, balance, cooldownRemain);
                            } else if (data.optBoolean("pending", false)) {
                                listener.onPending(balance, cooldownRemain);
                            } else {
                                listener.onError(data.optString("message", "暂无收益"));
                            }
                        }
                    } else {
                        listener.onError("服务器响应异常");
                    }
                } else {
                    listener.onError(json.optString("message", "请求失败"));
                }
                conn.disconnect();

            } catch (Exception e) {
                listener.onError(e.getMessage());
            }
        }).start();
    }

    /**
     * GroMore 聚合位（SSV）上报：按本次 trans_id 轮询 /api/ad/watch_ssv 查询奖励是否已发放，
     * 最多 8 次，间隔 2s。
     */
    private void watchAdSsv(String scene, AdWatchListener listener) {
        // Reads the id of the latest show request. A newer request for any scene replaces it, so
        // polling follows whichever request started last.
        String transId = currentClientTransId;
        if (transId == null || transId.isEmpty()) {
            // With no id there is nothing to poll, so the scene is released before the caller
            // hears of the failure.
            setSceneBusy(scene, false);
            listener.onError("奖励发放失败，请重试");
            return;
        }
        // The attempt count starts at 0, and pollWatchSsv adds one after each failed try.
        pollWatchSsv(scene, transId, listener, 0);
    }

    /**
     * Each attempt posts client_trans_id from a new thread. Attempts 0 to 7 make eight requests
     * about 2 s apart, roughly 14 s of waiting, before the scene is released with an error.
     */
    private void pollWatchSsv(String scene, String transId, AdWatchListener listener, int attempt) {
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL("https://api.example/api/ad/watch_ssv");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // The token is read again on every attempt rather than captured once.
                conn.setRequestProperty("Authorization", "Bearer " + context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", ""));
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("client_trans_id", transId);
                java.io.OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                os.flush();
                os.close();
                // The body is read even for a non-200 status, so a JSON error answer counts as a
                // not-ready attempt.
                int rc = conn.getResponseCode();
                // A null error stream makes the reader constructor throw, which the catch turns
                // into another retry.
                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(
                    rc == 200 ? conn.getInputStream() : conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                conn.disconnect();

                org.json.JSONObject json = new org.json.JSONObject(sb.toString());
                if (json.optInt("code") == 0) {
                    org.json.JSONObject data = json.optJSONObject("data");
                    // Only status "rewarded" ends polling with success. Any other status, a
                    // non-zero code or a missing data object counts as not ready.
                    if (data != null && "rewarded".equals(data.optString("status"))) {
                        int coins = data.optInt("coins", 0);
                        int balance = data.optInt("balance", 0);
                        // The scene is released before onSuccess, so the listener may start a new
                        // ad for the same scene at once.
                        setSceneBusy(scene, false);
                        listener.onSuccess(coins, balance, 0);
                        return;
                    }
                }
                // 未就绪：按 2s 间隔重试，超过次数则提示稍后刷新
                final int nextAttempt = attempt + 1;
                final int maxAttempts = 8;
                if (nextAttempt < maxAttempts) {
                    // The delay is scheduled on the main looper, and the next attempt then starts
                    // its own thread, so the listener is still called off the main thread.
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() ->
                        pollWatchSsv(scene, transId, listener, nextAttempt), 2000);
                } else {
                    setSceneBusy(scene, false);
                    listener.onError("奖励发放中，请稍后刷新");
                }
            } catch (Exception e) {
                // Network and parse errors share the same budget of eight attempts as not-ready
                // answers.
                final int nextAttempt = attempt + 1;
                final int maxAttempts = 8;
                if (nextAttempt < maxAttempts) {
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() ->
                        pollWatchSsv(scene, transId, listener, nextAttempt), 2000);
                } else {
                    // Both exit paths release the scene, so a request whose reward never confirms
                    // does not lock the scene.
                    setSceneBusy(scene, false);
                    listener.onError("奖励发放中，请稍后刷新");
                }
            }
        }).start();
    }

    /**
     * 钱包/收益信息（/api/user/wallet）。
     * 后端字段：maxWithdrawable/today_income/month_income/total_earned_yuan。
     */
    public interface WalletInfoListener {
        /**
         * Receives money amounts as doubles straight from the server, each 0.0 when its field is
         * absent.
         */
        void onInfo(double maxWithdrawable, double todayIncome, double monthIncome, double totalEarnedYuan);
        void onError(String msg);
    }

    /**
     * Fails at once without a token, otherwise GETs the wallet on a new thread and reports back
     * from that thread.
     */
    public void getWalletInfo(WalletInfoListener listener) {
        SharedPreferences sp = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token.isEmpty()) {
            listener.onError("请先登录");
            return;
        }
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL("https://api.example/api/user/wallet");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(conn.getInputStream())
                );
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                org.json.JSONObject json = new org.json.JSONObject(sb.toString());
                // Only code 0 with a data object reaches onInfo; every other answer or exception
                // reaches onError.
                if (json.optInt("code") == 0) {
                    org.json.JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        listener.onInfo(
                            data.optDouble("maxWithdrawable", 0.00),
                            data.optDouble("today_income", 0.00),
                            data.optDouble("month_income", 0.00),
                            data.optDouble("total_earned_yuan", 0.00)
                        );
                    } else {
                        listener.onError("服务器响应异常");
                    }
                } else {
                    listener.onError(json.optString("message", "请求失败"));
                }
                conn.disconnect();
            } catch (Exception e) {
                listener.onError(e.getMessage());
            }
        }).start();
    }

    /** 上次激励视频的eCPM（分），由广告回调填充 */
    public int getLastEcpm() { return lastEcpm; }

    /** 上次激励视频的 rs_info，上报 /watch 用 */
    public String getLastRsInfo() { return lastRsInfo; }

    /** 获取北京时间当天日期（yyyy-MM-dd） */
    public static String getBeijingToday() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        // The fixed zone makes the date independent of the device's own time zone.
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        return sdf.format(new java.util.Date());
    }

    /**
     * 上报兜底日志（POST /api/ad/fallback-log）。fire-and-forget，失败不影响业务。
     */
    private void reportFallback(String scene, String fallbackSdk) {
        // The token is read before the thread starts. Without one the request goes out with no
        // Authorization header.
        final String token = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL("https://api.example/api/ad/fallback-log");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // The header is only added when a token exists, unlike the other endpoints, which
                // refuse to run without one.
                if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setDoOutput(true);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("scene", scene);
                body.put("reason", fallbackSdk);
                // Sends whatever lastEcpm holds at the moment the fallback starts.
                body.put("csjEcpm", lastEcpm);
                java.io.OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                os.flush();
                os.close();
                // Reading the response code only completes the exchange; the answer is not used.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {} // 观测回路不阻断业务
        }).start();
    }

    /** 上次广告实际来源 csj=穿山甲 / gdt=优量汇兜底 */
    public String getCurrentAdSource() { return currentAdSource != null ? currentAdSource : "csj"; }

    /**
     * APP 回前台：清除所有场景的 sceneBusy，防止回调缺失导致广告入口被永久锁住。
     */
    public void notifyAppResumed() {
        // Copies the keys first, then releases each scene. After this, any scene accepts a new
        // request even if an earlier ad of that scene is still open.
        for (String s : new java.util.ArrayList<>(sceneBusy.keySet())) setSceneBusy(s, false);
    }

    // eCPM 指数滑动平均（EMA）：按场景+广告源记录，新值占0.4、旧值占0.6
    private static final float EMA_ALPHA = 0.4f;
    /**
     * getAvgEcpm returns this for csj, since recordEcpm never stores csj values.
     */
    private static final int CSJ_DEFAULT_ECPM = 40000;  // 穿山甲无历史时的默认 eCPM（分）
    /**
     * Reads the stored average and truncates it to int. Example: a stored 7420.6 returns 7420. A
     * zero or absent entry, or any read error, gives the source's default.
     */
    private int getAvgEcpm(String scene, String source) {
        try {
            SharedPreferences sp = context.getSharedPreferences("qqhk_ecpm", Context.MODE_PRIVATE);
            float v = sp.getFloat("ecpm_ema_" + scene + "_" + source, 0f);
            // A stored value below 1 but above 0 truncates to 0 and is still returned.
            if (v > 0) return (int) v;
            // 无历史则按源给默认值
            if ("csj".equals(source)) return CSJ_DEFAULT_ECPM;
            return GDT_DEFAULT_ECPM;
        } catch (Exception e) {
            return "csj".equals(source) ? CSJ_DEFAULT_ECPM : GDT_DEFAULT_ECPM;
        }
    }
    /**
     * Only sources other than csj with a positive eCPM feed the average, which is kept per scene
     * and source.
     */
    private void recordEcpm(String scene, String source, int ecpm) {
        // 穿山甲不记录，仅记录其他源的有效 eCPM
        if ("csj".equals(source)) return;
        // Zero or negative values are skipped so a missing eCPM does not drag the average down.
        if (ecpm <= 0) return;
        try {
            SharedPreferences sp = context.getSharedPreferences("qqhk_ecpm", Context.MODE_PRIVATE);
            String key = "ecpm_ema_" + scene + "_" + source;
            float old = sp.getFloat(key, 0f);
            // Example: old 5000 and new 8000 give 0.4 × 8000 + 0.6 × 5000 = 6200. With no entry,
            // the first value is stored as it is.
            float ema = (old == 0f) ? ecpm : (EMA_ALPHA * ecpm + (1 - EMA_ALPHA) * old);
            // apply() writes asynchronously, so a read right after may still see the old value in
            // another process.
            sp.edit().putFloat(key, ema).apply();
        } catch (Exception e) {}
    }

    /**
     * 格式化冷却剩余时间：<=0 返回"已就绪"，否则返回"X分X秒"格式。
     */
    public static String formatCooldown(int sec) {
        // Example: 125 gives m = 2 and s = 5, shown as 2分5秒. 45 gives 45秒 with no minute part.
        // Exactly 60 gives 1分0秒.
        if (sec <= 0) return "已就绪";
        int m = sec / 60;
        int s = sec % 60;
        // The minute part is dropped when it is zero, but the seconds part is always printed.
        return (m > 0 ? m + "分" : "") + s + "秒";
    }

    /**
     * 预加载指定场景的广告（当前已禁用，仅打日志）。
     */
    public void preloadAdForScene(String scene, Activity activity) {
        // showCsj calls this after an ad closes, and it only writes a log line.
        Log.i(TAG, "🔬[SSV/实验-禁用预加载] 跳过预加载 scene=" + scene);
    }

    // ========== 对外接口 ==========

    public void showRewardEarnAd(Activity activity, Runnable onReward, Runnable onFail) {
        // Each overload fixes the scene name. The versions without onFail pass null, so failures
        // give the caller no callback.
        showRewardVideoForScene(activity, "earn", onReward, onFail);
    }

    public void showRewardEarnAd(Activity activity, Runnable onReward) {
        showRewardVideoForScene(activity, "earn", onReward, null);
    }

    public void showRewardCheckinAd(Activity activity, Runnable onReward, Runnable onFail) {
        showRewardVideoForScene(activity, "checkin", onReward, onFail);
    }

    public void showRewardCheckinAd(Activity activity, Runnable onReward) {
        showRewardVideoForScene(activity, "checkin", onReward, null);
    }

    public void showRewardTurntableAd(Activity activity, Runnable onReward, Runnable onFail) {
        showRewardVideoForScene(activity, "turntable", onReward, onFail);
    }

    public void showRewardTurntableAd(Activity activity, Runnable onReward) {
        showRewardVideoForScene(activity, "turntable", onReward, null);
    }

    public void showRewardStaminaAd(Activity activity, Runnable onReward, Runnable onFail) {
        showRewardVideoForScene(activity, "stamina", onReward, onFail);
    }

    public void showRewardStaminaAd(Activity activity, Runnable onReward) {
        showRewardVideoForScene(activity, "stamina", onReward, null);
    }

    /**
     * 宝藏场景激励广告。
     */
    public void showRewardTreasureAd(Activity activity, Runnable onReward, Runnable onFail) {
        // Treasure has no GDT id, so a failed GroMore ad ends in onFail. It also shares holderEarn
        // with the earn scene.
        showRewardVideoForScene(activity, "treasure", onReward, onFail);
    }

    /**
     * 宝藏场景是否配置了 GroMore 代码位。
     */
    public boolean isTreasureAdReady() {
        // Only checks that an id was delivered; it says nothing about whether an ad is loaded.
        return MEDIATION_REWARD_TREASURE != null && !MEDIATION_REWARD_TREASURE.isEmpty();
    }

    /** 兼容旧接口：按 codeId 映射场景 */
    public void showRewardVideoAd(Activity activity, String codeId, Runnable onReward) {
        showRewardVideoAd(activity, codeId, onReward, null);
    }

    public void showRewardVideoAd(Activity activity, String codeId, Runnable onReward, Runnable onFail) {
        // A null codeId is turned into an empty string, which maps to earn.
        String scene = mapCodeIdToScene(codeId != null ? codeId : "");
        showRewardVideoForScene(activity, scene, onReward, onFail);
    }

    /**
     * Unmatched ids map to "earn". Checks run in order, so equal ids resolve to "checkin" first.
     * An empty or null codeId (ids not loaded yet) matches no scene and maps to "earn".
     */
    private String mapCodeIdToScene(String codeId) {
        if (codeId == null || codeId.isEmpty()) return "earn";
        if (codeId != null && codeId.equals(REWARD_VIDEO_CHECKIN)) return "checkin";
        if (codeId != null && codeId.equals(REWARD_VIDEO_TURNTABLE)) return "turntable";
        if (codeId != null && codeId.equals(REWARD_VIDEO_STAMINA)) return "stamina";
        return "earn";
    }

    // ============================================================
    // 核心展示逻辑
    // ============================================================

    private void showRewardVideoForScene(Activity activity, String scene, Runnable onReward, Runnable onFail) {
        // A finishing or absent Activity cannot host the ad, so the caller fails before any scene
        // state changes.
        if (activity == null || activity.isFinishing()) {
            if (onFail != null) onFail.run();
            return;
        }
        // A second request while this scene is busy fails at once. Other scenes are not blocked.
        if (isSceneBusy(scene)) {
            Log.w(TAG, "广告播放中，忽略重复请求 scene=" + scene);
            if (onFail != null) onFail.run();
            return;
        }
        // From here on every exit path must release the scene, or it stays locked until
        // notifyAppResumed.
        setSceneBusy(scene, true);
        // 每次广告请求生成唯一 trans_id
        currentClientTransId = java.util.UUID.randomUUID().toString().replace("-", "") + "_" + System.currentTimeMillis();
        // Every request starts on the GroMore path; only a GDT load switches it.
        currentAdPath = "gromore";
        // Clearing the reward flag re-arms fireReward for this request.
        rewarded.remove(scene);
        adShown.remove(scene);
        // fireReward drops this entry once the reward has run.
        pendingOnReward.put(scene, onReward);

        final String userId = getUserId();
        // 未登录时不展示广告
        if (!isLoggedIn()) {
            Log.w(TAG, "展示跳过：未登录（token为空）scene=" + scene);
            setSceneBusy(scene, false);
            android.widget.Toast.makeText(context, "请先登录后再看广告", android.widget.Toast.LENGTH_SHORT).show();
            if (onFail != null) onFail.run();
            return;
        }

        // Hands over to the GroMore load; the GDT path is only reached through its failure
        // callbacks.
        startCsjThenGdt(activity, scene, userId, onReward, onFail);
    }

    /**
     * 先加载并展示场景的穿山甲(GroMore)激励视频，加载或展示失败时上报并走优量汇兜底；奖励只发一次。
     * 广告位未配置：不调用广告 SDK，提示后直接走失败回调
     */
    private void startCsjThenGdt(Activity activity, String scene, String userId, Runnable onReward, Runnable onFail) {
        String codeId = getCodeIdForScene(scene);
        if (codeId.isEmpty()) {
            Log.w(TAG, "广告位未配置(测试阶段)，跳过原生广告 scene=" + scene);
            // Toast errors are swallowed so a failing toast cannot skip the release and onFail
            // below.
            try { android.widget.Toast.makeText(activity, "广告位待配置，敬请期待（测试阶段）", android.widget.Toast.LENGTH_SHORT).show(); } catch (Throwable e) {}
            setSceneBusy(scene, false);
            if (onFail != null) onFail.run();
            return;
        }
        // reward goes through fireReward, so callbacks from both sources share one once-only
        // guard. fail releases the scene before the caller's onFail runs.
        Runnable reward = () -> fireReward(scene, onReward);
        Runnable fail = () -> { setSceneBusy(scene, false); if (onFail != null) onFail.run(); };
        // gdt logs the fallback and then tries GDT with the same reward and fail wrappers, so a
        // GDT failure still releases the scene.
        Runnable gdt = () -> { reportFallback(scene, "gdt"); fallbackToGdt(activity, scene, userId, reward, fail); };
        // A load error skips the show and goes straight to the GDT fallback.
        getHolderByScene(scene, activity).load(codeId, userId, currentClientTransId, new RewardAdHolder.LoadListener() {
            @Override public void onLoadSuccess(RewardAdHolder holder) { showCsj(activity, scene, codeId, userId, holder, reward, gdt); }
            @Override public void onError(int code, String msg) { gdt.run(); }
        });
    }

    /** 根据场景获取 GroMore 代码位 */
    private String getCodeIdForScene(String scene) {
        // game and lottery are aliases of earn and turntable. An unknown scene gets an empty id,
        // which startCsjThenGdt treats as not configured.
        if ("earn".equals(scene) || "game".equals(scene)) return (MEDIATION_REWARD_EARN != null ? MEDIATION_REWARD_EARN : "");
        if ("checkin".equals(scene)) return (MEDIATION_REWARD_CHECKIN != null ? MEDIATION_REWARD_CHECKIN : "");
        if ("turntable".equals(scene) || "lottery".equals(scene)) return (MEDIATION_REWARD_TURNTABLE != null ? MEDIATION_REWARD_TURNTABLE : "");
        if ("stamina".equals(scene)) return (MEDIATION_REWARD_STAMINA != null ? MEDIATION_REWARD_STAMINA : "");
        if ("treasure".equals(scene)) return (MEDIATION_REWARD_TREASURE != null ? MEDIATION_REWARD_TREASURE : "");
        return "";
    }

    /** 按场景获取（复用）holder */
    private RewardAdHolder getHolderByScene(String scene, Activity act) {
        // Reusing a holder keeps its state across requests. updateActivity points it at the
        // Activity of the current request.
        if ("checkin".equals(scene)) {
            if (holderCheckin == null) holderCheckin = new RewardAdHolder(act);
            else holderCheckin.updateActivity(act);
            return holderCheckin;
        }
        if ("turntable".equals(scene) || "lottery".equals(scene)) {
            if (holderTurntable == null) holderTurntable = new RewardAdHolder(act);
            else holderTurntable.updateActivity(act);
            return holderTurntable;
        }
        if ("stamina".equals(scene)) {
            if (holderStamina == null) holderStamina = new RewardAdHolder(act);
            else holderStamina.updateActivity(act);
            return holderStamina;
        }
        // earn, game, treasure and any unknown scene all fall through to this shared holder.
        if (holderEarn == null) holderEarn = new RewardAdHolder(act);
        else holderEarn.updateActivity(act);
        return holderEarn;
    }

    // ============================================================
    // 优量汇(GDT) 兜底
    // ============================================================
    private String getGdtCodeIdForScene(String scene) {
        // Treasure and unknown scenes get an empty id, which makes fallbackToGdt fail.
        if ("earn".equals(scene) || "game".equals(scene)) return (GDT_REWARD_VIDEO_EARN != null ? GDT_REWARD_VIDEO_EARN : "");
        if ("checkin".equals(scene)) return (GDT_REWARD_VIDEO_CHECKIN != null ? GDT_REWARD_VIDEO_CHECKIN : "");
        if ("turntable".equals(scene) || "lottery".equals(scene)) return (GDT_REWARD_VIDEO_TURNTABLE != null ? GDT_REWARD_VIDEO_TURNTABLE : "");
        if ("stamina".equals(scene)) return (GDT_REWARD_VIDEO_STAMINA != null ? GDT_REWARD_VIDEO_STAMINA : "");
        return "";
    }

    /**
     * Mirrors getHolderByScene for the GDT holders, with the same aliases and the same default to
     * the earn holder.
     */
    private GdtRewardAdHolder getGdtHolderByScene(String scene, Activity act) {
        if ("checkin".equals(scene)) {
            if (gdtHolderCheckin == null) gdtHolderCheckin = new GdtRewardAdHolder(act);
            else gdtHolderCheckin.updateActivity(act);
            return gdtHolderCheckin;
        }
        if ("turntable".equals(scene) || "lottery".equals(scene)) {
            if (gdtHolderTurntable == null) gdtHolderTurntable = new GdtRewardAdHolder(act);
            else gdtHolderTurntable.updateActivity(act);
            return gdtHolderTurntable;
        }
        if ("stamina".equals(scene)) {
            if (gdtHolderStamina == null) gdtHolderStamina = new GdtRewardAdHolder(act);
            else gdtHolderStamina.updateActivity(act);
            return gdtHolderStamina;
        }
        if (gdtHolderEarn == null) gdtHolderEarn = new GdtRewardAdHolder(act);
        else gdtHolderEarn.updateActivity(act);
        return gdtHolderEarn;
    }

    /**
     * 优量汇兜底：GroMore 失败时调用。GDT 代码位未配置(空串)时直接走 onFail。
     */
    private void fallbackToGdt(Activity activity, String scene, String userId, Runnable onReward, Runnable onFail) {
        // The onReward and onFail received here are the wrappers from startCsjThenGdt, so they
        // already guard the reward and release the scene.
        String gdtId = getGdtCodeIdForScene(scene);
        if (gdtId == null || gdtId.isEmpty()) {
            Log.w(TAG, "优量汇兜底：未配置 GDT 代码位 scene=" + scene);
            if (onFail != null) onFail.run();
            return;
        }
        // The holder is only fetched once an id exists, so an unconfigured scene creates no GDT
        // holder.
        GdtRewardAdHolder gdtHolder = getGdtHolderByScene(scene, activity);
        Log.i(TAG, "穿山甲(GroMore)失败/无填充，独立优量汇兜底 scene=" + scene + " gdt=" + gdtId);
        gdtHolder.load(gdtId, userId, new GdtRewardAdHolder.LoadListener() {
            @Override
            public void onLoadSuccess(GdtRewardAdHolder holder) {
                Log.i(TAG, "优量汇(GDT)兜底展示 scene=" + scene + " 真实ecpm=" + holder.getEcpm() + "分");
                // 兜底展示：广告源改为 gdt，记录真实 eCPM
                currentAdSource = "gdt";
                currentAdPath = "gdt";
                lastEcpm = holder.getEcpm();
                // Feeds the per-scene GDT eCPM average. Of the show callbacks, the first marks the
                // scene shown and takes the holder's show time for playback_ms before the
                // once-only reward, and the last releases the scene on close.
                recordEcpm(scene, "gdt", lastEcpm);
                // show() runs onFail itself when it cannot show.
                holder.show(
                    () -> { adShown.put(scene, true); lastVideoStartMs = holder.getShowTs(); onReward.run(); },
                    onFail,
                    () -> setSceneBusy(scene, false)
                );
            }
            @Override
            public void onError(int code, String msg) {
                Log.w(TAG, "优量汇(GDT)兜底加载失败 scene=" + scene + " code=" + code + " msg=" + msg);
                // This is the fail wrapper, so a GDT load error also releases the scene.
                if (onFail != null) onFail.run();
            }
        });
    }

    /**
     * Returns "0" when no id is stored, and doLoadAndShow treats that value as absent.
     */
    private String getUserId() {
        SharedPreferences sp = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        return sp.getString("user_id", "0");
    }

    /** 是否已登录（token 非空） */
    private boolean isLoggedIn() {
        // Checks only that a token is stored, not whether it is still accepted by the server.
        return !context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "").isEmpty();
    }

    /** 展示已加载的穿山甲(GroMore)广告；未就绪或展示失败时走 onFail */
    private void showCsj(Activity activity, String scene, String codeId, String userId, RewardAdHolder holder,
                         Runnable onReward, Runnable onFail) {
        // The report fields are cleared so a failed show does not carry the previous ad's eCPM or
        // rs_info into the next report.
        lastEcpm = 0;
        lastRsInfo = null;
        currentAdSource = "csj";
        // The onFail received here is the gdt runnable from startCsjThenGdt, so a show failure
        // starts the GDT fallback.
        boolean shown = holder.show(
            () -> {
                adShown.put(scene, true);
                // The holder values are copied when the reward fires, overwriting the zeros set
                // above.
                lastEcpm = holder.getEcpm();
                lastRsInfo = holder.getRsInfo();
                // The winning SDK name replaces csj as the source sent with the next report.
                currentAdSource = holder.getWinningSdk();
                lastVideoStartMs = holder.getShowTs();
                onReward.run();
            },
            () -> {
                Log.i(TAG, "穿山甲(GroMore)show失败 scene=" + scene + "，转优量汇兜底");
                if (onFail != null) onFail.run();
            },
            () -> {
                // Closing releases the scene even when no reward fired, so the scene can be
                // requested again.
                setSceneBusy(scene, false);
                preloadAdForScene(scene, activity);
            }
        );
        // show() has already run onFail when it returns false.
        if (!shown) Log.i(TAG, "穿山甲(GroMore)未就绪展示失败 scene=" + scene + "，转优量汇兜底");
    }

    /**
     * Loads a GroMore reward video through adNative and shows it as soon as it loads. Reward, show
     * and skip state are kept per call in one-element arrays that the interaction callbacks share.
     */
    private void doLoadAndShow(Activity activity, String codeId, String userId, RewardAdHolder holder,
                               Runnable onReward, Runnable onFail, String scene) {
        lastEcpm = 0;  // 每次请求前清零，避免取上一轮的陈旧值
        currentAdSource = "csj";
        // The trans id goes into the mediation extra so it matches the id that watchAdSsv polls.
        AdSlot.Builder builder = new AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(1)
                .setMediationAdSlot(new com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot.Builder()
                        .setBidNotify(true)
                        .setExtraObject("show_adn_load_error_detail", true)
                        // trans_id 透传到 GroMore extra
                        .setExtraObject("gromoreExtra", currentClientTransId != null ? currentClientTransId : "")
                        .build());
        // 仅传有效 userId（"0" 为未取到时的占位）
        if (userId != null && !userId.equals("0") && !userId.isEmpty()) {
            // A real user id is attached; otherwise the slot goes out without one.
            builder.setUserID(userId);
        }
        AdSlot slot = builder.build();

        // 加载失败后标记放弃，忽略之后迟到的回调
        final java.util.concurrent.atomic.AtomicBoolean csjAbandoned = new java.util.concurrent.atomic.AtomicBoolean(false);
        // adNative is used directly here, so it must already have been created by ensureAdNative.
        adNative.loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                // After a failure has been handed to onFail, a second error callback is dropped so
                // the fallback does not run twice.
                if (csjAbandoned.get()) {
                    Log.w(TAG, "GroMore 迟到失败(已转优量汇兜底)，忽略 scene=" + scene + " code=" + code);
                    return;
                }
                // msg 为 JSON 数组时解析各 ADN 的错误码
                StringBuilder sb = new StringBuilder("code=");
                sb.append(code);
                try {
                    if (msg != null && msg.startsWith("[")) {
                        org.json.JSONArray arr = new org.json.JSONArray(msg);
                        sb.append("\n\n各ADN层错误:");
                        for (int i = 0; i < arr.length(); i++) {
                            org.json.JSONObject item = arr.getJSONObject(i);
                            String adnName = item.optString("adn_name", "?");
                            String mediationRit = item.optString("mediation_rit", "?");
                            int adnCode = item.optInt("error_code", -1);
                            sb.append("\n").append(adnName).append(" [").append(mediationRit).append("]")
                              .append(": ").append(adnCode);
                        }
                    } else {
                        sb.append(" msg=").append(msg);
                    }
                } catch (Exception e) {
                    sb.append(" msg=").append(msg);
                }
                Log.e(TAG, "广告失败: " + sb.toString());
                // The flag is set before onFail so a late load success is destroyed instead of
                // shown over the fallback.
                csjAbandoned.set(true);
                onFail.run();
            }

            @Override
            public void onRewardVideoCached() {}

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {}

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // A late ad is destroyed through its mediation manager, and errors from the
                // destroy are ignored.
                if (csjAbandoned.get()) {
                    Log.w(TAG, "GroMore 迟到成功(已转优量汇兜底)，丢弃 scene=" + scene);
                    if (ad != null) {
                        try {
                            com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager m = ad.getMediationManager();
                            if (m != null) m.destroy();
                        } catch (Throwable ignored) {}
                    }
                    return;
                }
                // A null ad ends the flow with no callback, so the scene stays busy until another
                // path releases it.
                if (ad == null) return;

                // 防重复：onRewardVerify 和 onRewardArrived 都可能触发，只回调一次
                final boolean[] rewarded = {false};
                // 是否已展示
                final boolean[] adShownFlag = {false};
                // 是否跳过（仅记录）
                final boolean[] skippedFlag = {false};

                // All interaction callbacks for this ad share the three flag arrays declared
                // above.
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        // The show time set here is what /watch uses to compute playback_ms.
                        adShownFlag[0] = true;
                        lastVideoStartMs = System.currentTimeMillis();
                        adShown.put(scene, true);
                        // 展示后取胜出 eCPM 与 rs_info
                        if (lastEcpm == 0) lastEcpm = RewardAdHolder.resolveWinningEcpm(ad, TAG, "show");
                        if (lastRsInfo == null) lastRsInfo = RewardAdHolder.extractRsInfo(ad);
                    }

                    @Override
                    public void onAdVideoBarClick() {}

                    @Override
                    public void onAdClose() {
                        // 关闭即释放占用，并再取一次 eCPM / rs_info
                        setSceneBusy(scene, false);
                        // A close after an early failure still tries to fill the values one more
                        // time.
                        if (lastEcpm == 0) lastEcpm = RewardAdHolder.resolveWinningEcpm(ad, TAG, "close");
                        if (lastRsInfo == null) lastRsInfo = RewardAdHolder.extractRsInfo(ad);
                    }

                    @Override
                    public void onVideoError() {
                        // The scene is released on any video error, whether or not the ad was
                        // shown.
                        setSceneBusy(scene, false);
                        // 未展示且未奖励时走失败回调
                        if (!adShownFlag[0] && !rewarded[0] && onFail != null) {
                            // onFail runs only when the ad never showed and no reward was given,
                            // so a mid-play error does not start a fallback.
                            onFail.run();
                        }
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String error) {
                        // The eCPM is logged with the verify result before the reward decision is
                        // made.
                        if (lastEcpm == 0) lastEcpm = RewardAdHolder.resolveWinningEcpm(ad, TAG, "verify");
                        Log.i(TAG, "激励验证, 实时ecpm=" + lastEcpm + "分 (rewardVerify=" + rewardVerify + " rewardAmount=" + rewardAmount + ")");
                        // rewarded[0] keeps onReward to one call across onRewardVerify and
                        // onRewardArrived for this ad.
                        if (rewardVerify && !rewarded[0] && onReward != null) {
                            rewarded[0] = true;
                            onReward.run();
                        } else if (!rewardVerify) {
                            Log.w(TAG, "onRewardVerify=false（聚合ADN服务端验证，等 onRewardArrived）");
                        }
                    }

                    @Override
                    public void onVideoComplete() {}

                    @Override
                    public void onRewardArrived(boolean rewardVerify, int rewardAmount, Bundle bundle) {
                        // 奖励到达时再取一次 eCPM，并记录实际胜出的广告源
                        if (lastEcpm == 0) lastEcpm = RewardAdHolder.resolveWinningEcpm(ad, TAG, "arrived");
                        // A false rewardVerify here ends without any reward.
                        Log.i(TAG, "onRewardArrived获取ecpm=" + lastEcpm + " valid=" + rewardVerify);
                        if (rewardVerify && !rewarded[0] && onReward != null) {
                            rewarded[0] = true;
                            // The winning source name is taken only when this callback grants the
                            // reward, not when onRewardVerify does.
                            currentAdSource = RewardAdHolder.resolveWinningSdkName(ad);
                            onReward.run();
                        }
                    }

                    @Override
                    public void onSkippedVideo() {
                        // The skip is only recorded; it does not change the reward or the failure
                        // handling.
                        skippedFlag[0] = true;
                    }
                });
                try {
                    // The interaction listener is set before showing so that the first show
                    // callback is not missed.
                    ad.showRewardVideoAd(activity);
                } catch (Exception e) {
                    setSceneBusy(scene, false);  // show 抛异常时 listener 不触发，手动释放防锁死
                    Log.e(TAG, "show异常", e);
                    if (onFail != null) onFail.run();
                }
            }
        });
    }

    // ============================================================
    // Banner 广告接口（占位实现，暂未接入）
    // ============================================================
    public static void loadBannerAd(Context ctx, android.widget.FrameLayout container,
                                    int width, int height, String level) {
        // Only logs the request; no view is added to the container.
        Log.i(TAG, "loadBannerAd: " + level + " (静态Banner暂未实现)");
    }
}
