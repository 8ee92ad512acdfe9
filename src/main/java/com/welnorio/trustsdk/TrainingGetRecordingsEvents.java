/*
 * Callback whose onComplete receives a list of recording strings; passed to
 * TrustSDKWrapper.trainingGetRecordings.
 */
package com.welnorio.trustsdk;

import java.util.ArrayList;

public abstract class TrainingGetRecordingsEvents {
    public abstract void onComplete(ArrayList<String> recordings);
}
