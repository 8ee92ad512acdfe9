/*
 * Wraps a native object that is told about network changes through onNetworkChange, which takes no
 * arguments. create() asks native code for an instance, and CppProxy is the subclass that holds
 * the handle. Its handle is released once, either explicitly or in finalize, and calls after
 * release throw.
 */
package com.welnorio.trustsdk;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NetworkChangeAndroidNative
{
    public abstract void onNetworkChange();

    public static NetworkChangeAndroidNative create()
    {
        return CppProxy.create();
    }

    private static final class CppProxy extends NetworkChangeAndroidNative
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused at construction, so native calls never receive zero from a
            // built proxy.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // The first destroy call flips the flag and releases the handle; any later call, such
            // as the one from finalize, skips nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void onNetworkChange()
        {
            // Uses a released proxy would otherwise pass a stale handle to native code, so this
            // throws an AssertionError instead.
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_onNetworkChange(this.nativeRef);
        }
        private native void native_onNetworkChange(long _nativeRef);

        public static native NetworkChangeAndroidNative create();
    }
}
