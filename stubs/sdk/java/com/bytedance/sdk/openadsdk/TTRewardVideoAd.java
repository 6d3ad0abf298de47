/*
 * Stand-in for the ad SDK, which cannot be had here: only the members the app calls, enough for
 * its code to run. It shows no ad; see the README.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TTRewardVideoAd {
    private final AdSlot slot;
    private final MediationRewardManager mediationManager = new MediationRewardManager();
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationRewardManager getMediationManager() {
        return mediationManager;
    }

    /** No bid took part in this run, so there is no price to report. */
    public Map<String, Object> getMediaExtraInfo() {
        return new HashMap<>();
    }

    /**
     * Plays nothing: reports a completed video in its order, and before the reward sends the
     * network's server-side reward callback to the URL of the setting adsdk.ssv.url.
     */
    public void showRewardVideoAd(Activity activity) {
        RewardAdInteractionListener l = listener;
        if (l == null) return;
        l.onAdShow();
        l.onVideoComplete();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            sendServerSideCallback();
            main.post(() -> {
                l.onRewardVerify(true, 0, "", 0, "");
                l.onRewardArrived(true, 0, new Bundle());
                l.onAdClose();
            });
        }).start();
    }

    private void sendServerSideCallback() {
        String target = System.getProperty("adsdk.ssv.url", "");
        if (target.isEmpty()) return;
        try {
            Object extra = slot.getMediationAdSlot() != null ? slot.getMediationAdSlot().getExtraObject().get("gromoreExtra") : null;
            JSONObject body = new JSONObject();
            body.put("codeId", slot.getCodeId());
            body.put("userId", slot.getUserID() != null ? slot.getUserID() : "");
            body.put("extra", extra != null ? String.valueOf(extra) : "");
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception ignored) {
            // the network keeps no reward it could not deliver
        }
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        @Deprecated
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }
}
