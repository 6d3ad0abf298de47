/*
 * Stand-in for the ad SDK, which cannot be had here: only the members the app calls, enough for
 * its code to run. It shows no ad; see the README.
 */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAD {
    private final String posId;
    private final RewardVideoADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ServerSideVerificationOptions options;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.options = options;
    }

    /** Answers on the main thread: loaded for a position id, an error for an empty one. */
    public void loadAD() {
        main.post(() -> {
            if (posId == null || posId.isEmpty()) {
                listener.onError(new AdError(4001, "posId is empty"));
            } else {
                listener.onADLoad();
                listener.onVideoCached();
            }
        });
    }

    /** Plays nothing: reports a completed video in its order. */
    public void showAD(Activity activity) {
        listener.onADShow();
        listener.onADExpose();
        listener.onVideoComplete();
        main.post(() -> {
            Map<String, Object> map = new HashMap<>();
            map.put("transId", posId + "_" + System.currentTimeMillis());
            if (options != null && options.getUserId() != null) map.put("userId", options.getUserId());
            listener.onReward(map);
            listener.onADClose();
        });
    }

    /** No bid took part in this run: -1, no price. */
    public int getECPM() {
        return -1;
    }
}
