/*
 * Gives access to a native log sink through getInstance(), which returns whatever instance native
 * code supplies. log() forwards a severity string and a message string to native code with the
 * proxy's handle. The handle is released at most once, and a call made after release throws an
 * AssertionError.
 */
package com.welnorio.trustsdk;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides a Log handler for forwarding information coming from JavaScript
 *
 */
public abstract class JSLogForwarder {
    /**
     * Return the singleton instance
     */
    public static JSLogForwarder getInstance()
    {
        // Each call goes to native code; whether it returns the same object every time is decided
        // there.
        return CppProxy.getInstance();
    }

    public abstract void log(String severity, String message);

    private static final class CppProxy extends JSLogForwarder
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle fails here, so later native calls never receive zero from a
            // constructed proxy.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // Only the first caller sees false and releases the handle; later calls, such as the
            // one from finalize, do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void log(String severity, String message)
        {
            // Severity is passed as a free-form string and is not checked against ELogLevel here.
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_log(this.nativeRef, severity, message);
        }
        private native void native_log(long _nativeRef, String severity, String message);

        public static native JSLogForwarder getInstance();
    }
}
