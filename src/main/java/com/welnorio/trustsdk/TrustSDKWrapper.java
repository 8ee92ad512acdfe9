/*
 * Java entry point to the native SDK core. create obtains an instance from native code as a
 * CppProxy holding a native handle; each public method checks that the proxy has not been
 * destroyed and passes its arguments, unchanged and preceded by the handle, to a matching native
 * method. Some methods return their result directly, while others return nothing and take callback
 * objects, most with an ErrorEvents beside them, that the native side calls. setEvents registers
 * one TrustSDKEvents object for log, score, module list, training and face quality notifications.
 */
package com.welnorio.trustsdk;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TrustSDKWrapper {
    /**
     * TrustSDKFactory.create calls this only after linking the Android implementations to their
     * native objects; calling it directly skips that linking.
     */
    public static TrustSDKWrapper create(String appDataDir, ELogLevel logLevel) {
        return CppProxy.create(appDataDir, logLevel);
    }

    public abstract void setLogLevel(ELogLevel logLevel);

    public abstract void setEvents(TrustSDKEvents events);

    /**
     * Returns nothing; the outcome comes back through processEvents and failures through
     * processingErrorEvents. The threshold and flag pass through with no range check on the Java
     * side.
     */
    public abstract void process(double trustScoreThreshold, boolean simulationRun, ProcessEvents processEvents, ErrorEvents processingErrorEvents);
    public abstract void cancelProcessing();
    /**
     * The score arrives as a string through TrustScoreEvents.onTrustScore, not as a return value.
     */
    public abstract void getTrustScore(String moduleName, TrustScoreEvents trustScoreEvents, ErrorEvents processingErrorEvents);
    /**
     * Each training call is keyed by a TrainingType. Enroll, verify and getRecordings report
     * through their own events class plus an ErrorEvents; stopRecording and clearRecordings take
     * no callback and return nothing.
     */
    public abstract void trainingEnroll(TrainingType trainingType, TrainingEnrollEvents enrollEvents, ErrorEvents processingErrorEvents);
    public abstract void trainingVerify(TrainingType trainingType, TrainingVerifyEvents verifyEvents, ErrorEvents processingErrorEvents);
    public abstract void trainingStopRecording(TrainingType trainingType);
    public abstract void trainingClearRecordings(TrainingType trainingType);
    public abstract void trainingGetRecordings(TrainingType trainingType, TrainingGetRecordingsEvents recordingsEvents, ErrorEvents processingErrorEvents);
    /**
     * Unlike the training calls, sensor recording returns its results directly: start returns a
     * String and stop returns a RawSensorRecordingSummaryV1 built on the native side.
     */
    public abstract String startSensorRecording(RawSensorRecordingConfigV1 config);
    public abstract RawSensorRecordingSummaryV1 stopSensorRecording(String requestedStatus, String reason);
    public abstract void setSensorDeliveryMode(SensorDeliveryMode mode);
    public abstract SensorDeliveryMode getSensorDeliveryMode();
    /**
     * Configuration moves as strings: getConfig returns it, updateConfig takes one, and
     * resetConfig takes a module name and returns a String.
     */
    public abstract String getConfig();
    public abstract void updateConfig(String configJsonStr);
    public abstract String resetConfig(String moduleName);

    public abstract void startFaceDetectionCallbacks();
    public abstract void stopFaceDetectionCallbacks();

    /**
     * The only concrete subclass here; its constructor is private and its create is native, so
     * instances come from native code.
     */
    private static final class CppProxy extends TrustSDKWrapper
    {
        /**
         * Handle to the native object; fixed at construction, never zero, and the first argument
         * of every instance native call.
         */
        private final long nativeRef;
        /**
         * Flips once to true on destroy; every public method and the release step read it.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejects a zero handle at construction, so no proxy can forward one.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * Public so an owner can free the native object without waiting for garbage collection;
         * repeated calls are harmless.
         */
        public void _djinni_private_destroy()
        {
            // getAndSet returns the previous value, so only the first caller sees false and calls
            // nativeDestroy. An explicit destroy followed by finalize gives false then true: one
            // release.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Fallback release when the proxy is garbage collected; after an explicit destroy it does
         * nothing further.
         */
        protected void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }
        public void setLogLevel(ELogLevel logLevel)
        {
            // Every forwarding method begins with this check. AssertionError is an Error, not an
            // Exception, so catch (Exception e) blocks do not intercept use after destroy.
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_setLogLevel(this.nativeRef, logLevel);
        }
        private native void native_setLogLevel(long _nativeRef, ELogLevel logLevel);
        public void setEvents(TrustSDKEvents events)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_setEvents(this.nativeRef, events);
        }
        private native void native_setEvents(long _nativeRef, TrustSDKEvents events);
        public void process(double trustScoreThreshold, boolean simulationRun, ProcessEvents processEvents, ErrorEvents processingErrorEvents)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_process(this.nativeRef, trustScoreThreshold, simulationRun, processEvents, processingErrorEvents);
        }
        private native void native_process(long _nativeRef, double trustScoreThreshold, boolean simulationRun, ProcessEvents processEvents, ErrorEvents processingErrorEvents);
        public void cancelProcessing()
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_cancelProcessing(this.nativeRef);
        }
        private native void native_cancelProcessing(long _nativeRef);
        public void getTrustScore(String moduleName, TrustScoreEvents trustScoreEvents, ErrorEvents processingErrorEvents)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_getTrustScore(this.nativeRef, moduleName, trustScoreEvents, processingErrorEvents);
        }
        private native void native_getTrustScore(long _nativeRef, String moduleName, TrustScoreEvents trustScoreEvents, ErrorEvents processingErrorEvents);
        public void trainingEnroll(TrainingType trainingType, TrainingEnrollEvents enrollEvents, ErrorEvents processingErrorEvents)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_trainingEnroll(this.nativeRef, trainingType, enrollEvents, processingErrorEvents);
        }
        private native void native_trainingEnroll(long _nativeRef, TrainingType trainingType, TrainingEnrollEvents enrollEvents, ErrorEvents processingErrorEvents);
        public void trainingVerify(TrainingType trainingType, TrainingVerifyEvents verifyEvents, ErrorEvents processingErrorEvents)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_trainingVerify(this.nativeRef, trainingType, verifyEvents, processingErrorEvents);
        }
        private native void native_trainingVerify(long _nativeRef, TrainingType trainingType, TrainingVerifyEvents verifyEvents, ErrorEvents processingErrorEvents);
        public void trainingStopRecording(TrainingType trainingType)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_trainingStopRecording(this.nativeRef, trainingType);
        }
        private native void native_trainingStopRecording(long _nativeRef, TrainingType trainingType);
        public void trainingClearRecordings(TrainingType trainingType)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_trainingClearRecordings(this.nativeRef, trainingType);
        }
        private native void native_trainingClearRecordings(long _nativeRef, TrainingType trainingType);
        public void trainingGetRecordings(TrainingType trainingType, TrainingGetRecordingsEvents recordingsEvents, ErrorEvents processingErrorEvents)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_trainingGetRecordings(this.nativeRef, trainingType, recordingsEvents, processingErrorEvents);
        }
        private native void native_trainingGetRecordings(long _nativeRef, TrainingType trainingType, TrainingGetRecordingsEvents recordingsEvents, ErrorEvents processingErrorEvents);
        public String startSensorRecording(RawSensorRecordingConfigV1 config)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            return native_startSensorRecording(this.nativeRef, config);
        }
        private native String native_startSensorRecording(long _nativeRef, RawSensorRecordingConfigV1 config);
        /**
         * The parameter is named status here but requestedStatus in the abstract declaration; Java
         * binds by position, so both mean the same argument.
         */
        public RawSensorRecordingSummaryV1 stopSensorRecording(String status, String reason)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            return native_stopSensorRecording(this.nativeRef, status, reason);
        }
        private native RawSensorRecordingSummaryV1 native_stopSensorRecording(long _nativeRef, String status, String reason);
        public void setSensorDeliveryMode(SensorDeliveryMode mode)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_setSensorDeliveryMode(this.nativeRef, mode);
        }
        private native void native_setSensorDeliveryMode(long _nativeRef, SensorDeliveryMode mode);
        public SensorDeliveryMode getSensorDeliveryMode()
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            return native_getSensorDeliveryMode(this.nativeRef);
        }
        private native SensorDeliveryMode native_getSensorDeliveryMode(long _nativeRef);
        public String getConfig()
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            return native_getConfig(this.nativeRef);
        }
        private native String native_getConfig(long _nativeRef);
        public void updateConfig(String configJsonStr)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_updateConfig(this.nativeRef, configJsonStr);
        }
        private native void native_updateConfig(long _nativeRef, String configJsonStr);
        public String resetConfig(String moduleName)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            return native_resetConfig(this.nativeRef, moduleName);
        }
        private native String native_resetConfig(long _nativeRef, String moduleName);
        public void startFaceDetectionCallbacks()
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_startFaceDetectionCallbacks(this.nativeRef);
        }
        private native void native_startFaceDetectionCallbacks(long _nativeRef);
        public void stopFaceDetectionCallbacks()
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_stopFaceDetectionCallbacks(this.nativeRef);
        }
        private native void native_stopFaceDetectionCallbacks(long _nativeRef);

        /**
         * Static native factory behind TrustSDKWrapper.create; it needs no handle because no
         * object exists yet.
         */
        public static native TrustSDKWrapper create(String appDataDir, ELogLevel logLevel);

        /**
         * Frees the native object; within this class it is called only from
         * _djinni_private_destroy.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
