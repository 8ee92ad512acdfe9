/*
 * Turns connectivity broadcasts into Wi-Fi identity updates for a callback. startWiFiUpdates
 * registers one NetworkReceiver on the activity for CONNECTIVITY_ACTION, but only when fine
 * location permission is granted. Each broadcast classifies the active network and passes the
 * callback either the Wi-Fi BSSID and SSID or two empty strings. stopWiFiUpdates unregisters that
 * receiver only if the receiverRegistered flag says it was registered, and isAvailable reports the
 * same permission check that gates start.
 */
package com.welnorio.trustsdk;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class WiFiAndroidJavaImpl extends WiFiAndroidJava {
    private final static String LOG_TAG = "WiFiAndroid";


    public interface CEWiFiCallback {
        void onWiFiChange(String bssid, String ssid);
    }

    private final AppCompatActivity activity;

    private final Context context;

    /**
     * Created once in the constructor, so the instance registered in start is the same one
     * unregistered in stop.
     */
    NetworkReceiver receiver;
    private boolean receiverRegistered = false;

    private final CEWiFiCallback ceWifiCallback;

    public WiFiAndroidJavaImpl(AppCompatActivity activity, Context context, CEWiFiCallback callback) {
        this.receiver = new NetworkReceiver();
        this.activity = activity;
        this.context = context;
        this.ceWifiCallback = callback;
    }

    /**
     * Collapses the active network to three codes. No active network, or any type other than Wi-Fi
     * or mobile, yields TYPE_NOT_CONNECTED.
     */
    public static class NetworkState {
        public static int TYPE_NOT_CONNECTED = 0;
        public static int TYPE_WIFI = 1;
        public static int TYPE_MOBILE = 2;

        public static int getConnectivityStatus(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return TYPE_WIFI;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return TYPE_MOBILE;
                }
            }
            return TYPE_NOT_CONNECTED;
        }
    }

    private static class CEWiFiData {
        String bssid;
        String ssid;
    }

    /**
     * Both fields stay null when the adapter is off, so on that path the callback gets nulls
     * rather than empty strings.
     */
    private CEWiFiData getWifiData(){
        CEWiFiData wifiData = new CEWiFiData();
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if(wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            wifiData.bssid = wifiInfo.getBSSID();
            wifiData.ssid = wifiInfo.getSSID();
        }
        return wifiData;
    }

    public class NetworkReceiver extends BroadcastReceiver {
        public int status;

        @Override
        public void onReceive(Context context, Intent intent) {
            // status is overwritten on each broadcast and holds the latest code.
            status = NetworkState.getConnectivityStatus(context);
            if(status == NetworkState.TYPE_WIFI) {
                CEWiFiData wifiData = getWifiData();
                ceWifiCallback.onWiFiChange(wifiData.bssid, wifiData.ssid);
            } else {
                // Empty strings tell the callback the device is not on Wi-Fi, including when it is
                // offline.
                ceWifiCallback.onWiFiChange("", "");
            }
        }

    }

    private boolean hasFineLocationPermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }


    private boolean checkPermission() {
        return hasFineLocationPermission();
    }

    @Override
    public boolean isAvailable() {
        return checkPermission();
    }

    @Override
    public void startWiFiUpdates() {
        Log.i(LOG_TAG, "Starting WiFi updates");
        // Without permission nothing is registered and the flag stays false, so a later stop does
        // nothing.
        if(!checkPermission()) {
            Log.w(LOG_TAG, "Permission not granted");
            return;
        }
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(receiver, intentFilter);
        // Marks the receiver as owing one unregister call.
        receiverRegistered = true;
    }

    @Override
    public void stopWiFiUpdates() {
        // Without a registered receiver (no permission, or already stopped) there is nothing to stop.
        if (!receiverRegistered) {
            return;
        }
        activity.unregisterReceiver(receiver);
        receiverRegistered = false;
    }

}
