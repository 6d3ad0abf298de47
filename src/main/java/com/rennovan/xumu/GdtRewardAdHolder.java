/*
 * Holds one preloaded rewarded video ad at a time and drives it through load(), canShow()/show()
 * and the SDK listener callbacks. load() builds a fresh RewardVideoAD whose anonymous listener
 * flips the isLoading/isLoaded/isShowing flags and records eCPM and show time. show() stores the
 * caller's three Runnables, which the listener later runs on reward, close or playback error.
 * Close and playback errors reset the holder through clearCallbacks() then clear(), so a new
 * load() is needed before the next show. After destroy(), load() returns early and canShow() is
 * false.
 */
package com.rennovan.xumu;

import android.app.Activity;
import android.util.Log;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 优量汇激励广告预加载持有者。
 * <p>
 * 使用原则:
 * <ul>
 *   <li>单容器单加载(不存池),clear() 清掉 ad,下次 load() 重新拉</li>
 *   <li>destroy() 后本实例不再可用</li>
 * </ul>
 */
public class GdtRewardAdHolder {

    private static final String TAG = "GdtRewardAdHolder";
    /**
     * Loaded ads older than this (55 × 60 × 1000 = 3,300,000 ms) are dropped by canShow(), which
     * clears the holder and reports false.
     */
    private static final long MAX_SHOW_DELAY_MS = 55 * 60 * 1000L; // 55分钟过期

    /**
     * Weak, so the holder does not keep a finished Activity alive; once it is gone, load() reports
     * an error and canShow() returns false.
     */
    private WeakReference<Activity> activityRef;
    private RewardVideoAD ad;
    private boolean isLoading;
    private boolean isLoaded;
    private boolean isShowing;
    private boolean destroyed;
    private int lastEcpm = 0;               // 最近一次 onADLoad / onReward 时拉到的 ecpm(分)
    private boolean rewardTriggered = false; // onReward 是否已回调(真激励)
    private boolean adShownGdt;              // onADShow 是否已回调
    private long showTs = 0L;                // 最近一次 onADShow 的时间戳

    /**
     * Set in onADLoad and compared against MAX_SHOW_DELAY_MS; clear() resets it to 0.
     */
    private long loadTimestamp;

    // show() 时传入的回调,被本次 show 链用到,close 时清空
    private Runnable currentOnReward;
    /**
     * Only fires for a playback error or a show() exception; a load error goes to the LoadListener
     * instead.
     */
    private Runnable currentOnFail;
    private Runnable currentOnClose;

    /**
     * Receives the outcome of one load(); onError also gets code -1 when the Activity is already
     * gone.
     */
    public interface LoadListener {
        void onLoadSuccess(GdtRewardAdHolder holder);
        void onError(int code, String msg);
    }

    public GdtRewardAdHolder(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * 更新 Activity 引用。
     */
    public void updateActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * 发起广告加载。
     * @param posId 优量汇位置 ID
     * @param userId 服务端校验用的用户 ID,为 null、空或 "0" 时不设置
     */
    public void load(String posId, String userId, LoadListener listener) {
        // A call made while a load is running is ignored without telling its listener, so that
        // listener hears nothing back.
        if (destroyed) { Log.w(TAG, "load: destroyed"); return; }
        if (isLoading) { Log.w(TAG, "load: already loading"); return; }
        Activity activity = activityRef.get();
        if (activity == null) {
            if (listener != null) listener.onError(-1, "Activity已回收");
            return;
        }
        // Resetting the per-ad state here means getEcpm() returns 0 until the new ad loads.
        isLoading = true;
        isLoaded = false;
        lastEcpm = 0;
        rewardTriggered = false;
        adShownGdt = false;

        ad = new RewardVideoAD(activity, posId, new RewardVideoADListener() {
            @Override public void onADLoad() {
                isLoading = false;
                isLoaded = true;
                loadTimestamp = System.currentTimeMillis();
                // getECPM() failures are swallowed, leaving lastEcpm at 0.
                try { lastEcpm = ad.getECPM(); } catch (Exception ignored) {}
                Log.i(TAG, "优量汇加载成功 ecpm=" + lastEcpm + "分 posId=" + posId);
                if (listener != null) listener.onLoadSuccess(GdtRewardAdHolder.this);
            }
            @Override public void onADShow() {
                adShownGdt = true;
                showTs = System.currentTimeMillis();
            }
            @Override public void onADExpose() {}
            @Override public void onADClick() {}
            @Override public void onReward(Map<String, Object> map) {
                // 真激励:用户完整观看后回调
                rewardTriggered = true;
                // Retries the eCPM read only if onADLoad could not get one.
                if (lastEcpm == 0) try { lastEcpm = ad.getECPM(); } catch (Exception ignored) {}
                Log.i(TAG, "优量汇 onReward ecpm=" + lastEcpm + "分 map=" + map);
                if (currentOnReward != null) currentOnReward.run();
            }
            @Override public void onADClose() {
                isShowing = false;
                // 已经在上面的 onReward 里 run 过了,这里不再重复调 reward,只回调 close
                Log.i(TAG, "优量汇广告关闭 rewardTriggered=" + rewardTriggered + " adShown=" + adShownGdt
                        + " ecpm=" + lastEcpm);
                // 先保存回调副本,clearCallbacks 会清引用
                // Callbacks are copied before clearCallbacks() and clear() run, so the close
                // callback runs after the holder is already empty and may call load() again from
                // inside it.
                Runnable saveClose = currentOnClose;
                clearCallbacks();
                clear();
                if (saveClose != null) saveClose.run();
            }
            @Override public void onVideoCached() {}
            @Override public void onVideoComplete() {}
            @Override public void onError(AdError error) {
                isLoading = false;
                // A null error is reported as code -1 with the fallback message.
                int code = error != null ? error.getErrorCode() : -1;
                String msg = error != null ? error.getErrorMsg() : "未知错误";
                Log.e(TAG, "优量汇加载失败 code=" + code + " msg=" + msg);
                // An error while playing fails that show, not the load, and frees the holder.
                if (isShowing) {
                    Runnable saveFail = currentOnFail;
                    clearCallbacks();
                    clear();
                    if (saveFail != null) saveFail.run();
                    return;
                }
                if (listener != null) listener.onError(code, msg);
            }
        });

        try {
            ServerSideVerificationOptions.Builder builder = new ServerSideVerificationOptions.Builder();
            // Example: a userId of "0" or "" leaves the builder without a user id, but build()
            // still attaches the options.
            if (userId != null && !userId.equals("0") && !userId.isEmpty()) {
                builder.setUserId(userId);
            }
            ad.setServerSideVerificationOptions(builder.build());
        } catch (Exception ignored) {}

        // Results arrive asynchronously through the listener above, not from this call.
        ad.loadAD();
    }

    /**
     * 判断是否可以秒开 show()。已加载 + activity 可用 + 未过期 + 非播放中。
     */
    public boolean canShow() {
        if (destroyed || ad == null || !isLoaded || isShowing) return false;
        Activity a = activityRef.get();
        if (a == null || a.isFinishing() || a.isDestroyed()) return false;
        // Expiry clears the holder as a side effect: an ad loaded 56 minutes ago (3,360,000 ms >
        // 3,300,000 ms) is discarded and must be reloaded.
        if (System.currentTimeMillis() - loadTimestamp > MAX_SHOW_DELAY_MS) { clear(); return false; }
        return true;
    }

    /**
     * 秒开广告。成功返回 true(后续异步通过 onReward/onClose 回调),失败返回 false(已触发 onFail)。
     */
    public boolean show(Runnable onReward, Runnable onFail, Runnable onClose) {
        // A rejected show runs onFail synchronously, before false is returned.
        if (!canShow()) {
            if (onFail != null) onFail.run();
            return false;
        }
        Activity a = activityRef.get();
        if (a == null) {
            if (onFail != null) onFail.run();
            return false;
        }
        // Flags and callbacks are set before showAD so the listener callbacks that follow find
        // them.
        isShowing = true;
        rewardTriggered = false;
        adShownGdt = false;
        currentOnReward = onReward;
        currentOnFail = onFail;
        currentOnClose = onClose;
        try {
            ad.showAD(a);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "show异常", e);
            // No clear() here, so the ad stays loaded and canShow() can succeed again.
            isShowing = false;
            clearCallbacks();
            if (onFail != null) onFail.run();
            return false;
        }
    }

    public boolean isLoading() { return isLoading; }

    /** 返回最近拉到的 ECPM(分),0 表示未取得 */
    public int getEcpm() { return lastEcpm; }

    /** 返回最近一次广告展示的时间戳,0 表示未展示过 */
    public long getShowTs() { return showTs; }

    /**
     * destroyed is never reset, so the instance stays unusable.
     */
    public void destroy() {
        destroyed = true;
        clear();
    }

    /**
     * Drops only the ad and its flags; lastEcpm, showTs and the callbacks are left as they are, so
     * getEcpm() still reports the closed ad's value.
     */
    private void clear() {
        ad = null;
        loadTimestamp = 0;
        isShowing = false;
        isLoading = false;
        isLoaded = false;
    }

    private void clearCallbacks() {
        currentOnReward = null;
        currentOnFail = null;
        currentOnClose = null;
    }
}
