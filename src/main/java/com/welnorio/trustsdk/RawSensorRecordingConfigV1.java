/*
 * Immutable settings and metadata for a raw sensor recording session. It holds seventeen values: a
 * schema version, identifying strings for the session, participant, labels and build and device, a
 * start time string, requested timing and queue settings, and storage limits. The constructor
 * stores every argument unchanged, the getters return them, and toString prints all of them in
 * declaration order.
 */
package com.welnorio.trustsdk;

public final class RawSensorRecordingConfigV1 {
    /**
     * Stored as given; nothing here checks that it matches any particular version.
     */
    final int schemaVersion;
    /**
     * None of the string fields is checked for null or emptiness; a null value is kept and prints
     * as "null" in toString.
     */
    final String sessionId;
    final String participantId;
    final String activityLabel;
    final String studyLabel;
    final String appVersion;
    final String sdkVersion;
    final String platform;
    final String osVersion;
    final String deviceModel;
    /**
     * Kept as a plain string with no parsing, so its format is whatever the caller supplied.
     */
    final String startedWallClockIso;
    /**
     * Stored as int, which caps the value at 2,147,483,647 in the field's unit; no range or sign
     * check is made.
     */
    final int requestedSamplingPeriodUs;
    final int requestedMaxReportingLatencyUs;
    /**
     * Only stored and returned here, with no check that it is positive.
     */
    final int queueCapacity;
    final int maximumDurationSeconds;
    /**
     * Stored as long because byte counts can exceed the int maximum of 2,147,483,647; for example,
     * 3 GiB is 3,221,225,472.
     */
    final long minimumFreeStorageBytes;
    /**
     * Stored alongside minimumFreeStorageBytes; nothing in this class compares the two.
     */
    final long projectedMaximumSessionBytes;

    /**
     * The arguments are positional and several adjacent ones share a type (ten Strings in a row,
     * then four ints and two longs), so swapping two of them compiles silently.
     */
    public RawSensorRecordingConfigV1(
            int schemaVersion,
            String sessionId,
            String participantId,
            String activityLabel,
            String studyLabel,
            String appVersion,
            String sdkVersion,
            String platform,
            String osVersion,
            String deviceModel,
            String startedWallClockIso,
            int requestedSamplingPeriodUs,
            int requestedMaxReportingLatencyUs,
            int queueCapacity,
            int maximumDurationSeconds,
            long minimumFreeStorageBytes,
            long projectedMaximumSessionBytes) {
        this.schemaVersion = schemaVersion;
        this.sessionId = sessionId;
        this.participantId = participantId;
        this.activityLabel = activityLabel;
        this.studyLabel = studyLabel;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.platform = platform;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
        this.startedWallClockIso = startedWallClockIso;
        this.requestedSamplingPeriodUs = requestedSamplingPeriodUs;
        this.requestedMaxReportingLatencyUs = requestedMaxReportingLatencyUs;
        this.queueCapacity = queueCapacity;
        this.maximumDurationSeconds = maximumDurationSeconds;
        this.minimumFreeStorageBytes = minimumFreeStorageBytes;
        this.projectedMaximumSessionBytes = projectedMaximumSessionBytes;
    }

    /**
     * Each getter returns its field directly; the String fields are immutable, so callers cannot
     * change this object through them.
     */
    public int getSchemaVersion() {
        return schemaVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getActivityLabel() {
        return activityLabel;
    }

    public String getStudyLabel() {
        return studyLabel;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getStartedWallClockIso() {
        return startedWallClockIso;
    }

    public int getRequestedSamplingPeriodUs() {
        return requestedSamplingPeriodUs;
    }

    public int getRequestedMaxReportingLatencyUs() {
        return requestedMaxReportingLatencyUs;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public int getMaximumDurationSeconds() {
        return maximumDurationSeconds;
    }

    public long getMinimumFreeStorageBytes() {
        return minimumFreeStorageBytes;
    }

    public long getProjectedMaximumSessionBytes() {
        return projectedMaximumSessionBytes;
    }

    @Override
    public String toString() {
        // Numbers print in decimal with no unit, and strings print without quotes, so a string
        // that contains a comma makes the output ambiguous.
        return "RawSensorRecordingConfigV1{" +
                "schemaVersion=" + schemaVersion +
                ",sessionId=" + sessionId +
                ",participantId=" + participantId +
                ",activityLabel=" + activityLabel +
                ",studyLabel=" + studyLabel +
                ",appVersion=" + appVersion +
                ",sdkVersion=" + sdkVersion +
                ",platform=" + platform +
                ",osVersion=" + osVersion +
                ",deviceModel=" + deviceModel +
                ",startedWallClockIso=" + startedWallClockIso +
                ",requestedSamplingPeriodUs=" + requestedSamplingPeriodUs +
                ",requestedMaxReportingLatencyUs=" + requestedMaxReportingLatencyUs +
                ",queueCapacity=" + queueCapacity +
                ",maximumDurationSeconds=" + maximumDurationSeconds +
                ",minimumFreeStorageBytes=" + minimumFreeStorageBytes +
                ",projectedMaximumSessionBytes=" + projectedMaximumSessionBytes +
                "}";
    }
}
