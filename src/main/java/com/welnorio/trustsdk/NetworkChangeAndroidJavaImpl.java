/*
 * Tells a CENetworkChangeCallback whenever the system sends a connectivity-change broadcast. The
 * constructor registers a NetworkReceiver on the supplied activity, and each broadcast received
 * calls onNetworkChange with no details about the new network state.
 */
package com.welnorio.trustsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class NetworkChangeAndroidJavaImpl {

    private final static String LOG_TAG = "NetworkChangeAndroid";

    private final CENetworkChangeCallback callback;

    /**
     * The context parameter is not used; registration goes through the activity.
     */
    public NetworkChangeAndroidJavaImpl(AppCompatActivity activity, Context context, CENetworkChangeCallback callback) {
        this.callback = callback;
        Log.i(LOG_TAG, "Starting Network Change updates");
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // receiver is already set at this point because field initializers run before the
        // constructor body, even though the field is declared further down.
        activity.registerReceiver(receiver, intentFilter);
    }

    public interface CENetworkChangeCallback {
        void onNetworkChange();
    }
    NetworkReceiver receiver = new NetworkReceiver();

    public class NetworkReceiver extends BroadcastReceiver {
        public int status;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "NetworkReceiver::onReceive");
            // Fires on every broadcast received, including repeated ones for the same state, so
            // the callback must handle duplicate calls.
            callback.onNetworkChange();
        }
    }
}
