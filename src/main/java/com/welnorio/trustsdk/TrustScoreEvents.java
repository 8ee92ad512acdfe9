/*
 * Callback whose onTrustScore receives a trust score as a string; passed to
 * TrustSDKWrapper.getTrustScore.
 */
package com.welnorio.trustsdk;

public abstract class TrustScoreEvents {
    public abstract void onTrustScore(String trustScoreJson);
}
