/*
 * Wraps a native biometrics object behind a Java handle: create() obtains the proxy from native
 * code, setJavaInterface gives that object the Java biometrics implementation, and setAuthSuccess
 * delivers an authentication result back to it. After release, every call fails with an
 * AssertionError.
 */
package com.welnorio.trustsdk;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BiometricsAndroidNative {

    public abstract void setJavaInterface(BiometricsAndroidJava biometrics);

    public abstract void setAuthSuccess(boolean success);

    public static BiometricsAndroidNative create() {
        return CppProxy.create();
    }

    private static final class CppProxy extends BiometricsAndroidNative {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // Zero means no native object exists, so the proxy refuses it.
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        /** @noinspection deprecation */
        @SuppressWarnings({ "deprecation", "removal" })
        public void _djinni_private_destroy() {
            // The flag flips once, so nativeDestroy runs at most once, whether release comes from
            // an explicit call or from finalize.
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
        public void setJavaInterface(BiometricsAndroidJava biometrics) {
            if (this.destroyed.get()) {
                throw new java.lang.AssertionError("trying to use a destroyed object");
            }
            native_setJavaInterface(this.nativeRef, biometrics);
        }

        private native void native_setJavaInterface(long _nativeRef, BiometricsAndroidJava biometrics);

        @Override
        public void setAuthSuccess(boolean success) {
            if (this.destroyed.get()) {
                throw new java.lang.AssertionError("trying to use a destroyed object");
            }
            // Carries a single pass or fail flag to the native object identified by the handle.
            native_setAuthSuccess(this.nativeRef, success);
        }

        private native void native_setAuthSuccess(long _nativeRef, boolean success);

        public static native BiometricsAndroidNative create();

        private native void nativeDestroy(long nativeRef);
    }
}
