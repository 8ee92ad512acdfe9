/*
 * Loads an asset from the app's packaged assets fully into memory through the context's
 * AssetManager, with a cap of 250MB per asset. The size the stream reports is checked before
 * reading, and the running total is checked again during the read, with progress logged at most
 * every five seconds. Each failure is logged and turned into a null return rather than thrown: a
 * missing asset, a size over the cap, any other exception, or running out of memory.
 */
package com.welnorio.trustsdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AssetManagerAndroidJavaImpl extends AssetManagerAndroidJava {
    private static final String LOG_TAG = "AssetManagerAndroid";
    /**
     * 250 * 1024 * 1024 = 262,144,000 bytes, computed in int arithmetic, which still fits well
     * below Integer.MAX_VALUE before widening to long.
     */
    private static final long MAX_ASSET_SIZE = 250 * 1024 * 1024; // 250MB max per asset
    private final AppCompatActivity activity;
    private final Context context;

    public AssetManagerAndroidJavaImpl(AppCompatActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public byte[] readAsset(String name) {
        long startTime = System.currentTimeMillis();
        AssetManager assetManager = context.getAssets();

        Log.d(LOG_TAG, "Starting to read asset: " + name);

        try {
            InputStream inputStream = assetManager.open(name);
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {

                // available() is read from the raw stream before any buffered read, so it reflects
                // the whole unread asset as the stream estimates it; the same figure also presizes
                // the output buffer below.
                long availableBytes = inputStream.available();
                if (availableBytes > MAX_ASSET_SIZE) {
                    Log.e(LOG_TAG, "Asset file too large: " + name +
                            " (" + (availableBytes / (1024 * 1024)) + "MB, max: " +
                            (MAX_ASSET_SIZE / (1024 * 1024)) + "MB)");
                    return null;
                }

                // MB figures use integer division, so a 700KB asset logs as 0MB.
                Log.d(LOG_TAG, "Reading asset: " + name + " (" + (availableBytes / (1024 * 1024)) + "MB)");

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream((int) availableBytes);
                byte[] buffer = new byte[8192]; // 8KB buffer
                int bytesRead;
                long totalBytesRead = 0;
                long lastLogTime = startTime;

                while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;

                    // Log progress every 5 seconds
                    long currentTime = System.currentTimeMillis();
                    // Only logs when more than 5000 ms have passed since the last log or the
                    // start, so a fast read logs no progress lines.
                    if (currentTime - lastLogTime > 5000) {
                        Log.d(LOG_TAG, "Reading " + name + ": " +
                                (totalBytesRead / (1024 * 1024)) + "MB / " +
                                (availableBytes / (1024 * 1024)) + "MB");
                        lastLogTime = currentTime;
                    }

                    // Safety check - if we've read more than expected, something's wrong
                    if (totalBytesRead > MAX_ASSET_SIZE) {
                        Log.e(LOG_TAG, "Asset file exceeded max size during read: " + name);
                        return null;
                    }
                }

                byte[] result = byteArrayOutputStream.toByteArray();
                long totalTime = System.currentTimeMillis() - startTime;
                Log.d(LOG_TAG, "Asset loaded: " + name + " (" + (result.length / (1024 * 1024)) + "MB) in " + totalTime
                        + "ms");

                return result;
            }

        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to reach
            // the null return.
            long totalTime = System.currentTimeMillis() - startTime;
            Log.e(LOG_TAG, "Out of memory reading asset: " + name + " (after " + totalTime + "ms)", e);
            return null;
        } catch (Exception e) {
            long totalTime = System.currentTimeMillis() - startTime;
            Log.e(LOG_TAG, "Error reading asset: " + name + " (after " + totalTime + "ms)", e);
            return null;
        }
    }
}
