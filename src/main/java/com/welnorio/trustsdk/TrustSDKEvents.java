/*
 * Callbacks registered through TrustSDKWrapper.setEvents: log entries, activity type changes,
 * trust score updates as a string, module list updates, training verification requests and face
 * detection quality.
 */
package com.welnorio.trustsdk;

import java.util.ArrayList;

public abstract class TrustSDKEvents {
    public abstract void onLog(LogEntry logEntry);
    public abstract void onActivityTypeChanged(ActivityTypeChangedData activityTypeChangedEntry);
    public abstract void onTrustScoreUpdated(String trustScoreUpdatedEntryJson);
    public abstract void onModuleListUpdated(ArrayList<ModuleListEntry> moduleList);
    public abstract void onTrainingVerificationRequested(TrainingType type);
    public abstract void onFaceDetectionQuality(FaceQuality faceQuality);
}
