/*
 * Logs the result of a GroMore rewarded-ad preload for one scene under the AdManager tag, keeping
 * no state beyond the scene name and starting nothing.
 */
package com.rennovan.xumu;

import android.util.Log;

class PreloadRewardListener implements RewardAdHolder.LoadListener {
    private final String scene;

    PreloadRewardListener(String scene) {
        this.scene = scene;
    }

    @Override
    public void onLoadSuccess(RewardAdHolder holder) {
        Log.i("AdManager", "预加载-穿山甲成功 scene=" + this.scene);
    }

    @Override
    public void onError(int code, String msg) {
        Log.e("AdManager", "预加载-穿山甲失败 scene=" + this.scene + " code=" + code + " msg=" + msg);
    }
}
