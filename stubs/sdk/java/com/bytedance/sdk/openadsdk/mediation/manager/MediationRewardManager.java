/*
 * Stand-in for the ad SDK, which cannot be had here: only the members the app calls, enough for
 * its code to run. It shows no ad; see the README.
 */
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationRewardManager {
    /** No bid took part in this run: no winning price. */
    public MediationAdEcpmInfo getShowEcpm() { return null; }

    public MediationAdEcpmInfo getBestEcpm() { return null; }

    public void destroy() {}
}
