/*
 * Carries the outcome of one raw sensor recording: identifiers and file locations as strings,
 * counts of events captured, enqueued, persisted and dropped, per-sensor counts, queue and write
 * statistics, file size, an integrity flag and a finalization state.
 * TrustSDKWrapper.stopSensorRecording returns one from its native call. Every field is final and
 * holds either a primitive or a String, so an instance cannot change after construction.
 */
package com.welnorio.trustsdk;

/**
 * Same-package code reads the package-private fields directly; other code goes through the
 * getters, which return the stored values with no computation.
 */
public final class RawSensorRecordingSummaryV1 {
    /*package*/ final int schemaVersion;
    /*package*/ final String sessionId;
    /*package*/ final String status;
    /*package*/ final String reason;
    /*package*/ final String sessionDirectory;
    /*package*/ final String manifestPath;
    /*package*/ final String eventPath;
    /*package*/ final long capturedEvents;
    /*package*/ final long enqueuedEvents;
    /*package*/ final long persistedEvents;
    /*package*/ final long droppedEvents;
    /*package*/ final long accelerometerEvents;
    /*package*/ final long gyroscopeEvents;
    /*package*/ final long queueHighWaterMark;
    /*package*/ final long writeFailures;
    /*package*/ final long fileSizeBytes;
    /*package*/ final boolean integrityPassed;
    /*package*/ final String finalizationState;

    /**
     * Stores every argument as given: nothing is validated, null strings are kept, and no relation
     * between the counters is checked, so a caller cannot assume for instance that persistedEvents
     * plus droppedEvents equals capturedEvents.
     */
    public RawSensorRecordingSummaryV1(
            int schemaVersion,
            String sessionId,
            String status,
            String reason,
            String sessionDirectory,
            String manifestPath,
            String eventPath,
            long capturedEvents,
            long enqueuedEvents,
            long persistedEvents,
            long droppedEvents,
            long accelerometerEvents,
            long gyroscopeEvents,
            long queueHighWaterMark,
            long writeFailures,
            long fileSizeBytes,
            boolean integrityPassed,
            String finalizationState) {
        this.schemaVersion = schemaVersion;
        this.sessionId = sessionId;
        this.status = status;
        this.reason = reason;
        this.sessionDirectory = sessionDirectory;
        this.manifestPath = manifestPath;
        this.eventPath = eventPath;
        // Counters are 64-bit longs, so large event totals do not wrap the way an int would past
        // about 2.1 billion.
        this.capturedEvents = capturedEvents;
        this.enqueuedEvents = enqueuedEvents;
        this.persistedEvents = persistedEvents;
        this.droppedEvents = droppedEvents;
        this.accelerometerEvents = accelerometerEvents;
        this.gyroscopeEvents = gyroscopeEvents;
        this.queueHighWaterMark = queueHighWaterMark;
        this.writeFailures = writeFailures;
        this.fileSizeBytes = fileSizeBytes;
        this.integrityPassed = integrityPassed;
        this.finalizationState = finalizationState;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public String getSessionDirectory() {
        return sessionDirectory;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public String getEventPath() {
        return eventPath;
    }

    public long getCapturedEvents() {
        return capturedEvents;
    }

    public long getEnqueuedEvents() {
        return enqueuedEvents;
    }

    public long getPersistedEvents() {
        return persistedEvents;
    }

    public long getDroppedEvents() {
        return droppedEvents;
    }

    public long getAccelerometerEvents() {
        return accelerometerEvents;
    }

    public long getGyroscopeEvents() {
        return gyroscopeEvents;
    }

    public long getQueueHighWaterMark() {
        return queueHighWaterMark;
    }

    public long getWriteFailures() {
        return writeFailures;
    }

    public long getFileSizeBytes() {
        return fileSizeBytes;
    }

    public boolean getIntegrityPassed() {
        return integrityPassed;
    }

    public String getFinalizationState() {
        return finalizationState;
    }

    /**
     * Lists all eighteen fields in declaration order, unquoted and separated by commas with no
     * spaces, and a null string prints as null. For example schemaVersion 1, sessionId s1, status
     * ok and a null reason give text starting
     * RawSensorRecordingSummaryV1{schemaVersion=1,sessionId=s1,status=ok,reason=null,
     */
    @Override
    public String toString() {
        return "RawSensorRecordingSummaryV1{" +
                "schemaVersion=" + schemaVersion + "," +
                "sessionId=" + sessionId + "," +
                "status=" + status + "," +
                "reason=" + reason + "," +
                "sessionDirectory=" + sessionDirectory + "," +
                "manifestPath=" + manifestPath + "," +
                "eventPath=" + eventPath + "," +
                "capturedEvents=" + capturedEvents + "," +
                "enqueuedEvents=" + enqueuedEvents + "," +
                "persistedEvents=" + persistedEvents + "," +
                "droppedEvents=" + droppedEvents + "," +
                "accelerometerEvents=" + accelerometerEvents + "," +
                "gyroscopeEvents=" + gyroscopeEvents + "," +
                "queueHighWaterMark=" + queueHighWaterMark + "," +
                "writeFailures=" + writeFailures + "," +
                "fileSizeBytes=" + fileSizeBytes + "," +
                "integrityPassed=" + integrityPassed + "," +
                "finalizationState=" + finalizationState +
        "}";
    }
}
