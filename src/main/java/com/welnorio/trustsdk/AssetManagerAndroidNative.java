/*
 * Wraps a native asset-manager object behind a Java handle: create() obtains the proxy from native
 * code, and setJavaInterface hands that object the Java asset reader. Release is one-way, and
 * afterwards any call fails with an AssertionError.
 */
package com.welnorio.trustsdk;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AssetManagerAndroidNative {

    public abstract void setJavaInterface(AssetManagerAndroidJava asset_manager);

    public static AssetManagerAndroidNative create() {
        return CppProxy.create();
    }

    private static final class CppProxy extends AssetManagerAndroidNative {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle means there is no native object, so construction is refused.
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        /** @noinspection deprecation */
        @SuppressWarnings({ "deprecation", "removal" })
        public void _djinni_private_destroy() {
            // getAndSet lets release happen once, even when destroy is called explicitly and again
            // from finalize, or from two threads at once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) {
                nativeDestroy(this.nativeRef);
            }
        }

        protected void finalize() throws java.lang.Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void setJavaInterface(AssetManagerAndroidJava asset_manager) {
            if (this.destroyed.get()) {
                throw new java.lang.AssertionError("trying to use a destroyed object");
            }
            // Passes the handle so the call reaches the native object this proxy stands for.
            native_setJavaInterface(this.nativeRef, asset_manager);
        }

        public static native AssetManagerAndroidNative create();

        private native void native_setJavaInterface(long _nativeRef, AssetManagerAndroidJava asset_manager);

        private native void nativeDestroy(long nativeRef);
    }
}
