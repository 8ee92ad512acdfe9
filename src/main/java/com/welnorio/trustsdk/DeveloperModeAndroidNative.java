/*
 * Wraps a native object that is handed a DeveloperModeAndroidJava callback. create() asks native
 * code for an instance, and CppProxy is the subclass that holds a native handle for it.
 * setJavaInterface passes the Java object to native code together with that handle. The handle is
 * released at most once, either by an explicit _djinni_private_destroy call or when the proxy is
 * finalized, and any use after that throws.
 */
package com.welnorio.trustsdk;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DeveloperModeAndroidNative
{
    public abstract void setJavaInterface(DeveloperModeAndroidJava developerMode);

    public static DeveloperModeAndroidNative create()
    {
        return CppProxy.create();
    }

    private static final class CppProxy extends DeveloperModeAndroidNative
    {
        /**
         * Handle passed to every native call; the constructor rejects zero, so a constructed proxy
         * always holds a nonzero value.
         */
        private final long nativeRef;
        /**
         * Becomes true on the first destroy call, and setJavaInterface checks it before it uses
         * the handle.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet makes destroy idempotent: an explicit call followed by finalize reaches
            // nativeDestroy only once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void setJavaInterface(DeveloperModeAndroidJava developerMode)
        {
            // The check and the native call are not atomic together, so a destroy on another
            // thread in between is not caught here.
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_setJavaInterface(this.nativeRef, developerMode);
        }
        private native void native_setJavaInterface(long _nativeRef, DeveloperModeAndroidJava developerMode);

        public static native DeveloperModeAndroidNative create();
    }
}
