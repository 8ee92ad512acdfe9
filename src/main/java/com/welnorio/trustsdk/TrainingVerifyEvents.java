/*
 * Callback whose onComplete receives a path, a verified flag, a score and meta text; passed to
 * TrustSDKWrapper.trainingVerify.
 */
package com.welnorio.trustsdk;

public abstract class TrainingVerifyEvents {
    public abstract void onComplete(String path, boolean isVerified, double score, String meta);
}
