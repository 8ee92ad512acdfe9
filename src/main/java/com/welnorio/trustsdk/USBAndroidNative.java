/*
 * Java handle onto a native USB object. create() asks native code for a CppProxy that wraps a
 * native pointer, and setJavaInterface hands that object a USBAndroidJava implementation. The
 * native object is released once, either by _djinni_private_destroy or by finalize, and any
 * setJavaInterface call after that throws an AssertionError.
 */
package com.welnorio.trustsdk;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interface implemented in C++ that accepts the Java USB implementation.
 */
public abstract class USBAndroidNative {

    public static USBAndroidNative create() {
        return CppProxy.create();
    }

    public abstract void setJavaInterface(USBAndroidJava callback);

    private static final class CppProxy extends USBAndroidNative
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero pointer is rejected, so every proxy holds a non-zero native reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy()
        {
            // getAndSet returns the old flag, so release runs only once even if an explicit
            // destroy and finalize both reach this point.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void setJavaInterface(USBAndroidJava callback)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_setJavaInterface(this.nativeRef, callback);
        }
        private native void native_setJavaInterface(long nativeRef, USBAndroidJava callback);


        public static native USBAndroidNative create();
        private native void nativeDestroy(long nativeRef);
    }
}
