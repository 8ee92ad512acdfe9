/*
 * Callback whose onComplete receives a path string; passed to TrustSDKWrapper.trainingEnroll.
 */
package com.welnorio.trustsdk;

public abstract class TrainingEnrollEvents {
    public abstract void onComplete(String path);
}
