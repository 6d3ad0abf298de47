/*
 * Stand-in for the ad SDK, which cannot be had here: only the members the app calls, enough for
 * its code to run. It shows no ad; see the README.
 */
package com.bytedance.sdk.openadsdk;

public final class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {}

    public static boolean isSdkReady() {
        return true;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
