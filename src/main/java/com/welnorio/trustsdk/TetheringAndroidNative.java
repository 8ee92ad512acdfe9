/*
 * Java face of a native object that receives a TetheringAndroidJava: create returns a CppProxy
 * wrapping a native handle, and setJavaInterface passes the Java object to native code with that
 * handle. Release happens at most once, on _djinni_private_destroy or at finalization, after which
 * setJavaInterface throws AssertionError.
 */
package com.welnorio.trustsdk;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TetheringAndroidNative {
    public static TetheringAndroidNative create() {
        return CppProxy.create();
    }

    public abstract void setJavaInterface(TetheringAndroidJava tethering);

    private static final class CppProxy extends TetheringAndroidNative
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected up front, so no proxy ever forwards one to native code.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }
        public void setJavaInterface(TetheringAndroidJava tethering)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_setJavaInterface(this.nativeRef, tethering);
        }
        private native void native_setJavaInterface(long _nativeRef, TetheringAndroidJava tethering);

        public static native TetheringAndroidNative create();

        private native void nativeDestroy(long nativeRef);
    }
}
