package com.welnorio.trustsdk.reactnative;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class WebSocketService extends Service {
    private static final String TAG = "WebSocketService";
    private WebSocketServerManager webSocketServer;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Starting WebSocket Service...");
        WebSocketServerManager.getInstance();

        // From Android 8 a foreground notification needs an existing channel and a small icon.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                "WebSocketChannel", NotificationManagerCompat.IMPORTANCE_LOW).setName("TrustSDK WebSocket Service").build());
        Notification notification = new NotificationCompat.Builder(this, "WebSocketChannel")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("TrustSDK WebSocket Service")
                .setContentText("Keeping WebSocket connection alive")
                .build();
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Stopping WebSocket Service...");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
