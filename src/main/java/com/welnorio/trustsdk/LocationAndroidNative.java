/*
 * Wraps a native location module. Java code pushes fixes in with updateLocation and hands over a
 * LocationAndroidJava object with setJavaInterface. CppProxy holds the native handle, sends both
 * calls to native methods with it, and refuses any call once the handle has been released, which
 * happens at most once.
 */
package com.welnorio.trustsdk;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LocationAndroidNative
{
    /** Inform the module of the location */
    public abstract void updateLocation(long timeMs, double latitude, double longitude);

    public abstract void setJavaInterface(LocationAndroidJava location);

    public static LocationAndroidNative create()
    {
        return CppProxy.create();
    }

    private static final class CppProxy extends LocationAndroidNative
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejecting zero keeps every native call from receiving a zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet lets exactly one caller release the handle, even when an explicit destroy
            // and finalize both run.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void updateLocation(long timeMs, double latitude, double longitude)
        {
            // Each public method checks the flag first and throws an AssertionError instead of
            // using a released handle.
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_updateLocation(this.nativeRef, timeMs, latitude, longitude);
        }
        private native void native_updateLocation(long _nativeRef, long timeMs, double latitude, double longitude);

        @Override
        public void setJavaInterface(LocationAndroidJava location)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            // The Java object goes to native code with no null check on this side.
            native_setJavaInterface(this.nativeRef, location);
        }
        private native void native_setJavaInterface(long _nativeRef, LocationAndroidJava location);

        public static native LocationAndroidNative create();
    }
}
