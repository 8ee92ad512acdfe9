/*
 * Six training kinds passed to every training method of TrustSDKWrapper and to
 * onTrainingVerificationRequested.
 */
package com.welnorio.trustsdk;

public enum TrainingType {
    VOICE,
    GAIT,
    SWAY,
    FACE,
    DOCUMENTID,
    FACETODOCUMENTID
}
