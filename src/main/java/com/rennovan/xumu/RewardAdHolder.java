/*
 * Wraps one rewarded-video ad from the mediation SDK through load, show and release. load() or its
 * delayed retry builds an ad slot and keeps the loaded ad with a load timestamp. canShow() checks
 * holder state, a live Activity and the age limit, and show() attaches a fresh interaction
 * listener per call before starting playback. Playback callbacks write shared fields (eCPM,
 * winning network label, rs_info, show time) that callers read through the getters. clear()
 * releases the ad after close, expiry, destroy or a late load, so each loaded ad plays at most
 * once and a new load() is needed before the next show.
 */
package com.rennovan.xumu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 穿山甲激励视频
 * - 一次性使用:播完即清理
 * - 55 分钟过期后不再展示
 * - onRewardVerify / onRewardArrived 双 hook 拿 ecpm 和过验
 */
public class RewardAdHolder {
    private static final String TAG = "RewardAdHolder";
    /**
     * 55 × 60 × 1000 = 3,300,000 ms; canShow() drops an ad older than this.
     */
    private static final long MAX_SHOW_DELAY_MS = 55L * 60 * 1000;

    /**
     * Held weakly so the holder does not keep a finished Activity alive; updateActivity() swaps in
     * a new one for later loads and shows.
     */
    private WeakReference<Activity> activityRef;
    private TTRewardVideoAd ad;
    private long loadTimestamp;
    /**
     * isLoading blocks overlapping loads, isShowing blocks a second show of the same ad, and
     * destroyed is never reset once set.
     */
    private boolean isLoading, isShowing, destroyed;
    private boolean shown;   // 真正弹出过广告(onAdShow)
    /**
     * Every writer assigns only while the value is still 0, so the first non-zero source during a
     * show wins; show() resets it to 0 first.
     */
    private int lastEcpm;          // ADN 返回的 ecpm(分)
    private String lastRsInfo;     // 穿山甲回包 rs_info（onAdShow 时缓存）
    /**
     * Stays "csj" until an onAdShow resolves the real network name.
     */
    private String lastWinningSdk = "csj";   // 真正夺得展示的广告联ID(csj/gdt/ks/...)

    /** 记录实际弹出时刻 */
    private long showTs = 0;

    public RewardAdHolder(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void updateActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public interface LoadListener {
        void onLoadSuccess(RewardAdHolder holder);
        void onError(int code, String msg);
    }

    /**
     * Calls made after destroy() or while a load is running return without calling the listener. A
     * missing Activity reports -1. If the SDK is not ready, it is retried exactly once after 2000
     * ms, then the call fails. A destroy() during that wait cancels the retry, and an ad that
     * arrives after destroy() is released without telling the listener.
     */
    public void load(String codeId, String userId, String extra, LoadListener listener) {
        if (destroyed) { Log.w(TAG, "load: destroyed"); return; }
        if (isLoading) { Log.w(TAG, "load: already loading"); return; }
        Activity a = activityRef.get();
        if (a == null) { if (listener != null) listener.onError(-1, "Activity已回收"); return; }
        // SDK 未就绪时 2s 后再试一次
        if (!TTAdSdk.isSdkReady()) {
            Log.w(TAG, "SDK未就绪，2s后重试");
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (destroyed) return;
                if (TTAdSdk.isSdkReady()) doLoad(codeId, userId, extra, listener);
                else if (listener != null) listener.onError(-1, "SDK未就绪");
            }, 2000);
            return;
        }
        doLoad(codeId, userId, extra, listener);
    }

    private void doLoad(String codeId, String userId, String extra, LoadListener listener) {
        // Set before the Activity check so each early exit below must reset it, as every branch
        // here does.
        isLoading = true;
        Activity a = activityRef.get();
        if (a == null) { isLoading = false; Log.w(TAG, "doLoad: Activity已回收"); if (listener != null) listener.onError(-1, "Activity已回收"); return; }
        MediationAdSlot mediationSlot = new MediationAdSlot.Builder()
                .setExtraObject("show_adn_load_error_detail", true)
                .setBidNotify(true)
                .setExtraObject("gromoreExtra", extra != null ? extra : "")
                .build();
        AdSlot.Builder builder = new AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(1)
                .setAdCount(1)
                .setMediationAdSlot(mediationSlot);
        // userId 为空或 "0" 时不传
        if (userId != null && !userId.equals("0") && !userId.isEmpty()) builder.setUserID(userId);
        AdSlot adSlot = builder.build();
        TTAdNative adNative;
        try {
            adNative = TTAdSdk.getAdManager().createAdNative(a);
        } catch (Throwable e) {
            isLoading = false;
            Log.e(TAG, "createAdNative异常", e);
            if (listener != null) listener.onError(-3, "createAdNative异常: " + e.getMessage());
            return;
        }
        if (adNative == null) { isLoading = false; if (listener != null) listener.onError(-1, "createAdNative失败"); return; }

        // Both the error and the load callbacks clear isLoading, which lets a later load() run.
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override public void onError(int code, String msg) {
                isLoading = false;
                Log.e(TAG, "加载失败 code=" + code + " msg=" + msg);
                if (listener != null) listener.onError(code, msg);
            }
            @Override public void onRewardVideoCached(TTRewardVideoAd rewardVideoAd) {}
            @Override public void onRewardVideoCached() {}
            @Override public void onRewardVideoAdLoad(TTRewardVideoAd rewardVideoAd) {
                isLoading = false;
                if (rewardVideoAd == null) { if (listener != null) listener.onError(-1, "广告对象为空"); return; }
                ad = rewardVideoAd;
                // The ad is stored before the destroyed check so that clear() can still release
                // its mediation manager.
                if (destroyed) { clear(); return; }
                // Expiry in canShow() is measured from this moment.
                loadTimestamp = System.currentTimeMillis();
                if (listener != null) listener.onLoadSuccess(RewardAdHolder.this);
            }
        });
    }

    public boolean canShow() {
        if (destroyed || ad == null || isShowing) return false;
        Activity a = activityRef.get();
        if (a == null || a.isFinishing() || a.isDestroyed()) return false;
        // Example: loaded at time t and checked at t + 56 min gives 3,360,000 > 3,300,000, so the
        // ad is cleared and cannot be shown. When no ad is loaded, the null check above returns
        // first, so a zero timestamp never reaches this test.
        if (System.currentTimeMillis() - loadTimestamp > MAX_SHOW_DELAY_MS) { clear(); return false; }
        return true;
    }

    /**
     * 播广告 + 注册回调
     * @param onReward 奖励验证通过
     * @param onFail 播放失败/过期
     * @param onClose 关闭回调
     * @return 是否真的开始播放
     */
    public boolean show(Runnable onReward, Runnable onFail, Runnable onClose) {
        // An expired or otherwise unshowable ad also reports through onFail.
        if (!canShow()) { if (onFail != null) onFail.run(); return false; }
        isShowing = true;
        Activity a = activityRef.get();
        if (a == null) { isShowing = false; if (onFail != null) onFail.run(); return false; }
        lastEcpm = 0;
        shown = false;  // 每次播前重置;onAdShow 置 true(真正弹出)
        // One-element arrays let the anonymous listener change per-show state; each show() call
        // gets new ones, so flags never carry over between shows.
        boolean[] rewarded = {false};
        boolean[] adShownFlag = {false};
        boolean[] skipped = {false};
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            // Captures eCPM, winning network and rs_info at the moment the ad appears, while the
            // ad object is still present.
            @Override public void onAdShow() { adShownFlag[0] = true; shown = true; showTs = System.currentTimeMillis(); captureShowEcpm(); captureRsInfo(); }
            @Override public void onAdVideoBarClick() {}
            // Order matters: the eCPM and rs_info fallbacks run before onClose, and onClose runs
            // before clear(). Inside onClose, getRsInfo() and wasShown() still hold their values,
            // but clear() then resets them. lastEcpm, lastWinningSdk and showTs remain readable
            // afterwards.
            @Override public void onAdClose() {
                isShowing = false;
                if (lastEcpm == 0) lastEcpm = resolveWinningEcpm(ad, TAG, "close");
                if (lastRsInfo == null) captureRsInfo();  // 兜底（ad 清理前仍读得到 MediaExtraInfo）
                if (onClose != null) onClose.run();
                clear();
            }
            @Override public void onVideoError() {
                isShowing = false;
                // A failure after the ad appeared, or after the reward was granted, is not
                // reported through onFail.
                if (adShownFlag[0]) return;
                if (rewarded[0]) return;  // 已发奖
                if (onFail != null) onFail.run();
            }
            @Override
            @SuppressWarnings("deprecation")
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
                                       int code, String message) {
                if (lastEcpm == 0) lastEcpm = resolveWinningEcpm(ad, TAG, "verify");
                Log.i(TAG, "onRewardVerify ecpm=" + lastEcpm + " rewardVerify=" + rewardVerify);
                // rewarded[0] is shared with onRewardArrived, so onReward runs at most once per
                // show whichever callback confirms first.
                if (rewardVerify && !rewarded[0] && onReward != null) {
                    rewarded[0] = true;
                    onReward.run();
                    return;
                }
                if (!rewardVerify) Log.w(TAG, "onRewardVerify=false（聚合ADN服务端验证，等 onRewardArrived）");
            }
            @Override public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extra) {
                // The bundle's "ecpm" int is used ahead of the three-level resolver when no price
                // was captured yet.
                if (extra != null && lastEcpm == 0 && extra.containsKey("ecpm")) lastEcpm = extra.getInt("ecpm", 0);
                if (lastEcpm == 0) lastEcpm = resolveWinningEcpm(ad, TAG, "arrived");
                Log.i(TAG, "onRewardArrived ecpm=" + lastEcpm + " valid=" + isRewardValid);
                if (isRewardValid && !rewarded[0]) {
                    if (onReward != null) { rewarded[0] = true; onReward.run(); }
                }
            }
            @Override public void onVideoComplete() {}
            @Override public void onSkippedVideo() { skipped[0] = true; }
        });
        try {
            // Returning true means only that the SDK accepted the show call; whether the ad
            // actually appeared is signalled by onAdShow and wasShown().
            ad.showRewardVideoAd(a);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "show异常", e);
            isShowing = false;
            if (onFail != null) onFail.run();
            return false;
        }
    }

    public boolean isLoading() { return isLoading; }
    public boolean wasShown() { return shown; }
    public int getEcpm() { return lastEcpm; }
    /** 穿山甲回包 rs_info；无则 null */
    public String getRsInfo() { return lastRsInfo; }
    /** 夺得展示的广告联ID(csj/gdt/ks/...) */
    public String getWinningSdk() { return lastWinningSdk; }

    public long getShowTs() { return showTs; }  // 实际弹出时刻(onAdShow)
    /**
     * Numbers are truncated and strings are rounded: 12.7 as a Number gives 12, "12.7" gives 13.
     * Null, blank or unparsable input gives 0.
     */
    static int parseEcpmValue(Object raw) {
        if (raw == null) return 0;
        try {
            if (raw instanceof Number) return ((Number) raw).intValue();
            String text = String.valueOf(raw).trim();
            if (text.isEmpty()) return 0;
            return (int) Math.round(Double.parseDouble(text));
        } catch (Exception e) {
            return 0;
        }
    }

    public void destroy() {
        // Permanent; the pending SDK retry and a late-arriving ad both check this flag.
        destroyed = true;
        clear();
    }

    /**
     * Calls a public no-argument method by name. A missing method, an exception or a null result
     * gives null.
     */
    private static String safeGet(Object target, String methodName) {
        if (target == null) return null;
        try {
            java.lang.reflect.Method method = target.getClass().getMethod(methodName);
            Object result = method.invoke(target);
            return result != null ? String.valueOf(result) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries three sources in order and stops at the first non-zero value: the mediation manager's
     * shown eCPM, then its best eCPM, then price keys in the media extra info. An exception from
     * the manager calls is logged and gives 0.
     */
    static int resolveWinningEcpm(TTRewardVideoAd rewardAd, String logTag, String stage) {
        if (rewardAd == null) return 0;
        int ecpm = 0;
        try {
            MediationRewardManager mediationManager = rewardAd.getMediationManager();
            if (mediationManager != null) {
                MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                String rawShowEcpm = showEcpm != null ? showEcpm.getEcpm() : null;
                Log.i(logTag, "[取价-" + stage + "-1级getShowEcpm] raw=" + rawShowEcpm
                        + " adn=" + safeGet(showEcpm, "getSdkName")
                        + " slot=" + safeGet(showEcpm, "getSlotId"));
                ecpm = parseEcpmValue(rawShowEcpm);
            }
            if (ecpm == 0 && mediationManager != null) {
                MediationAdEcpmInfo bestEcpm = mediationManager.getBestEcpm();
                String rawBestEcpm = bestEcpm != null ? bestEcpm.getEcpm() : null;
                Log.i(logTag, "[取价-" + stage + "-2级getBestEcpm] raw=" + rawBestEcpm
                        + " adn=" + safeGet(bestEcpm, "getSdkName")
                        + " slot=" + safeGet(bestEcpm, "getSlotId"));
                ecpm = parseEcpmValue(rawBestEcpm);
            }
            if (ecpm == 0) {
                try {
                    Map<String, Object> extra = rewardAd.getMediaExtraInfo();
                    if (extra != null) {
                        // Keys are tried in this order and zeros are skipped. Example: {"price":
                        // "0", "load_price": 850} passes over price and returns 850.
                        String[] keys = {"ecpm", "price", "bidding_win_price", "auction_price", "load_price"};
                        for (String key : keys) {
                            Object raw = extra.get(key);
                            if (raw == null) continue;
                            int mediaVal = parseEcpmValue(raw);
                            Log.i(logTag, "[取价-" + stage + "-3级mediaExtraInfo] key=" + key
                                    + " raw=" + raw + " val=" + mediaVal);
                            if (mediaVal != 0) { ecpm = mediaVal; break; }
                        }
                        if (ecpm == 0) {
                            Log.i(logTag, "[取价-" + stage + "-3级mediaExtraInfo] 所有键均为0或null（真兜底位/无价）");
                        }
                    } else {
                        Log.w(logTag, "[取价-" + stage + "-3级mediaExtraInfo] getMediaExtraInfo() 返回 null");
                    }
                } catch (Throwable mediaError) {
                    Log.w(logTag, "[取价-" + stage + "-3级mediaExtraInfo] 异常", mediaError);
                }
            }
        } catch (Throwable e) {
            Log.w(logTag, "[取价-" + stage + "] 一级/二级异常（已忽略，交后续兜底）", e);
        }
        Log.i(logTag, "[取价-" + stage + "] finalEcpm=" + ecpm + "分");
        return ecpm;
    }

    /**
     * Reads the network name from the shown eCPM, falling back to the best eCPM when it is null or
     * empty. The name is matched by substring in the order gdt, ks, csj, and the first match wins.
     * An unmatched name is returned lowercased, for example "ABC" gives "abc". A null name or any
     * exception gives "csj".
     */
    static String resolveWinningSdkName(TTRewardVideoAd rewardAd) {
        if (rewardAd == null) return "csj";
        try {
            MediationRewardManager mediationManager = rewardAd.getMediationManager();
            String showEcpmSdk = mediationManager != null && mediationManager.getShowEcpm() != null
                    ? safeGet(mediationManager.getShowEcpm(), "getSdkName")
                    : null;
            if ((showEcpmSdk == null || showEcpmSdk.isEmpty())
                    && mediationManager != null && mediationManager.getBestEcpm() != null) {
                showEcpmSdk = safeGet(mediationManager.getBestEcpm(), "getSdkName");
            }
            Log.i(TAG, "[归因] showEcpmSdk=" + showEcpmSdk);
            if (showEcpmSdk == null) return "csj";
            String lc = showEcpmSdk.toLowerCase();
            if (lc.contains("gdt") || lc.contains("tencent") || lc.contains("优量汇")) return "gdt";
            if (lc.contains("ks") || lc.contains("kuaishou") || lc.contains("快手")) return "ks";
            if (lc.contains("csj") || lc.contains("pangle") || lc.contains("穿山甲")) return "csj";
            return lc;
        } catch (Throwable e) {
            Log.w(TAG, "[归因] 解析异常", e);
            return "csj";
        }
    }

    private void captureShowEcpm() {
        // A price found earlier in this show is kept, but the winning network label is always
        // refreshed.
        if (lastEcpm == 0) {
            lastEcpm = resolveWinningEcpm(ad, TAG, "show");
        }
        lastWinningSdk = resolveWinningSdkName(ad);
    }

    /** 缓存 rs_info，已有则不再取。 */
    private void captureRsInfo() {
        if (lastRsInfo != null) return;
        lastRsInfo = extractRsInfo(ad);
    }

    /**
     * 从 getMediaExtraInfo 的 "rs_info" 键提取 rs_info；无广告/缺键返回 null。
     */
    static String extractRsInfo(TTRewardVideoAd rewardAd) {
        if (rewardAd == null) return null;
        try {
            Map<String, Object> extra = rewardAd.getMediaExtraInfo();
            if (extra != null) {
                Object raw = extra.get("rs_info");
                if (raw != null) {
                    String rs = String.valueOf(raw);
                    // Only the length and the first 48 characters are logged, not the whole value.
                    Log.i(TAG, "[rs_info] raw len=" + rs.length() + " prefix=" + (rs.length() > 48 ? rs.substring(0, 48) + "..." : rs));
                    return rs;
                }
            }
            Log.i(TAG, "[rs_info] 未取到（getMediaExtraInfo 无 rs_info 键）");
        } catch (Throwable e) { Log.w(TAG, "[rs_info] 提取异常", e); }
        return null;
    }

    private void clear() {
        if (ad != null) {
            // Releases the mediation manager; any error here is ignored so that the reset below
            // always runs.
            try { MediationRewardManager m = ad.getMediationManager(); if (m != null) m.destroy(); } catch (Throwable ignored) {}
        }
        ad = null;
        loadTimestamp = 0;
        isShowing = false;
        isLoading = false;
        shown = false;
        lastRsInfo = null;
    }
}
