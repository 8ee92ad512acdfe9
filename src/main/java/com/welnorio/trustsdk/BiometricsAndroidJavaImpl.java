/*
 * Bridges to androidx biometrics: isAvailable reports whether the device can authenticate with a
 * weak biometric or the device credential, and authenticate shows the system prompt on the main
 * thread. The outcome is not returned; it reaches the AuthCallback given at construction. That
 * callback gets true on success and false on an error, a cancel or a setup failure. A failed match
 * only logs, since the prompt stays open for another try.
 */
package com.welnorio.trustsdk;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED;
import static androidx.biometric.BiometricManager.BIOMETRIC_STATUS_UNKNOWN;
import static androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

/**
 * Java interface for native to access Android OS biometric functionality
 */
public class BiometricsAndroidJavaImpl extends BiometricsAndroidJava {
    private static final String LOG_TAG = "BiometricsAndroid";
    private final AuthCallback authCallback;

    /**
     * Allows a weak-class biometric or the device PIN, pattern or password; the availability check
     * and the prompt use this same set, so they agree.
     */
    static final private int authenticators = BIOMETRIC_WEAK | DEVICE_CREDENTIAL;

    private final BiometricManager biometricManager;
    private final AppCompatActivity activity;
    private final Context context;

    public BiometricsAndroidJavaImpl(AppCompatActivity activity, Context context, AuthCallback authCallback) {
        this.activity = activity;
        this.context = context;
        this.authCallback = authCallback;
        this.biometricManager = BiometricManager.from(context);
    }

    @Override
    public boolean isAvailable() {
        // canAuthenticate returns a status code and every code is logged; only BIOMETRIC_SUCCESS
        // counts as available, so a device with no enrollment and a device with no hardware both
        // give false.
        int availability = biometricManager.canAuthenticate(authenticators);
        switch (availability) {
            case BIOMETRIC_SUCCESS:
                Log.i(LOG_TAG, "Biometrics available");
                break;
            case BIOMETRIC_STATUS_UNKNOWN:
                Log.e(LOG_TAG, "Biometrics unknown");
                break;
            case BIOMETRIC_ERROR_UNSUPPORTED:
                Log.e(LOG_TAG, "Biometrics unsupported");
                break;
            case BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e(LOG_TAG, "Biometrics unavailable");
                break;
            case BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e(LOG_TAG, "Biometrics not enrolled");
                break;
            case BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e(LOG_TAG, "Biometrics no hardware");
                break;
            case BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                Log.e(LOG_TAG, "Biometrics security update required");
                break;
            default:
                Log.e(LOG_TAG, "Biometrics unknown error " + availability);
                break;
        }
        return availability == BIOMETRIC_SUCCESS;
    }

    @Override
    public void authenticate() {
        Log.w(LOG_TAG, "Authenticating");
        try {
            // No negative button text is set, because the androidx builder rejects one when device
            // credentials are allowed and the prompt then offers its own fallback.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Please authenticate")
                    .setDescription("Are you the device owner?")
                    .setAllowedAuthenticators(authenticators)
                    .build();


            BiometricPrompt.AuthenticationCallback promptCallback = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Errors include the user cancelling, so every way of closing the prompt
                    // without success reports false.
                    Log.w(LOG_TAG, "Authentication error: " + errString);
                    authCallback.onComplete(false);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    Log.i(LOG_TAG, "Authentication success");
                    authCallback.onComplete(true);
                }

                @Override
                public void onAuthenticationFailed() {
                    // A rejected attempt is not final: the prompt remains, so no result is sent
                    // until a success or an error.
                    Log.w(LOG_TAG, "Authentication failed");
                }
            };
            // Guaranteed to be executed on the UI thread.
            Executor executor = ContextCompat.getMainExecutor(context);

            final BiometricPrompt prompt = new BiometricPrompt(activity, executor, promptCallback);

            // Both the prompt start and its callbacks go through the main executor, so
            // AuthCallback is invoked on the main thread for prompt outcomes.
            executor.execute(() -> prompt.authenticate(promptInfo));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error authenticating", e);
            // A setup failure still reports false, so the caller gets an answer on this path too,
            // on the calling thread.
            authCallback.onComplete(false);
        }
    }

    public interface AuthCallback {
        void onComplete(boolean success);
    }
}
