/*
 * Java handle onto a native Wi-Fi object. create() obtains a CppProxy that wraps a native pointer,
 * setJavaInterface gives it a WiFiAndroidJava source, and updateWiFi pushes the current BSSID and
 * SSID into it. Both calls first check that the proxy has not been destroyed, and the native
 * object is released once, through _djinni_private_destroy or finalize.
 */
package com.welnorio.trustsdk;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interface implemented in C++ that accepts the Java Wi-Fi implementation and Wi-Fi updates.
 */
public abstract class WiFiAndroidNative {

    public static WiFiAndroidNative create() {
        return CppProxy.create();
    }

    public abstract void setJavaInterface(WiFiAndroidJava callback);

    /**
     * Takes the identifiers a Wi-Fi source reports. Empty strings are what WiFiAndroidJavaImpl
     * sends when the device is not on Wi-Fi.
     */
    public abstract void updateWiFi(String bssid, String ssid);

    private static final class CppProxy extends WiFiAndroidNative
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)

        {

            // Rejecting zero keeps every proxy tied to a non-zero native reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");

            this.nativeRef = nativeRef;

        }

        public void _djinni_private_destroy()
        {
            // getAndSet returns the old flag, so nativeDestroy runs for the first caller only.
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
        public void setJavaInterface(WiFiAndroidJava wifi)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");

            native_setJavaInterface(this.nativeRef, wifi);
        }
        private native void native_setJavaInterface(long nativeRef, WiFiAndroidJava wifi);


        @Override
        public void updateWiFi(String bssid, String ssid)
        {
            if (this.destroyed.get()) throw new AssertionError("trying to use a destroyed object");
            native_updateWiFi(this.nativeRef, bssid, ssid);
        }
        private native void native_updateWiFi(long nativeRef, String bssid, String ssid);


        public static native WiFiAndroidNative create();
        private native void nativeDestroy(long nativeRef);
    }
}
