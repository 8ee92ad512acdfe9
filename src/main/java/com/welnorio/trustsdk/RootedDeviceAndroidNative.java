/*
 * Java face of a native object that receives a RootedDeviceAndroidJava: create obtains an instance
 * from native code as a CppProxy holding a handle, and setJavaInterface forwards the Java object
 * along with that handle. The proxy releases its native side at most once, on
 * _djinni_private_destroy or at finalization, and any call after that fails with an
 * AssertionError.
 */
package com.welnorio.trustsdk;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RootedDeviceAndroidNative {
    public static RootedDeviceAndroidNative create() {
        return CppProxy.create();
    }

    public abstract void setJavaInterface(RootedDeviceAndroidJava rootedDevice);

    private static final class CppProxy extends RootedDeviceAndroidNative
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy()
        {
            // getAndSet lets only the first caller, explicit or from finalize, reach
            // nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }
        public void setJavaInterface(RootedDeviceAndroidJava rootedDevice)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_setJavaInterface(this.nativeRef, rootedDevice);
        }
        private native void native_setJavaInterface(long _nativeRef, RootedDeviceAndroidJava rootedDevice);

        public static native RootedDeviceAndroidNative create();

        private native void nativeDestroy(long nativeRef);
    }
}
