/*
 * Runs the SDK's Java hooks through the native engine and checks what the engine reports. Each
 * test sets Robolectric's shadowed device state, such as settings, the battery broadcast, build
 * tags, biometrics, permissions, and network and Wi-Fi info. It then calls process and reads
 * fields from the JSON result. setUp builds a fresh wrapper on a temporary folder and gathers log
 * lines and trust score updates from TrustSDKEvents. Device state is set before the process call
 * whose result is checked.
 */
package com.welnorio.trustsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class JavaHooksTest {
    static {
        // Loads the native library once for the class, before any test creates the wrapper, so the
        // wrapper's native calls can link.
        System.loadLibrary("TrustSDK");
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both lists take adds from SDK callbacks, which may come off the test thread.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final List<String> scores = new CopyOnWriteArrayList<>();
    private AppCompatActivity activity;
    private TrustSDKWrapper sdk;

    @Before
    public void setUp() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        activity = controller.setup().get();
        // Each test gets its own temporary folder, so nothing written in one test is seen by the
        // next.
        sdk = TrustSDKFactory.create(activity, folder.getRoot().getPath(), ELogLevel.DEBUG);
        sdk.setEvents(new TrustSDKEvents() {
            @Override public void onLog(LogEntry logEntry) { logs.add(logEntry.getModuleName() + ": " + logEntry.getPayload()); }
            @Override public void onActivityTypeChanged(ActivityTypeChangedData data) { }
            @Override public void onTrustScoreUpdated(String json) { scores.add(json); }
            @Override public void onModuleListUpdated(ArrayList<ModuleListEntry> moduleList) { }
            @Override public void onTrainingVerificationRequested(TrainingType type) { }
            @Override public void onFaceDetectionQuality(FaceQuality fq) { }
        });
    }

    /**
     * Returns the JSON handed to onProcessComplete. It reads result[0] right after sdk.process
     * returns, so the callback must have run by then; otherwise the value is null and building the
     * JSONObject fails.
     */
    private JSONObject process(boolean simulationRun) throws Exception {
        String[] result = new String[1];
        sdk.process(0.5, simulationRun, new ProcessEvents() {
            @Override public void onProcessComplete(String json) { result[0] = json; }
        }, new ErrorEvents() {
            // Any error a module reports fails the test at once, by throwing from inside the
            // callback.
            @Override public void onError(String moduleName, String errorMessage) { throw new AssertionError(errorMessage); }
        });
        return new JSONObject(result[0]);
    }

    /**
     * Sets the active network the connectivity manager reports, where null means no active
     * network. It then sends CONNECTIVITY_ACTION and idles the main looper, so registered
     * receivers have run before this returns.
     */
    private void broadcastConnectivity(NetworkInfo activeNetwork) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(activeNetwork);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theEngineAsksEveryRiskAndAvailabilityHookAndBiometricsReportBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Developer mode, a USB-plugged battery, test-keys tags, biometrics and location
        // permission are all in place before process reads them.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // test-keys alone makes the rooted check return true, before any su path is looked at.
        ShadowBuild.setTags("test-keys");
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sdk.cancelProcessing();

        JSONObject result = process(false);
        assertTrue(result.getBoolean("isRooted"));
        assertTrue(result.getBoolean("isDeveloperModeEnabled"));
        assertTrue(result.getBoolean("isUSBAttached"));
        assertFalse(result.getBoolean("isTethering"));
        assertEquals(0.25, result.getDouble("trustScore"), 1e-9);
        assertTrue(result.getBoolean("biometricsAvailable") && result.getBoolean("locationAvailable")
                && result.getBoolean("wifiAvailable") && result.getBoolean("cameraAvailable"));
        // With location permission granted, the engine starts location updates, and this log line
        // shows it did.
        assertTrue(logs.contains("TrustSDK: calling startLocationUpdates"));

        // The prompt is shown on the main thread; its result goes back to the engine.
        shadowOf(Looper.getMainLooper()).idle();
        // Succeeds the prompt session that is currently open. The idle before lets the prompt be
        // shown, and the idle after lets the result callback run.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest trust score update carries the biometric result.
        assertTrue(new JSONObject(scores.get(scores.size() - 1)).getBoolean("biometricAuthenticated"));
    }

    @Test
    public void connectivityBroadcastsReachTheEngineThroughTheNetworkAndWifiHooks() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sdk.cancelProcessing();
        process(false);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:01:00");
        shadowOf(info).setSSID("lab");
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);

        // A connected Wi-Fi network, so the receiver reads the connection info set just above.
        broadcastConnectivity(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(logs.contains("NetworkChange: network changed"));
        JSONObject wifi = process(true).getJSONObject("wifi");
        assertEquals("02:00:00:00:01:00", wifi.getString("bssid"));
        // The SSID comes back in quotes, as WifiInfo reports a named network.
        assertEquals("\"lab\"", wifi.getString("ssid"));

        // Off Wi-Fi, the receiver reports empty strings.
        broadcastConnectivity(null);
        wifi = process(true).getJSONObject("wifi");
        assertEquals("", wifi.getString("bssid"));
        assertEquals("", wifi.getString("ssid"));
    }

    @Test
    public void withoutPermissionOrPlugTheHooksReportNothingAvailable() throws Exception {
        // AC, not USB, is plugged, so isUSBAttached is false. This test grants no location
        // permission.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        sdk.cancelProcessing();
        JSONObject result = process(false);
        assertFalse(result.getBoolean("isUSBAttached"));
        assertFalse(result.getBoolean("locationAvailable"));
        assertFalse(result.getBoolean("wifiAvailable"));
        assertFalse(logs.contains("TrustSDK: calling startLocationUpdates"));

        List<String> wifiUpdates = new ArrayList<>();
        // Built directly, with a listener that records each BSSID it is given.
        WiFiAndroidJavaImpl wifiHook = new WiFiAndroidJavaImpl(activity, activity, (bssid, ssid) -> wifiUpdates.add(bssid));
        // Without location permission, this registers no receiver, so the broadcast below reaches
        // no listener.
        wifiHook.startWiFiUpdates();
        broadcastConnectivity(null);
        assertTrue(wifiUpdates.isEmpty());
        wifiHook.stopWiFiUpdates(); // nothing was registered, nothing to stop

        // A missing asset yields null rather than an exception.
        assertNull(new AssetManagerAndroidJavaImpl(activity, activity).readAsset("trustsdk/missing.json"));
    }
}
