/*
 * Connects Android-side implementations to their native counterparts and then creates the SDK
 * core. The native objects are created once, when the class is initialized, and shared by every
 * call; create builds fresh Java implementations bound to the given activity, links them to those
 * native objects, and only then asks native code for a TrustSDKWrapper.
 */
package com.welnorio.trustsdk;

import androidx.appcompat.app.AppCompatActivity;

public class TrustSDKFactory {
    private static final AssetManagerAndroidNative assetManagerNative = AssetManagerAndroidNative.create();
    /**
     * Java-side fields are static and reassigned by each create, so a later call replaces the
     * implementations from an earlier one; holding them in fields also keeps them reachable from
     * Java.
     */
    private static AssetManagerAndroidJavaImpl assetManagerJava;

    private static final BiometricsAndroidNative biometricsNative = BiometricsAndroidNative.create();
    private static BiometricsAndroidJavaImpl biometricsJava;

    private static final DeveloperModeAndroidNative developerModeNative = DeveloperModeAndroidNative.create();
    private static DeveloperModeAndroidJavaImpl developerModeJava;

    private static final LocationAndroidNative locationNative = LocationAndroidNative.create();
    private static LocationAndroidJavaImpl locationJava;

    private static final CameraAndroidNative cameraNative = CameraAndroidNative.create();
    private static CameraAndroidJavaImpl cameraJava;

    private static final NetworkChangeAndroidNative networkChangeNative = NetworkChangeAndroidNative.create();
    private static NetworkChangeAndroidJavaImpl networkChangeJava;

    private static final USBAndroidNative usbNative = USBAndroidNative.create();
    private static USBAndroidJavaImpl usbJava;

    private static final WiFiAndroidNative wifiNative = WiFiAndroidNative.create();
    private static WiFiAndroidJavaImpl wifiJava;

    private static final RootedDeviceAndroidNative rootedDeviceNative = RootedDeviceAndroidNative.create();
    private static RootedDeviceAndroidJavaImpl rootedDeviceJava;

    private static final TetheringAndroidNative tetheringNative = TetheringAndroidNative.create();
    private static TetheringAndroidJavaImpl tetheringJava;

    public static final TrustSDKWrapper create(final AppCompatActivity activity, final String appDataDir, final ELogLevel logLevel) {
        assetManagerJava = new AssetManagerAndroidJavaImpl(activity, activity.getBaseContext());
        assetManagerNative.setJavaInterface(assetManagerJava);

        // Method references bound to the static native objects give the biometrics, network,
        // location and Wi-Fi implementations a way to call into their native object; the camera
        // implementation gets its whole native object instead.
        biometricsJava = new BiometricsAndroidJavaImpl(activity, activity.getBaseContext(), biometricsNative::setAuthSuccess);
        biometricsNative.setJavaInterface(biometricsJava);

        developerModeJava = new DeveloperModeAndroidJavaImpl(activity, activity.getBaseContext());
        developerModeNative.setJavaInterface(developerModeJava);

        networkChangeJava = new NetworkChangeAndroidJavaImpl(activity, activity.getBaseContext(), networkChangeNative::onNetworkChange);

        locationJava = new LocationAndroidJavaImpl(activity, activity.getBaseContext(), locationNative::updateLocation);
        locationNative.setJavaInterface(locationJava);

        usbJava = new USBAndroidJavaImpl(activity, activity.getBaseContext());
        usbNative.setJavaInterface(usbJava);

        wifiJava = new WiFiAndroidJavaImpl(activity, activity.getBaseContext(), wifiNative::updateWiFi);
        wifiNative.setJavaInterface(wifiJava);

        rootedDeviceJava = new RootedDeviceAndroidJavaImpl(activity, activity.getBaseContext());
        rootedDeviceNative.setJavaInterface(rootedDeviceJava);

        tetheringJava = new TetheringAndroidJavaImpl(activity, activity.getBaseContext());
        tetheringNative.setJavaInterface(tetheringJava);

        cameraJava = new CameraAndroidJavaImpl(activity, activity.getBaseContext(), cameraNative);
        cameraNative.setJavaInterface(cameraJava);

        // Runs after every link above is made, so the Java implementations are in place before the
        // wrapper exists.
        return TrustSDKWrapper.create(appDataDir, logLevel);
    }
}
