/*
 * Stand-in for the ad SDK, which cannot be had here: only the members the app calls, enough for
 * its code to run. It shows no ad; see the README.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        // A load answers on the main thread: an ad for a code id, an error for an empty one.
        return (slot, listener) -> new Handler(Looper.getMainLooper()).post(() -> {
            String codeId = slot.getCodeId();
            if (codeId == null || codeId.isEmpty()) {
                listener.onError(40006, "code id is empty");
            } else {
                TTRewardVideoAd ad = new TTRewardVideoAd(slot);
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached(ad);
            }
        });
    }
}
